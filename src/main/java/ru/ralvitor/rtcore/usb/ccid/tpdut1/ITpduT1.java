package ru.ralvitor.rtcore.usb.ccid.tpdut1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The T=1 block kinds and the PCB coding (ISO/IEC 7816-3, 11.3.2).
 */
interface ITpduT1 {
    enum Type {
        I_BLOCK, R_BLOCK, S_BLOCK
    }

    /** Each constant's ordinal is its code in the PCB. */
    enum SBlockType {
        RESYNCH, IFS, ABORT, WTX;

        byte getValue() {
            return (byte) ordinal();
        }
    }

    /** Each constant's ordinal is its code in the PCB. */
    enum RBlockType {
        ERROR_FREE
    }

    /** Cuts data into information fields of at most ifsc bytes; empty data gives one empty field. */
    static List<byte[]> splitInfo(byte[] data, int ifsc) {
        final List<byte[]> result = new ArrayList<>();
        int i = 0;
        do {
            result.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + ifsc)));
            i += ifsc;
        } while (i < data.length);
        return result;
    }

    /** 0 N(S) M 00000: N(S) the send sequence number, M more data follows. */
    static byte pcbIBlock(boolean sequence, boolean more) {
        return (byte) ((sequence ? 0x40 : 0) | (more ? 0x20 : 0));
    }

    /** 100 N(R) type: N(R) the sequence number of the I-block expected next. */
    static byte pcbRBlock(boolean nr, RBlockType type) {
        return (byte) (0x80 | (nr ? 0x10 : 0) | type.ordinal());
    }

    /** 11 R type: R set in a response. */
    static byte pcbSBlock(boolean response, SBlockType type) {
        return (byte) (0xc0 | (response ? 0x20 : 0) | type.getValue());
    }
}
