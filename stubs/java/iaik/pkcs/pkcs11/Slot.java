/*
 * Stand-in for the IAIK PKCS#11 wrapper API (see wrapper/PKCS11): a slot of a module.
 */
package iaik.pkcs.pkcs11;

public class Slot {

    private final Module module;

    private final long slotID;

    Slot(Module module, long slotID) {
        this.module = module;
        this.slotID = slotID;
    }

    public long getSlotID() {
        return slotID;
    }

    public Token getToken() {
        return new Token(module, this);
    }
}
