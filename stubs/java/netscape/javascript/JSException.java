/*
 * Stand-in for the browser Java plug-in's JSException (see JSObject): a JavaScript call failed.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSException(String message) {
        super(message);
    }
}
