package ru.ralvitor.pkcs11wrapper.constant.standard;

import ru.ralvitor.pkcs11wrapper.constant.IPkcs11ReturnValue;

public enum Pkcs11ReturnValue implements IPkcs11ReturnValue {
    CKR_OK(0x00000000L),
    CKR_BUFFER_TOO_SMALL(0x00000150L);

    private final long mValue;

    Pkcs11ReturnValue(long value) {
        mValue = value;
    }

    @Override
    public long getValue() {
        return mValue;
    }
}
