/*
 * Shows a one-button information dialog with the same global UIManager styling and HTML body style
 * that LibraryUtil uses for its dialog. It also checks a base class name against the
 * comma-separated supportedBaseClasses entry of the core config.
 */
package com.calnolix.jana.common;

import java.awt.Color;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiscUtil {

    private static final Logger logger = LoggerFactory.getLogger(MiscUtil.class);

    private static final ResourceBundle LANG = LangUtil.setLang();

    private static final Properties coreConfig = ConfigUtil.coreConfig();

    private MiscUtil() {
        throw new IllegalStateException("MiscUtil class");
    }

    /**
     * Returns the index of the pressed option, 0 for the single OK button. It returns
     * JOptionPane.CLOSED_OPTION when the dialog is closed, because a non-null options array
     * replaces the buttons YES_NO_OPTION would give.
     */
    public static Object showMessage(String message) {
        String lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
        try {
            UIManager.setLookAndFeel(lookAndFeel);
        } catch (Exception ex) {
            logger.debug("Can't set look and feel for dialog", ex);
        }

        // These defaults are global and stay set after the dialog closes.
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

        // message is placed into the HTML label as it is, so any markup in it is rendered.
        JLabel showMessage = new JLabel("<html>" + style + "<br>" + message + "<br></html>");
        JPanel panel = new JPanel();
        panel.setBackground(new Color(255, 255, 255));

        Object[] options = {
            LANG.getString("msgOk")
        };

        JFrame parentFrame = new JFrame();
        parentFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        int response = JOptionPane.showOptionDialog(parentFrame,
                new Object[]{showMessage, panel},
                LANG.getString("msgDialogInformationLabel"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                new ImageIcon(MiscUtil.class.getResource("/com/calnolix/jana/img/info.png")),
                options,
                null);
        parentFrame.dispose();

        SwingUtilities.updateComponentTreeUI(JOptionPane.getRootFrame());

        return response;
    }

    /**
     * Matches exactly and case-sensitively, without trimming the list items. A null baseClass
     * never equals an item, so it returns false.
     */
    public static Boolean isBaseClassSupported(String baseClass) {
        String supportedBaseClasses[] = coreConfig.getProperty("supportedBaseClasses").split(",");
        for (int i = 0; i < supportedBaseClasses.length; i++) {
            if (supportedBaseClasses[i].equals(baseClass)) {
                return true;
            }
        }
        return false;
    }
}
