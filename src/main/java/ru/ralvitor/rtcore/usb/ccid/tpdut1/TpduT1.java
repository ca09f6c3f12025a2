package ru.ralvitor.rtcore.usb.ccid.tpdut1;

import java.nio.ByteBuffer;

/**
 * A T=1 block (ISO/IEC 7816-3): NAD, PCB, LEN, the information field, the LRC.
 */
interface TpduT1 {
    byte getNad();

    byte getPcb();

    byte[] getInfo();

    ITpduT1.SBlockType getSBlockType();

    ByteBuffer getRawTpdu();

    byte getLrc();

    short getCrc();

    /** PCB bit 8 clear: I-block; bits 8..7 10: R-block; 11: S-block. */
    default ITpduT1.Type getType() {
        final int pcb = getPcb() & 0xc0;
        return pcb == 0xc0 ? ITpduT1.Type.S_BLOCK : pcb == 0x80 ? ITpduT1.Type.R_BLOCK : ITpduT1.Type.I_BLOCK;
    }
}
