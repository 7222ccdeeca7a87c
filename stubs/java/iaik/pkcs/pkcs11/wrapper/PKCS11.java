/*
 * Stand-in for the IAIK PKCS#11 wrapper (no served package has it in the form JanaBase calls).
 * Only the calls this project makes; each one is handed on to the JDK's own PKCS#11 wrapper,
 * sun.security.pkcs11.wrapper.PKCS11, which does the real work against the module.
 */
package iaik.pkcs.pkcs11.wrapper;

import sun.security.pkcs11.wrapper.CK_MECHANISM_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;

public class PKCS11 {

    private final sun.security.pkcs11.wrapper.PKCS11 jdk;

    private PKCS11(sun.security.pkcs11.wrapper.PKCS11 jdk) {
        this.jdk = jdk;
    }

    /**
     * Loads the module. The JDK's wrapper calls C_Initialize the first time a library is loaded
     * in this process and keeps it initialized until the process ends.
     */
    public static PKCS11 load(String pkcs11ModulePath) throws java.io.IOException, PKCS11Exception {
        try {
            return new PKCS11(sun.security.pkcs11.wrapper.PKCS11.getInstance(pkcs11ModulePath, "C_GetFunctionList", null, false));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
        try {
            return jdk.C_GetSlotList(tokenPresent);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
        try {
            return jdk.C_GetTokenInfo(slotID);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public long[] C_GetMechanismList(long slotID) throws PKCS11Exception {
        try {
            return jdk.C_GetMechanismList(slotID);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type) throws PKCS11Exception {
        try {
            return jdk.C_GetMechanismInfo(slotID, type);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public long C_OpenSession(long slotID, long flags, Object pApplication) throws PKCS11Exception {
        try {
            return jdk.C_OpenSession(slotID, flags, pApplication, null);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public void C_CloseSession(long hSession) throws PKCS11Exception {
        try {
            jdk.C_CloseSession(hSession);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public void C_Login(long hSession, long userType, char[] pPin) throws PKCS11Exception {
        try {
            jdk.C_Login(hSession, userType, pPin);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate, boolean useUtf8) throws PKCS11Exception {
        try {
            jdk.C_FindObjectsInit(hSession, toJdk(pTemplate));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public long[] C_FindObjects(long hSession, long ulMaxObjectCount) throws PKCS11Exception {
        try {
            return jdk.C_FindObjects(hSession, ulMaxObjectCount);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
        try {
            jdk.C_FindObjectsFinal(hSession);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate, boolean useUtf8) throws PKCS11Exception {
        sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] template = toJdk(pTemplate);
        try {
            jdk.C_GetAttributeValue(hSession, hObject, template);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
        for (int i = 0; i < template.length; i++) {
            pTemplate[i].pValue = template[i].pValue;
        }
    }

    public void C_SignInit(long hSession, CK_MECHANISM pMechanism, long hKey, boolean useUtf8) throws PKCS11Exception {
        sun.security.pkcs11.wrapper.CK_MECHANISM mechanism = new sun.security.pkcs11.wrapper.CK_MECHANISM(pMechanism.mechanism);
        mechanism.pParameter = pMechanism.pParameter;
        try {
            jdk.C_SignInit(hSession, mechanism, hKey);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception {
        try {
            return jdk.C_Sign(hSession, pData);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    private static sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] toJdk(CK_ATTRIBUTE[] pTemplate) {
        sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] template = new sun.security.pkcs11.wrapper.CK_ATTRIBUTE[pTemplate.length];
        for (int i = 0; i < pTemplate.length; i++) {
            template[i] = new sun.security.pkcs11.wrapper.CK_ATTRIBUTE(pTemplate[i].type, pTemplate[i].pValue);
        }
        return template;
    }
}
