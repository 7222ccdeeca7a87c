/*
 * Stand-in for the browser Java plug-in's JSObject: JDK 17's jdk.jsobject has no getWindow(Applet),
 * and no browser runs applets any more. Only what JanaApplet calls. The page that hosts the
 * applets makes its window as a JSObject; the stand-in knows one page per process.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

    private static JSObject pageWindow;

    /** Made by the hosting page: this object is its window. */
    protected JSObject() {
        pageWindow = this;
    }

    /** Calls the JavaScript function of this object by name with the given arguments. */
    public abstract Object call(String methodName, Object... args) throws JSException;

    /** The window of the page that hosts the applet. */
    public static JSObject getWindow(Applet applet) throws JSException {
        if (pageWindow == null) {
            throw new JSException("No page hosts the applet " + applet.getClass().getName());
        }
        return pageWindow;
    }
}
