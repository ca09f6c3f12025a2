/*
 * Maps the first byte of an interrupt-pipe message to its kind and total size, so a reader of the
 * pipe knows how many bytes belong to it. fromValue rejects any other byte with
 * IllegalArgumentException.
 */
package ru.ralvitor.rtcore.usb.ccid.message;

/**
 * The RDR_to_PC interrupt message types with their sizes (a reader with one slot).
 */
public enum CcidInterrupt {
    RDR_to_PC_NotifySlotChange((byte) 0x50, 2),
    RDR_to_PC_HardwareError((byte) 0x51, 4);

    private final byte mValue;
    private final int mMessageSize;

    CcidInterrupt(byte value, int messageSize) {
        mValue = value;
        mMessageSize = messageSize;
    }

    public static CcidInterrupt fromValue(byte value) {
        for (CcidInterrupt type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown interrupt message: " + value);
    }

    public int getMessageSize() {
        return mMessageSize;
    }
}
