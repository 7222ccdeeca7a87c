/*
 * Stand-in for the IAIK PKCS#11 wrapper (no served package has it in the form JanaBase calls).
 * Only the calls this project makes; each one is handed on to the JDK's own PKCS#11 wrapper,
 * sun.security.pkcs11.wrapper.PKCS11, which does the real work against the module.
 */
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

import sun.security.pkcs11.wrapper.CK_MECHANISM_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;

public class PKCS11 {

    /** A call of the JDK's wrapper, whose exception becomes this wrapper's PKCS11Exception. */
    private interface JdkCall<T> {
        T call() throws sun.security.pkcs11.wrapper.PKCS11Exception;
    }

    private final sun.security.pkcs11.wrapper.PKCS11 jdk;

    private PKCS11(sun.security.pkcs11.wrapper.PKCS11 jdk) {
        this.jdk = jdk;
    }

    private static <T> T call(JdkCall<T> call) throws PKCS11Exception {
        try {
            return call.call();
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /**
     * Loads the module. The JDK's wrapper calls C_Initialize the first time a library is loaded
     * in this process and keeps it initialized until the process ends.
     */
    public static PKCS11 load(String pkcs11ModulePath) throws IOException, PKCS11Exception {
        try {
            return new PKCS11(sun.security.pkcs11.wrapper.PKCS11.getInstance(pkcs11ModulePath, "C_GetFunctionList", null, false));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
        return call(() -> jdk.C_GetSlotList(tokenPresent));
    }

    public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
        return call(() -> jdk.C_GetTokenInfo(slotID));
    }

    public long[] C_GetMechanismList(long slotID) throws PKCS11Exception {
        return call(() -> jdk.C_GetMechanismList(slotID));
    }

    public CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type) throws PKCS11Exception {
        return call(() -> jdk.C_GetMechanismInfo(slotID, type));
    }

    public long C_OpenSession(long slotID, long flags, Object pApplication) throws PKCS11Exception {
        return call(() -> jdk.C_OpenSession(slotID, flags, pApplication, null));
    }

    public void C_CloseSession(long hSession) throws PKCS11Exception {
        call(() -> {
            jdk.C_CloseSession(hSession);
            return null;
        });
    }

    public void C_Login(long hSession, long userType, char[] pPin) throws PKCS11Exception {
        call(() -> {
            jdk.C_Login(hSession, userType, pPin);
            return null;
        });
    }

    public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate, boolean useUtf8) throws PKCS11Exception {
        call(() -> {
            jdk.C_FindObjectsInit(hSession, toJdk(pTemplate));
            return null;
        });
    }

    public long[] C_FindObjects(long hSession, long ulMaxObjectCount) throws PKCS11Exception {
        return call(() -> jdk.C_FindObjects(hSession, ulMaxObjectCount));
    }

    public void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
        call(() -> {
            jdk.C_FindObjectsFinal(hSession);
            return null;
        });
    }

    /** Reads the values of the template's attributes into it. */
    public void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate, boolean useUtf8) throws PKCS11Exception {
        sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] template = toJdk(pTemplate);
        call(() -> {
            jdk.C_GetAttributeValue(hSession, hObject, template);
            return null;
        });
        for (int i = 0; i < template.length; i++) {
            pTemplate[i].pValue = template[i].pValue;
        }
    }

    public void C_SignInit(long hSession, CK_MECHANISM pMechanism, long hKey, boolean useUtf8) throws PKCS11Exception {
        sun.security.pkcs11.wrapper.CK_MECHANISM mechanism = new sun.security.pkcs11.wrapper.CK_MECHANISM(pMechanism.mechanism);
        mechanism.pParameter = pMechanism.pParameter;
        call(() -> {
            jdk.C_SignInit(hSession, mechanism, hKey);
            return null;
        });
    }

    public byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception {
        return call(() -> jdk.C_Sign(hSession, pData));
    }

    private static sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] toJdk(CK_ATTRIBUTE[] pTemplate) {
        sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] template = new sun.security.pkcs11.wrapper.CK_ATTRIBUTE[pTemplate.length];
        for (int i = 0; i < pTemplate.length; i++) {
            template[i] = new sun.security.pkcs11.wrapper.CK_ATTRIBUTE(pTemplate[i].type, pTemplate[i].pValue);
        }
        return template;
    }
}
