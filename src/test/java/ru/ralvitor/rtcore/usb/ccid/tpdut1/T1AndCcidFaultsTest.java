/*
 * Checks that malformed input from a card or reader is rejected. TpduT1Exchange is fed blocks
 * whose LRC is wrong or whose kind a card does not send, and CcidResponse.parse is fed replies
 * whose length, sequence or status do not fit the command. dataBlock builds a CCID reply in
 * little-endian order around the given data.
 */
package ru.ralvitor.rtcore.usb.ccid.tpdut1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.ralvitor.rtcore.exception.pcsc.InternalErrorException;
import ru.ralvitor.rtcore.exception.pcsc.RemovedCardException;
import ru.ralvitor.rtcore.usb.ccid.message.CcidResponse;
import ru.ralvitor.rtcore.usb.ccid.message.Command;

public class T1AndCcidFaultsTest {
    /**
     * Layout: 0x80, a 4-byte little-endian data length, a zero byte, the sequence, the status, two
     * zero bytes, then the data; the header is 10 bytes, so one data byte makes 11.
     */
    private static byte[] dataBlock(int sequence, int status, byte... data) {
        return ByteBuffer.allocate(10 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x80)
                .putInt(data.length).put((byte) 0).put((byte) sequence).put((byte) status)
                .put((byte) 0).put((byte) 0).put(data).array();
    }

    @Test
    public void t1BlocksWithBadLrcOrOfNoKindACardSendsFailTheExchange() {
        final TpduT1Exchange exchange = new TpduT1Exchange(32);
        // The LRC of 00 00 02 90 00 is their XOR, 0x92, so the trailing 0x93 does not match.
        final byte[] badLrc = {0, 0, 2, (byte) 0x90, 0, (byte) 0x93};
        assertThrows(InternalErrorException.class,
                () -> exchange.transmit(new byte[]{1}, (block, wtx) -> ByteBuffer.wrap(badLrc)));
        // A RESYNCH request S-block whose LRC does match (00 ^ c0 ^ 00 = c0); the exchange must
        // still fail, because this is a request a card does not send.
        final byte[] resynch = {0, (byte) 0xc0, 0, (byte) 0xc0};
        assertThrows(InternalErrorException.class,
                () -> exchange.transmit(new byte[]{1}, (block, wtx) -> ByteBuffer.wrap(resynch)));
    }

    @Test
    public void ccidResponsesOfOtherSizeOrSequenceOrWithErrorStatusAreRejected() throws Exception {
        final Command command = Command.xfrBlockCommand((byte) 5, ByteBuffer.wrap(new byte[]{1}));
        // The third argument is the number of bytes received: 11 matches the header plus one data
        // byte, and the data 07 is returned.
        assertEquals(ByteBuffer.wrap(new byte[]{7}), CcidResponse.parse(command, dataBlock(5, 0, (byte) 7), 11));
        // With status 0x80 and no data, parse returns null rather than a buffer.
        assertNull(CcidResponse.parse(command, dataBlock(5, 0x80), 10));
        // Only 10 bytes received while the header announces one data byte, so the sizes disagree.
        assertThrows(InternalErrorException.class, () -> CcidResponse.parse(command, dataBlock(5, 0, (byte) 7), 10));
        // Sequence 6 does not match the command's sequence 5.
        assertThrows(InternalErrorException.class, () -> CcidResponse.parse(command, dataBlock(6, 0, (byte) 7), 11));
        // Statuses 0x40 and 0x42 are both rejected, but only 0x42 maps to RemovedCardException.
        assertThrows(InternalErrorException.class, () -> CcidResponse.parse(command, dataBlock(5, 0x40), 10));
        assertThrows(RemovedCardException.class, () -> CcidResponse.parse(command, dataBlock(5, 0x42), 10));
    }
}
