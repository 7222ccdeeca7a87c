/*
 * Stand-in for the IAIK PKCS#11 wrapper API (see wrapper/PKCS11): the token in a slot.
 */
package iaik.pkcs.pkcs11;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;

public class Token {

    private final Module module;

    private final Slot slot;

    Token(Module module, Slot slot) {
        this.module = module;
        this.slot = slot;
    }

    public Slot getSlot() {
        return slot;
    }

    public TokenInfo getTokenInfo() throws TokenException {
        return new TokenInfo(module.getPKCS11Module().C_GetTokenInfo(slot.getSlotID()));
    }

    public Mechanism[] getMechanismList() throws TokenException {
        long[] codes = module.getPKCS11Module().C_GetMechanismList(slot.getSlotID());
        Mechanism[] mechanisms = new Mechanism[codes.length];
        for (int i = 0; i < codes.length; i++) {
            mechanisms[i] = Mechanism.get(codes[i]);
        }
        return mechanisms;
    }

    public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
        return new MechanismInfo(module.getPKCS11Module().C_GetMechanismInfo(slot.getSlotID(), mechanism.getMechanismCode()).flags);
    }

    /**
     * This stub ignores notify and always passes null to C_OpenSession, whereas IAIK's wrapper
     * hands notify on as the session's callback.
     */
    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify) throws TokenException {
        long flags = (serialSession ? CKF_SERIAL_SESSION : 0L) | (rwSession ? CKF_RW_SESSION : 0L);
        long session = module.getPKCS11Module().C_OpenSession(slot.getSlotID(), flags, application);
        module.openSessions.add(session);
        return new Session(module, session);
    }
}
