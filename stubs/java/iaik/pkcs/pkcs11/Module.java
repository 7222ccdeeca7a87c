/*
 * Stand-in for the IAIK PKCS#11 wrapper API (see wrapper/PKCS11): a PKCS#11 module, loaded
 * through the JDK's wrapper.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class Module {

    private final String pkcs11ModulePath;

    private PKCS11 pkcs11Module;

    /** Sessions opened through this module and not closed yet. */
    final Set<Long> openSessions = new HashSet<>();

    private Module(String pkcs11ModulePath) {
        this.pkcs11ModulePath = pkcs11ModulePath;
    }

    public static Module getInstance(String pkcs11ModulePath) {
        return new Module(pkcs11ModulePath);
    }

    public void initialize(Object initArgs) throws IOException, TokenException {
        pkcs11Module = PKCS11.load(pkcs11ModulePath);
    }

    public PKCS11 getPKCS11Module() {
        return pkcs11Module;
    }

    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        long[] slotIDs = pkcs11Module.C_GetSlotList(tokenPresent);
        Slot[] slots = new Slot[slotIDs.length];
        for (int i = 0; i < slotIDs.length; i++) {
            slots[i] = new Slot(this, slotIDs[i]);
        }
        return slots;
    }

    /**
     * The JDK's wrapper keeps a library initialized until the process ends, so finalizing closes
     * what C_Finalize would close: the sessions this module still has open.
     */
    public void finalize(Object reserved) throws TokenException {
        for (Long session : new HashSet<>(openSessions)) {
            new Session(this, session).closeSession();
        }
    }
}
