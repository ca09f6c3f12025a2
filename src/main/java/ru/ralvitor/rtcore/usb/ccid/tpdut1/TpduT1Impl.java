/*
 * Builds and parses T=1 transmission blocks laid out as NAD, PCB, LEN, information field and a
 * one-byte LRC. The static builders assemble the raw bytes, append the LRC and hand them to the
 * private constructor. The constructor keeps a read-only view rewound to 0 and enforces the length
 * and block-type rules. parse runs the same constructor on received bytes after checking the
 * checksum and framing, and accessors read header bytes by absolute index, so the view's position
 * never matters.
 */
package ru.ralvitor.rtcore.usb.ccid.tpdut1;

import static java.util.Objects.requireNonNull;

import androidx.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ru.ralvitor.shared.utility.Utils;

/**
 * Serialization of empty information field (for both empty and filled with check-sums DPDU):
 * NAD | PCB | LEN | CHECK_SUM
 */

class TpduT1Impl implements TpduT1 {
    private static final int PROLOGUE_LENGTH = 3;

    private final byte[] mInfo;
    private final ByteBuffer mRawTpdu;

    private TpduT1Impl(@NonNull byte[] dpdu, @NonNull ByteBuffer rawTpdu) {
        mInfo = requireNonNull(dpdu);
        // mRawTpdu must be set before the checks below, because getSBlockType reads the PCB from
        // it.
        mRawTpdu = rawTpdu.asReadOnlyBuffer();
        ((Buffer) mRawTpdu).position(0);

        checkInformationLength(mInfo);

        // R-blocks must have an empty information field, and S-blocks are checked against the size
        // their type requires.
        if (ITpduT1.Type.R_BLOCK == getType() && dpdu.length != 0) {
            throw new IllegalArgumentException("R-block cannot contain information field");
        }

        if (ITpduT1.Type.S_BLOCK == getType()) {
            checkSBlockInformationLength(dpdu, getSBlockType());
        }
    }

    /**
     * Splits data into chunks of at most ifsc bytes and makes one I-block per chunk, drawing a
     * fresh sequence number from the supplier for each, so the supplier advances once per block.
     * The more-data bit is set on all but the last block: three chunks give true, true, false.
     */
    static List<TpduT1> buildIBlocks(@NonNull byte[] data, @NonNull ParametersT1 parameters) {
        final List<TpduT1> result = new ArrayList<>();
        final List<byte[]> apdus = ITpduT1.splitInfo(data, parameters.ifsc);
        for (int i = 0; i < apdus.size(); ++i) {
            byte[] apdu = apdus.get(i);
            final boolean sequence = parameters.sequenceSupplier.getNextT1SequenceNumber();
            final boolean more = i != apdus.size() - 1;
            result.add(iBlock(apdu, sequence, more));
        }
        return result;
    }

    /**
     * Produces a 4-byte block: NAD 0, the R-block PCB, LEN 0 and the LRC.
     */
    static TpduT1 buildRBlock(boolean nr, @NonNull ITpduT1.RBlockType responseType) {
        final ByteBuffer rawData = ByteBuffer.allocate(PROLOGUE_LENGTH + 1);
        rawData.put(nad()).put(ITpduT1.pcbRBlock(nr, responseType)).put((byte) 0);
        rawData.put(Utils.calcLrc(rawData));
        return new TpduT1Impl(new byte[0], rawData);
    }

    static TpduT1 buildSBlock(@NonNull byte[] info, boolean response, @NonNull ITpduT1.SBlockType type) {
        checkSBlockInformationLength(info, type);
        final ByteBuffer rawData = ByteBuffer.allocate(PROLOGUE_LENGTH + info.length + 1);
        rawData.put(nad()).put(ITpduT1.pcbSBlock(response, type)).put((byte) info.length).put(info);
        rawData.put(Utils.calcLrc(rawData));
        return new TpduT1Impl(info, rawData);
    }

    static TpduT1 parse(@NonNull ByteBuffer tpdu) {
        final ByteBuffer data = tpdu.duplicate();
        if (data.remaining() < PROLOGUE_LENGTH) {
            throw new IllegalArgumentException("Can not parse prologue fields");
        }
        // The LRC over the whole block, check byte included, must come out as zero for the block
        // to be accepted.
        if (Utils.calcLrc(data) != 0) {
            throw new IllegalArgumentException("LRC is incorrect");
        }
        data.get(); // nad;
        data.get(); // pcb
        // Masking turns the signed LEN byte into 0..255; for example 0xFE becomes 254.
        final int length = data.get() & 0xff;
        if (255 == length) {
            throw new IllegalArgumentException("Reserved for future use value used in LEN field: " + length);
        }
        byte[] dpdu = new byte[length];
        // If there are fewer bytes than LEN, get throws BufferUnderflowException; leftover bytes
        // after the check byte are rejected below.
        data.get(dpdu);
        data.get(); // check sum
        if (data.remaining() != 0) {
            throw new IllegalArgumentException("TPDU parsing error");
        }
        // data is a duplicate, so the caller's buffer position is untouched, and the constructor
        // rewinds its own view.
        return new TpduT1Impl(dpdu, data);

    }

    @NonNull
    private static TpduT1 iBlock(@NonNull byte[] data, boolean sequence, boolean more) {
        checkInformationLength(data);
        final ByteBuffer rawData = ByteBuffer.allocate(PROLOGUE_LENGTH + data.length + 1);
        rawData.put(nad()).put(ITpduT1.pcbIBlock(sequence, more)).put((byte) data.length).put(data);
        rawData.put(Utils.calcLrc(rawData));
        return new TpduT1Impl(data, rawData);
    }

    private static void checkInformationLength(@NonNull byte[] data) {
        if (data.length > 254) {
            throw new IllegalArgumentException("Data cannot fit into T1 block, data size: " + data.length);
        }
    }

    /**
     * IFS and WTX carry exactly one byte, whose value may not be 0x00 or 0xFF (-1 as a signed
     * byte). ABORT and RESYNCH carry no bytes, and any other type is rejected.
     */
    private static void checkSBlockInformationLength(@NonNull byte[] info, @NonNull ITpduT1.SBlockType sBlockType) {
        switch (sBlockType) {
            case IFS:
            case WTX:
                if (info.length != 1) {
                    throw new IllegalArgumentException("Info in S-block of type " + sBlockType + " shall be 1 byte long, but is: "
                            + info.length);
                }
                if (info[0] == 0 || -1 == info[0]) {
                    throw new IllegalArgumentException("Reserved for future use value in info: " + info[0]);
                }
                break;
            case ABORT:
            case RESYNCH:
                if (info.length != 0) {
                    throw new IllegalArgumentException("Info in S-block of type " + sBlockType + " shall be 0 byte long, but is: "
                            + info.length);
                }
                break;
            default:
                throw new IllegalArgumentException("Unexpected S-block type: " + sBlockType);
        }
    }

    @Override
    public byte getNad() {
        return mRawTpdu.get(0);
    }

    @Override
    public byte getPcb() {
        return mRawTpdu.get(1);
    }

    @NonNull
    @Override
    public byte[] getInfo() {
        return mInfo;
    }

    @NonNull
    @Override
    public ITpduT1.SBlockType getSBlockType() {
        if (ITpduT1.Type.S_BLOCK != getType()) {
            throw new IllegalStateException("Wrong block type: " + getType());
        }
        // The S-block type is the low five bits of the PCB, matched against each SBlockType value.
        final byte sBlockType = (byte) (getPcb() & 0x1f);
        for (ITpduT1.SBlockType s : ITpduT1.SBlockType.values()) {
            if (s.getValue() == sBlockType) {
                return s;
            }
        }
        throw new IllegalStateException("Unknown S-block type: " + sBlockType);
    }

    @Override
    public ByteBuffer getRawTpdu() {
        return mRawTpdu.duplicate();
    }

    @Override
    public byte getLrc() {
        return mRawTpdu.get(mRawTpdu.limit() - 1);
    }

    @Override
    public short getCrc() {
        throw new UnsupportedOperationException("CRC is not supported");
    }

    /**
     * Every block built here uses node address 0.
     */
    private static byte nad() {
        return 0;
    }
}
