package com.calnolix.jana.example;

import com.calnolix.jana.JanaApplet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Example host for JanaApplet: does the part of the web page whose JavaScript drove the applet
 * in the browser. Its window answers getBaseClass with the base named on the command line,
 * answers unhide_applet and prints each message the applet sends through javaCall.
 *
 * Usage: PageHost [base [function [argument]]]
 */
public class PageHost extends JSObject {

	/** Base the page asks for, eg. Jana, Mirko, Vilma; empty or null for the applet's default. */
	private final String baseClass;

	public PageHost(String baseClass) {
		this.baseClass = baseClass;
	}

	@Override
	public Object call(String methodName, Object... args) {
		switch (methodName) {
		case "getBaseClass":
			return baseClass;
		case "unhide_applet":
			System.out.println("unhide_applet");
			return null;
		case "javaCall":
			System.out.println("javaCall " + args[0]);
			return null;
		default:
			throw new JSException("The page has no function " + methodName);
		}
	}

	/**
	 * Loads the applet as the page did, then calls the named function as the page's script
	 * would, and ends.
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		// the page's window, which JSObject.getWindow hands to the applet
		new PageHost(args.length > 0 ? args[0] : null);

		JanaApplet applet = new JanaApplet();
		applet.init();
		if (args.length > 1) {
			applet.jsCall(args[1], args.length > 2 ? args[2] : null);
		}
		System.exit(0);
	}
}
