/*
 * Maps each CCID bulk-out command to its one-byte message type and to the CcidResponse kind the
 * reader is expected to answer it with. A caller that sends a command can look up which response
 * layout to parse. The table is fixed and is read only through the two getters.
 */
package ru.ralvitor.rtcore.usb.ccid.message;

import static java.util.Objects.requireNonNull;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidResponse.RDR_to_PC_DataBlock;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidResponse.RDR_to_PC_DataRateAndClockFrequency;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidResponse.RDR_to_PC_Escape;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidResponse.RDR_to_PC_Parameters;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidResponse.RDR_to_PC_SlotStatus;

public enum CcidCommand {

    /**
     * Each constant pairs a message-type byte with the expected reply, and several commands share
     * one reply kind: IccPowerOff, GetSlotStatus and Abort are all answered by
     * RDR_to_PC_SlotStatus.
     */
    PC_to_RDR_IccPowerOn((byte) 0x62, RDR_to_PC_DataBlock),
    PC_to_RDR_IccPowerOff((byte) 0x63, RDR_to_PC_SlotStatus),
    PC_to_RDR_GetSlotStatus((byte) 0x65, RDR_to_PC_SlotStatus),
    PC_to_RDR_XfrBlock((byte) 0x6f, RDR_to_PC_DataBlock),
    PC_to_RDR_GetParameters((byte) 0x6c, RDR_to_PC_Parameters),
    PC_to_RDR_ResetParameters((byte) 0x6d, RDR_to_PC_Parameters),
    PC_to_RDR_SetParameters((byte) 0x61, RDR_to_PC_Parameters),
    PC_to_RDR_Escape((byte) 0x6b, RDR_to_PC_Escape),
    PC_to_RDR_IccClock((byte) 0x6e, RDR_to_PC_SlotStatus),
    PC_to_RDR_T0APDU((byte) 0x6a, RDR_to_PC_SlotStatus),
    PC_to_RDR_Secure((byte) 0x69, RDR_to_PC_DataBlock),
    PC_to_RDR_Mechanical((byte) 0x71, RDR_to_PC_SlotStatus),
    PC_to_RDR_Abort((byte) 0x72, RDR_to_PC_SlotStatus),
    PC_to_RDR_SetDataRateAndClockFrequency((byte) 0x73, RDR_to_PC_DataRateAndClockFrequency);

    private final byte mValue;
    private final CcidResponse mResponse;

    CcidCommand(byte value, CcidResponse response) {
        mValue = value;
        // requireNonNull makes a missing response mapping fail as soon as the enum class
        // initialises.
        mResponse = requireNonNull(response);
    }

    public byte getValue() {
        return mValue;
    }

    public CcidResponse getCcidResponse() {
        return mResponse;
    }
}
