/*
 * Prompts for a password in a modal Swing dialog and hands it over through the JAAS callback
 * interface. For each PasswordCallback passed to handle, it restyles Swing globally, shows the
 * dialog and writes the typed characters both into the callback and into this instance, where
 * getPassword can read them afterwards. Any other callback type aborts handle with
 * UnsupportedCallbackException.
 */
package com.calnolix.jana.common;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to get user password from GUI input dialog.
 */
public class PasswordUtil implements CallbackHandler {

    /**
     * Starts as the constructor argument and is replaced on each dialog, so after handle it holds
     * the last dialog's result, or null if that dialog was not confirmed.
     */
    private char[] password;

    private String msg;

    private static final ResourceBundle LANG = LangUtil.setLang();

    final static Logger logger = LoggerFactory.getLogger(PasswordUtil.class);

    public PasswordUtil(char[] password, String msg) {
        this.password = password;

        // A null message becomes empty, because concatenating null into the label HTML would show
        // the text "null".
        if (msg != null) {
            this.msg = msg;
        } else {
            this.msg = "";
        }
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException,
            UnsupportedCallbackException {

        for (int i = 0; i < callbacks.length; i++) {
            // Callbacks are checked one at a time, so dialogs for earlier password callbacks have
            // already been shown when a later unsupported one throws.
            if (!(callbacks[i] instanceof PasswordCallback)) {
                throw new UnsupportedCallbackException(callbacks[i],
                        "Unrecognized Callback");
            }

            PasswordCallback pc = (PasswordCallback) callbacks[i];

            //set cross-platform look and feel
            String laf = UIManager.getCrossPlatformLookAndFeelClassName();
            try {
                UIManager.setLookAndFeel(laf);
            } catch (Exception e) {
                // Any look-and-feel failure ends handle here as an IOException that carries no
                // cause, before any dialog opens.
                throw new IOException();
            }

            //modify UIManager defaults
            UIManager.put("OptionPane.background", new Color(255, 255, 255));
            // These UIManager defaults are global and also affect Swing components created later
            // in the same JVM.
            UIManager.put("Panel.background", new Color(255, 255, 255));
            UIManager.put("OptionPane.sameSizeButtons", true);
            UIManager.put("Button.background", new Color(22, 167, 211));
            UIManager.put("Button.foreground", new Color(255, 255, 255));

            //html tag styling
            final String STYLE = "<head><style type=\"text/css\">body {padding-bottom: 5px; margin:0; background-color: #FFFFFF; color: #666666; font: 11px \"Lucida Grande\";}.msg {color:#A40000; font-size: 10px}</style></head>";

            //option buttons
            Object[] options = {LANG.getString("msgConfirm")};

            //password input field
            JPasswordField passwordField = new JPasswordField();
            passwordField.setBackground(new Color(255, 255, 255));
            passwordField.setForeground(new Color(102, 102, 102));
            passwordField.setPreferredSize(new Dimension(350, 30));
            // The border colour has an alpha of 220, so it is slightly translucent.
            passwordField.setBorder(BorderFactory.createLineBorder(new Color(220, 220, 220, 220), 1));
            //set focus
            passwordField.requestFocusInWindow();

            //password input field label
            JLabel passwordLabel = new JLabel("<html>" + STYLE + "<b>" + LANG.getString("msgPinEnter") + "</b></html>");

            //message label
            JLabel messageLabel = new JLabel("<html>" + STYLE + "<b class=\"msg\">" + msg + "</b></html>");

            // create temporary frame
            JFrame jFrame = new JFrame();
            // ignore close requests on the temporary frame
            jFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

            //input dialog
            int result = JOptionPane.showOptionDialog(
                    jFrame,
                    //message
                    new Object[]{passwordLabel, passwordField, messageLabel},
                    //title
                    LANG.getString("msgDialogTitle"),
                    //option type, buttons come from options
                    JOptionPane.OK_CANCEL_OPTION,
                    //message type
                    JOptionPane.WARNING_MESSAGE,
                    //icon
                    new ImageIcon(PasswordUtil.class.getResource("/com/calnolix/jana/img/password.png")),
                    //option buttons
                    options,
                    //default button
                    null
            );
            // The dialog is modal, so the temporary parent frame is disposed only after the user
            // has answered.
            jFrame.dispose();

            // refresh the root frame's component tree
            SwingUtilities.updateComponentTreeUI(JOptionPane.getRootFrame());

            // Because options holds a single button, pressing it returns its index 0, which equals
            // OK_OPTION. Closing the window returns CLOSED_OPTION (-1) and falls to the else
            // branch.
            if (result == JOptionPane.OK_OPTION) { //OK
                // Each getPassword call returns a fresh array, so the callback and the field
                // receive separate arrays.
                pc.setPassword(new String(passwordField.getPassword()).toCharArray());
                password = new String(passwordField.getPassword()).toCharArray();
            } else { //CANCEL
                // A closed dialog clears both the callback and the stored password.
                pc.setPassword(null);
                password = null;
            }
        }
    }

    /**
     * Returns null after a dialog that was closed, or the constructor value if handle has not run.
     */
    public char[] getPassword() {
        return this.password;
    }

}
