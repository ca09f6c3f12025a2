/*
 * Maps the PKCS#11 entry points the wrapper uses onto a native library through JNA. It also turns
 * raw CK_RV codes into IPkcs11ReturnValue objects: load() binds the library, and returnValue()
 * converts the NativeLong each call returns before Pkcs11Exception checks it.
 */
package ru.ralvitor.pkcs11jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import ru.ralvitor.pkcs11wrapper.constant.IPkcs11ReturnValue;
import ru.ralvitor.pkcs11wrapper.constant.standard.Pkcs11ReturnValue;

/**
 * The PKCS#11 functions the wrapper calls. CK_ULONG and the handles are NativeLong; each returns a CK_RV.
 */
public interface Pkcs11 extends Library {
    // Names the library for Native.load (found on jna.library.path or the system's library path).
    String LIBRARY_PROPERTY = "pkcs11.library";

    static Pkcs11 load() {
        // Without the system property the default name is used. JNA maps a bare name to the
        // platform's file, such as libtokenpkcs11.so on Linux or Android.
        return Native.load(System.getProperty(LIBRARY_PROPERTY, "tokenpkcs11"), Pkcs11.class);
    }

    /**
     * Known codes come back as the enum constant itself, so identity tests against CKR_OK work.
     * Any other code gets a new anonymous value on each call.
     */
    static IPkcs11ReturnValue returnValue(NativeLong rv) {
        for (Pkcs11ReturnValue value : Pkcs11ReturnValue.values()) {
            if (NativeComparator.isRawUnsignedNativeLongEqualsLong(rv, value.getValue()))
                return value;
        }
        return new IPkcs11ReturnValue() {
            @Override
            public long getValue() {
                return rv.longValue();
            }

            @Override
            public String toString() {
                // For example, a raw code of 0x150 prints as CKR 0x150.
                return "CKR 0x" + Long.toHexString(getValue());
            }
        };
    }

    NativeLong C_Initialize(Pointer pInitArgs);

    NativeLong C_Finalize(Pointer pReserved);

    /**
     * With a null pSlotList the library only writes the slot count into pulCount; tokenPresent is
     * a one-byte CK_BBOOL.
     */
    NativeLong C_GetSlotList(byte tokenPresent, Pointer pSlotList, NativeLongByReference pulCount);

    NativeLong C_OpenSession(NativeLong slotID, NativeLong flags, Pointer pApplication, Pointer notify,
                             NativeLongByReference phSession);

    NativeLong C_CloseSession(NativeLong hSession);

    NativeLong C_Login(NativeLong hSession, NativeLong userType, byte[] pPin, NativeLong ulPinLen);

    NativeLong C_FindObjectsInit(NativeLong hSession, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount);

    NativeLong C_FindObjects(NativeLong hSession, Pointer phObject, NativeLong ulMaxObjectCount,
                             NativeLongByReference pulObjectCount);

    NativeLong C_FindObjectsFinal(NativeLong hSession);

    NativeLong C_GetAttributeValue(NativeLong hSession, NativeLong hObject, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount);

    NativeLong C_SignInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);

    NativeLong C_Sign(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature,
                      NativeLongByReference pulSignatureLen);
}
