package com.calnolix.jana;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test helper that plays the person at the screen: runs a main class of the project and answers
 * its dialogs in turn, as the system property person.answers gives: "text|button" items
 * separated by ";". The text is typed into the dialog's field (an empty text leaves the field
 * as it is), then the button with that label is pressed (an empty label: the button without
 * one). Each dialog answered is printed on stderr as "dialog: " and its texts. The process is
 * left to end by itself once the main method has returned.
 */
public class Person {

	public static void main(String[] args) throws Exception {
		Thread person = new Thread(() -> answer(System.getProperty("person.answers", "").split(";")));
		person.setDaemon(true);
		person.start();
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}

	private static void answer(String[] answers) {
		try {
			for (String answer : answers) {
				if (answer.isEmpty()) {
					continue;
				}
				Dialog dialog = newestDialog(null);
				Thread.sleep(300);
				List<Component> parts = new ArrayList<>();
				collect(dialog, parts);
				StringBuilder seen = new StringBuilder("dialog: " + dialog.getTitle());
				String[] textAndButton = answer.split("\\|", -1);
				for (Component part : parts) {
					if (part instanceof JLabel && !String.valueOf(((JLabel) part).getText()).replaceAll("null|<head>.*</head>|<[^>]*>", "").isBlank()) {
						seen.append(" / ").append(((JLabel) part).getText().replaceAll("<head>.*</head>|<[^>]*>", " ").trim());
					} else if (part instanceof JFileChooser) {
						seen.append(" / filter ").append(((JFileChooser) part).getFileFilter().getDescription());
					} else if (part instanceof JTextField && !textAndButton[0].isEmpty()) {
						SwingUtilities.invokeAndWait(() -> ((JTextField) part).setText(textAndButton[0]));
						textAndButton[0] = "";
					}
				}
				System.err.println(seen);
				for (Component part : parts) {
					if (part instanceof JButton && textAndButton[1].equals(String.valueOf(((JButton) part).getText()).replace("null", ""))) {
						SwingUtilities.invokeLater(((JButton) part)::doClick);
						break;
					}
				}
				long end = System.currentTimeMillis() + 10000;
				while (dialog.isShowing() && newestDialog(dialog) == dialog && System.currentTimeMillis() < end) {
					Thread.sleep(100);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(3);
		}
	}

	/** Waits for a showing dialog and gives the newest; when last is given, gives it if nothing newer shows. */
	private static Dialog newestDialog(Dialog last) throws InterruptedException {
		for (int wait = 0; wait < 600; wait++) {
			Dialog newest = null;
			for (Window window : Window.getWindows()) {
				if (window instanceof Dialog && window.isShowing()) {
					newest = (Dialog) window;
				}
			}
			if (newest != null || last != null) {
				return newest == null ? last : newest;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("No dialog came up");
	}

	private static void collect(Container container, List<Component> parts) {
		for (Component part : container.getComponents()) {
			parts.add(part);
			if (part instanceof Container) {
				collect((Container) part, parts);
			}
		}
	}
}
