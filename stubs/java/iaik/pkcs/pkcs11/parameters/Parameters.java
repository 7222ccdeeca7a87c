/*
 * Stand-in for the IAIK PKCS#11 wrapper API (see wrapper/PKCS11): a mechanism's parameters.
 */
package iaik.pkcs.pkcs11.parameters;

public interface Parameters {

    Object getPKCS11ParamsObject();
}
