/*
 * Unchecked exception for a failed PKCS#11 call that keeps the return value. The message ends with
 * that value, e.g. "C_Sign failed: CKR 0x150" for an unknown code.
 */
package ru.ralvitor.pkcs11wrapper.main;

import ru.ralvitor.pkcs11wrapper.constant.IPkcs11ReturnValue;
import ru.ralvitor.pkcs11wrapper.constant.standard.Pkcs11ReturnValue;

public class Pkcs11Exception extends RuntimeException {
    private final IPkcs11ReturnValue mReturnValue;

    public Pkcs11Exception(IPkcs11ReturnValue returnValue, String message) {
        super(message + ": " + returnValue);
        mReturnValue = returnValue;
    }

    public IPkcs11ReturnValue getReturnValue() {
        return mReturnValue;
    }

    public static void throwIfNotOk(IPkcs11ReturnValue result, String message) {
        // This is an identity test, so it relies on returnValue handing back the CKR_OK enum
        // constant.
        if (result != Pkcs11ReturnValue.CKR_OK) {
            throw new Pkcs11Exception(result, message);
        }
    }
}
