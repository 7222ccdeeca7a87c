/*
 * Stand-in for the IAIK PKCS#11 wrapper API (see wrapper/PKCS11): a session with a token.
 */
package iaik.pkcs.pkcs11;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKU_SO;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKU_USER;

public class Session {

    private final Module module;

    private final long sessionHandle;

    Session(Module module, long sessionHandle) {
        this.module = module;
        this.sessionHandle = sessionHandle;
    }

    public long getSessionHandle() {
        return sessionHandle;
    }

    /** userType true logs the normal user in, false the security officer. */
    public void login(boolean userType, char[] pin) throws TokenException {
        module.getPKCS11Module().C_Login(sessionHandle, userType ? CKU_USER : CKU_SO, pin);
    }

    public void findObjectsFinal() throws TokenException {
        module.getPKCS11Module().C_FindObjectsFinal(sessionHandle);
    }

    /** Signs with the operation that C_SignInit started on this session. */
    public byte[] sign(byte[] data) throws TokenException {
        return module.getPKCS11Module().C_Sign(sessionHandle, data);
    }

    public void closeSession() throws TokenException {
        module.openSessions.remove(sessionHandle);
        module.getPKCS11Module().C_CloseSession(sessionHandle);
    }
}
