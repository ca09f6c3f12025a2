package ru.ralvitor.pkcs11wrapper.constant;

/**
 * A PKCS#11 return value (CK_RV); every value is one canonical instance, compared by identity.
 */
public interface IPkcs11ReturnValue {
    long getValue();
}
