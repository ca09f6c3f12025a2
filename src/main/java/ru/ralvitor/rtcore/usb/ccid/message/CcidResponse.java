package ru.ralvitor.rtcore.usb.ccid.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.ralvitor.rtcore.exception.pcsc.InternalErrorException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.RemovedCardException;

/**
 * The RDR_to_PC bulk message types.
 */
public enum CcidResponse {
    RDR_to_PC_DataBlock((byte) 0x80),
    RDR_to_PC_SlotStatus((byte) 0x81),
    RDR_to_PC_Parameters((byte) 0x82),
    RDR_to_PC_Escape((byte) 0x83),
    RDR_to_PC_DataRateAndClockFrequency((byte) 0x84);

    private final byte mValue;

    CcidResponse(byte value) {
        mValue = value;
    }

    /**
     * Checks the first length bytes of frame as the reader's answer to command and returns its
     * data; null when the reader asks for more time (the answer is still to come).
     */
    public static ByteBuffer parse(Command command, byte[] frame, int length) throws PcscException {
        final ByteBuffer response = ByteBuffer.wrap(frame, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        if (length < 10 || response.getInt(1) != length - 10) {
            throw new InternalErrorException("Wrong CCID message size: " + length);
        }
        if (response.get(0) != command.getCcidCommand().getCcidResponse().mValue
                || response.get(5) != command.mBuffer.get(5) || response.get(6) != command.mBuffer.get(6)) {
            throw new InternalErrorException("CCID response does not answer " + command.getCcidCommand());
        }
        // bStatus: bits 6..7 the command status (0 done, 1 failed, 2 time extension), bits 0..1
        // the card's (2: no card)
        final int status = response.get(7);
        if ((status & 0xc0) == 0x80) {
            return null;
        }
        if ((status & 0xc0) != 0) {
            if ((status & 3) == 2) {
                throw new RemovedCardException("No card in the slot");
            }
            throw new InternalErrorException("CCID error " + (response.get(8) & 0xff));
        }
        return ByteBuffer.wrap(frame, 10, length - 10).slice();
    }
}
