package ru.ralvitor.pkcs11wrapper.constant;

/**
 * A PKCS#11 return value (CK_RV); the known values are canonical enum constants, compared by identity.
 */
public interface IPkcs11ReturnValue {
    long getValue();
}
