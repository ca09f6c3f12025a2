/*
 * Builds host-to-reader CCID messages into a fixed-size little-endian ByteBuffer kept in the
 * inherited mBuffer. Each public factory goes through makeHeaderOnlyCommand or makeDataCommand,
 * which call the private constructor to write the 10-byte header. Some factories then overwrite
 * byte 7, the first command-specific header byte, with their own parameter. Every message is
 * addressed to slot 0 and carries the caller's sequence byte for matching the reply.
 */
package ru.ralvitor.rtcore.usb.ccid.message;

import static java.util.Objects.requireNonNull;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidCommand.PC_to_RDR_Escape;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidCommand.PC_to_RDR_GetParameters;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidCommand.PC_to_RDR_GetSlotStatus;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidCommand.PC_to_RDR_IccClock;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidCommand.PC_to_RDR_IccPowerOff;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidCommand.PC_to_RDR_IccPowerOn;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidCommand.PC_to_RDR_ResetParameters;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidCommand.PC_to_RDR_SetParameters;
import static ru.ralvitor.rtcore.usb.ccid.message.CcidCommand.PC_to_RDR_XfrBlock;

import androidx.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.ralvitor.rtcore.exception.pcsc.InternalErrorException;

/**
 * Exchange data structure.
 */
public class Command extends Message {

    /**
     * Slot number written into header byte 5 of every message, so only slot 0 is ever addressed.
     */
    private final static byte SLOT = 0;

    private final CcidCommand mCcidCommand;

    /**
     * Allocates 10 header bytes plus dataLength and fills bytes 0 to 6 with absolute puts, which
     * leaves the position at 0 and bytes 7 to 9 zero. For dataLength 5 the buffer is 15 bytes
     * long, and bytes 1 to 4 read 05 00 00 00 because of the little-endian order.
     */
    private Command(@NonNull CcidCommand command, int dataLength, byte slot, byte sequence) {
        mCcidCommand = requireNonNull(command);
        mBuffer = ByteBuffer.allocate(10 + dataLength);
        mBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mBuffer.put(0, command.getValue());
        mBuffer.putInt(1, dataLength);
        mBuffer.put(5, slot);
        mBuffer.put(6, sequence);
    }

    public static Command powerOnCommand(byte sequence, byte powerSelect) {
        Command result = makeHeaderOnlyCommand(PC_to_RDR_IccPowerOn, sequence);
        result.mBuffer.put(7, powerSelect);
        return result;
    }


    public static Command powerOffCommand(byte sequence) {
        return makeHeaderOnlyCommand(PC_to_RDR_IccPowerOff, sequence);
    }


    public static Command getSlotStatusCommand(byte sequence) {
        return makeHeaderOnlyCommand(PC_to_RDR_GetSlotStatus, sequence);
    }

    public static Command getParametersCommand(byte sequence) {
        return makeHeaderOnlyCommand(PC_to_RDR_GetParameters, sequence);
    }

    public static Command setParametersCommand(byte sequence, byte protocolNum, @NonNull ByteBuffer data)
            throws InternalErrorException {
        Command result = makeDataCommand(PC_to_RDR_SetParameters, sequence, data);
        result.mBuffer.put(7, protocolNum);
        return result;
    }

    public static Command resetParametersCommand(byte sequence) {
        return makeHeaderOnlyCommand(PC_to_RDR_ResetParameters, sequence);
    }

    public static Command getEscapeCommand(byte sequence, @NonNull ByteBuffer message)
            throws InternalErrorException {
        return makeDataCommand(PC_to_RDR_Escape, sequence, message);
    }

    public static Command iccClockCommand(byte sequence, byte clockCommand) {
        Command result = makeHeaderOnlyCommand(PC_to_RDR_IccClock, sequence);
        result.mBuffer.put(7, clockCommand);
        return result;
    }

    public static Command xfrBlockCommand(byte sequence, @NonNull ByteBuffer data)
            throws InternalErrorException {
        return makeDataCommand(PC_to_RDR_XfrBlock, sequence, data);
    }

    /**
     * Builds the plain XfrBlock message first, then writes the block waiting integer into byte 7;
     * the absolute put does not disturb the data already copied after the header.
     */
    public static Command xfrBlockCommand(byte sequence, byte blockWaitingInteger, @NonNull ByteBuffer data)
            throws InternalErrorException {
        Command result = xfrBlockCommand(sequence, data);
        result.mBuffer.put(7, blockWaitingInteger);
        return result;
    }


    private static Command makeHeaderOnlyCommand(@NonNull CcidCommand command, byte sequence) {
        return new Command(command, 0, SLOT, sequence);
    }

    /**
     * The header length is taken from data.limit(), while put(data) copies from data's current
     * position and advances it to the limit, so the caller's buffer is consumed. Lengths above
     * 65546 raise InternalErrorException before anything is allocated.
     */
    private static Command makeDataCommand(@NonNull CcidCommand command, byte sequence, @NonNull ByteBuffer data)
            throws InternalErrorException {
        final int dataLength = data.limit();
        if (dataLength > 65546) {
            throw new InternalErrorException("Data limit is too large: " + dataLength);
        }
        // After construction the position is moved to 10, so the relative put lands right after
        // the header; once the data is copied, mBuffer's position sits at its end.
        final Command result = new Command(command, dataLength, SLOT, sequence);
        ((Buffer) result.mBuffer).position(10); // Move position to data start
        result.mBuffer.put(data);
        return result;
    }

    public CcidCommand getCcidCommand() {
        return mCcidCommand;
    }
}
