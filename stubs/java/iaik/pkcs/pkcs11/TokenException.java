/*
 * Stand-in for the IAIK PKCS#11 wrapper API (see wrapper/PKCS11): the base of its exceptions.
 */
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public TokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
