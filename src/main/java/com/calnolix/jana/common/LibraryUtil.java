/*
 * Finds the PKCS#11 library for a smart card's ATR, first from the per-user settings file kept by
 * FileUtil and then from the numbered smartcard.N entries of the cards config. It builds the
 * name/library/slot config text for a chosen library and shows a modal dialog where the user types
 * or browses for a library path. The browse button writes the chosen file into the shared text
 * field created by the same dialog. Further lookups answer whether an ATR belongs to the MS CAPI
 * list and return its issuer, name and the allowed issuers.
 */
package com.calnolix.jana.common;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class prepare the library path. User can choose library path.
 * Paths are read from the cards config.
 */
public class LibraryUtil {

    static final Logger logger = LoggerFactory.getLogger(LibraryUtil.class);

    private static final String LIB_NAME = "SmartCard";

    /**
     * Computed once at class load, so later changes to OS detection or config do not move this
     * path.
     */
    private static final String USER_LIB_FILE_PATH = FileUtil.getLibraryConfigFilePath();
    private static final String OS = OSUtil.getOS();
    private static final String ARCH = OSUtil.getArch();
    private static final ResourceBundle LANG = LangUtil.setLang();

    private static final Properties coreConfig = ConfigUtil.coreConfig();
    private static final Properties cardsConfig = ConfigUtil.cardsConfig();

    private static final String LINUX_NAME = "linux";
    private static final String WINDOWS_NAME = "win";
    private static final String MAC_OS_NAME = "mac";

    private static final String SMARTCARD_CONFIG_PREFIX = "smartcard.";

    /**
     * Replaced each time loadChooseLibPathFrame runs. chooseLibPathActionPerformed writes into
     * whichever field the latest dialog created.
     */
    private static JTextField inputLibPathCallback;

    private LibraryUtil() {
        throw new IllegalStateException("LibraryUtil class");
    }
    /*
     * PKCS#11 library string
     */
    public static String getPkcsConfigString(String libPath, int slotNumber) {
        StringBuilder pkcsConfig = new StringBuilder();
        pkcsConfig.append("name=" + LIB_NAME);
        pkcsConfig.append(System.getProperty("line.separator"));
        if (libPath.contains("#")) {
            pkcsConfig.append("library=" + "\"" + libPath + "\"");
        } else {
            pkcsConfig.append("library=" + libPath);
        }
        pkcsConfig.append(System.getProperty("line.separator"));
        pkcsConfig.append("slot=" + slotNumber);
        return pkcsConfig.toString();
    }

    /**
     * Returns null when the settings file is missing. When the file exists but no line matches, it
     * returns "", so callers must handle both values.
     */
    public static String findLibrariesByUserFile(String atr) {
        String pkcs11LibPath = null;
        if (new File(USER_LIB_FILE_PATH).isFile()) {
            pkcs11LibPath = FileUtil.readUserSettingsLibPath(atr);
            if (!pkcs11LibPath.equals("")) {
                return pkcs11LibPath;
            }
        } else {
            logger.debug("User PKCS#11 lib file does not exists {}", USER_LIB_FILE_PATH);
        }
        return pkcs11LibPath;
    }

    /*
     * Method to find PKCS11 library based on smart card ATR.
     */
    public static String findLibrariesByAtr(String ATR) {
        // Stays null when the OS token is unknown or no configured ATR matches.
        String pkcs11LibPath = null;
        Boolean atrMatch = false;
        int cardNumber = 0;
        if (OS.equals(LINUX_NAME) || OS.equals(WINDOWS_NAME) || OS.equals(MAC_OS_NAME)) {  //'_' in configured ATR matches any character
            char anyCharacter = '_';
            // Cards are numbered from 1 up to numberOfSupportedCards, and the first matching card
            // wins.
            for (cardNumber = 1; cardNumber <= Integer.parseInt(coreConfig.getProperty("numberOfSupportedCards")); cardNumber++) {
                char cardAtr[] = cardsConfig.getProperty(SMARTCARD_CONFIG_PREFIX + cardNumber + ".atr").toCharArray();
                int i;
                // Only ATRs of equal length are compared, character by character and ignoring
                // case, with '_' in the configured ATR matching anything. Example: config "3B_F"
                // against ATR "3baf" gives 3=3, B=b, '_' wildcard and F=f, so it matches.
                if (ATR.length() == cardAtr.length) {
                    for (i = 0; i < ATR.length(); i++) {
                        if (!(Character.toString(ATR.charAt(i)).toUpperCase().equals(Character.toString(cardAtr[i]).toUpperCase()) || cardAtr[i] == anyCharacter)) {
                            break;
                        }
                    }
                    // The inner loop reaches the full length only when no character failed. The
                    // outer break leaves cardNumber at the matching card for the lookup below.
                    if (i == ATR.length()) {
                        atrMatch = true;
                        break;
                    }
                }
            }
        }

        if (atrMatch) {
            // Joins a folder and a file name from two entries. For card 2 on 64-bit Linux the keys
            // are smartcard.2.linux.64.path and smartcard.2.linux.lib.
            pkcs11LibPath = cardsConfig.getProperty(SMARTCARD_CONFIG_PREFIX + cardNumber + "." + OS.trim() + "." + ARCH.trim() + ".path") + cardsConfig.getProperty(SMARTCARD_CONFIG_PREFIX + cardNumber + "." + OS.trim() + ".lib");
        }
        return pkcs11LibPath;
    }

    /**
     * Returns {response, text}. The response is the index of the chosen option (0 confirm, 1
     * cancel), or JOptionPane.CLOSED_OPTION when the dialog is closed. The text is whatever the
     * field holds, typed or filled in by the browser.
     */
    public static Object[] loadChooseLibPathFrame(String ATR, String title, String details) {

        inputLibPathCallback = new JTextField();
        inputLibPathCallback.setForeground(new Color(102, 102, 102));
        inputLibPathCallback.setCaretColor(new Color(102, 102, 102));
        inputLibPathCallback.setPreferredSize(new Dimension(350, 30));
        inputLibPathCallback.setBorder(BorderFactory.createLineBorder(new Color(220, 220, 220, 220), 1));
        inputLibPathCallback.requestFocus();

        JButton openLibPathChooser = new JButton();
        openLibPathChooser.setBackground(new Color(255, 255, 255));
        openLibPathChooser.setForeground(new Color(255, 255, 255));
        openLibPathChooser.setIcon(new ImageIcon(LibraryUtil.class.getResource("/com/calnolix/jana/img/browse.png")));
        openLibPathChooser.setBorder(null);
        openLibPathChooser.setBorderPainted(false);
        openLibPathChooser.setContentAreaFilled(false);
        openLibPathChooser.setCursor(new Cursor(Cursor.HAND_CURSOR));
        openLibPathChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooseLibPathActionPerformed();
            }
        });

        // Sets the look and feel for the whole application, and the UIManager.put defaults below
        // stay in effect for later dialogs too.
        String lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
        try {
            UIManager.setLookAndFeel(lookAndFeel);
        } catch (Exception ex) {
            logger.debug("Can't set look and feel for dialog {}", ex);
        }

        UIManager.put("OptionPane.background", new Color(255, 255, 255));
        UIManager.put("Panel.background", new Color(255, 255, 255));
        UIManager.put("OptionPane.sameSizeButtons", true);
        UIManager.put("Button.background", new Color(22, 167, 211));
        UIManager.put("Button.foreground", new Color(255, 255, 255));

        String style = "<head><style type=\"text/css\">body {"
                + "padding-bottom: 5px; "
                + "margin:0; "
                + "background-color: #FFFFFF; "
                + "color: #666666; "
                + "font: 13pt \"Lucida Grande\";"
                + "}</style></head>";

        // title and details are placed into the HTML label as they are. A null details becomes ""
        // so the word "null" is not shown.
        String cardName = CardUtil.getTerminalCardName().trim();
        if (details == null) {
            details = "";
        }
        JLabel showMessage = new JLabel("<html>" + style + "<b>" + title + "</b><br>" + cardName + "<br>ATR: " + ATR + "<br>" + details + "<br></html>");
        JPanel panel = new JPanel();
        panel.setBackground(new Color(255, 255, 255));
        panel.add(inputLibPathCallback);
        panel.add(openLibPathChooser);

        Object[] options = {
            LANG.getString("msgConfirm"),
            LANG.getString("msgCancel")
        };

        // A hidden owner frame for the dialog. showOptionDialog blocks until the user answers, and
        // the frame is disposed right after.
        JFrame parentFrame = new JFrame();
        parentFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        int response = JOptionPane.showOptionDialog(parentFrame,
                new Object[]{showMessage, panel},
                LANG.getString("msgDialogTitle"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                new ImageIcon(LibraryUtil.class.getResource("/com/calnolix/jana/img/reader.png")),
                options,
                null);
        parentFrame.dispose();

        // Refreshes the shared JOptionPane root frame so it picks up the changed look and feel.
        SwingUtilities.updateComponentTreeUI(JOptionPane.getRootFrame());
        Object[] array = {response, inputLibPathCallback.getText()};
        return array;
    }

    private static void chooseLibPathActionPerformed() {
        JFileChooser chooser = new JFileChooser();  // Create chooser
        // dll is also the filter for an unknown OS token.
        String ext = "dll";
        if (OS.equals(WINDOWS_NAME)) {
            ext = "dll";
        } else if (OS.equals(LINUX_NAME)) {
            ext = "so";
        } else if (OS.equals(MAC_OS_NAME)) {
            ext = "dylib";
        }
        // Create a file filter and set it on the dialog
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Driver Files (*." + ext + ")", ext);
        chooser.setFileFilter(filter);
        // Cancelling keeps the field's text.
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            File driver = chooser.getSelectedFile();
            inputLibPathCallback.setText(driver.toString());
        } catch (Exception e) {
            logger.debug("File chooser error {}", e);
        }
    }

    /**
     * Compares the ATR exactly and case-sensitively against the comma-separated atr.mscapi list,
     * without trimming. A space after a comma keeps that entry from matching.
     */
    public static boolean isMscapiCard(String ATR) {
        String msCapiCardatr[] = cardsConfig.getProperty("atr.mscapi").split(",");
        for (int i = 0; i < msCapiCardatr.length; i++) {
            if (ATR.equals(msCapiCardatr[i])) {
                logger.debug("This is msCapi card {}", ATR);
                return true;
            }
        }
        return false;
    }

    public static String msCapiCardGetIssuer(String atr) {
        // The key is the ATR appended to the prefix, and the result is null when the cards config
        // has no such entry. msCapiCardGetName works the same way with its own prefix.
        String issuer = cardsConfig.getProperty("atr.mscapi.issuer." + atr);
        return issuer;
    }

    public static String msCapiCardGetName(String atr) {
        String name = cardsConfig.getProperty("atr.mscapi.card.name." + atr);
        return name;
    }

    /**
     * Keeps the configured order and any surrounding spaces, since items are not trimmed.
     */
    public static List<String> msCapiCardAllowedIssuers() {
        List<String> issuers = new ArrayList<>();
        String msCapiCardIssuer[] = coreConfig.getProperty("msCapiCardAllowedIssuers").split(",");
        for (int i = 0; i < msCapiCardIssuer.length; i++) {
            issuers.add(msCapiCardIssuer[i]);
        }
        return issuers;
    }
}
