/*
 * Runs one APDU at a time as T=1 blocks over a Link that carries each block to the card. transmit
 * sends the first I-block, then answers each block received until an I-block without the more-data
 * bit ends the answer. The send sequence number and the card's IFSC live in mParameters and carry
 * over from one APDU to the next.
 */
package ru.ralvitor.rtcore.usb.ccid.tpdut1;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import ru.ralvitor.rtcore.exception.pcsc.InternalErrorException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;

/**
 * APDU exchanges in T=1 blocks with one powered card: I-blocks chained both ways, R-blocks to go
 * on with a chain, the card's S-block requests (WTX, IFS) answered.
 */
public class TpduT1Exchange {
    /** Carries one block to the card and returns the card's block, starting at index 0. */
    public interface Link {
        ByteBuffer transfer(ByteBuffer block, byte blockWaitingMultiplier) throws PcscException;
    }

    private final ParametersT1 mParameters = new ParametersT1();
    /**
     * The supplier flips it before returning, so the first I-block gets N(S) = 0 and later ones
     * alternate.
     */
    private boolean mSequence = true;

    public TpduT1Exchange(int ifsc) {
        mParameters.ifsc = ifsc;
        mParameters.sequenceSupplier = () -> mSequence = !mSequence;
    }

    public byte[] transmit(byte[] apdu, Link link) throws PcscException {
        final List<TpduT1> blocks = TpduT1Impl.buildIBlocks(apdu, mParameters);
        final ByteArrayOutputStream answer = new ByteArrayOutputStream();
        TpduT1 block = blocks.get(0);
        int next = 1;
        byte multiplier = 0;
        try {
            while (true) {
                final TpduT1 received = TpduT1Impl.parse(link.transfer(block.getRawTpdu(), multiplier));
                // A WTX multiplier applies only to the one transfer that answers it, then resets
                // to 0.
                multiplier = 0;
                switch (received.getType()) {
                    case S_BLOCK:
                        final ITpduT1.SBlockType type = received.getSBlockType();
                        if (type == ITpduT1.SBlockType.WTX) {
                            multiplier = received.getInfo()[0];
                        } else if (type == ITpduT1.SBlockType.IFS) {
                            mParameters.ifsc = received.getInfo()[0] & 0xff;
                        } else {
                            throw new IllegalStateException("Unexpected S-block " + type);
                        }
                        block = TpduT1Impl.buildSBlock(received.getInfo(), true, type);
                        break;
                    case R_BLOCK:
                        // An R-block asks for the next I-block of the chain; past the last one,
                        // get throws, which ends in InternalErrorException.
                        block = blocks.get(next++);
                        break;
                    default:
                        answer.write(received.getInfo(), 0, received.getInfo().length);
                        if ((received.getPcb() & 0x20) == 0) {
                            return answer.toByteArray();
                        }
                        // N(R) is the opposite of the received N(S): an I-block with N(S) = 0 gets
                        // an R-block with N(R) = 1.
                        block = TpduT1Impl.buildRBlock((received.getPcb() & 0x40) == 0,
                                ITpduT1.RBlockType.ERROR_FREE);
                }
            }
        } catch (RuntimeException e) {
            throw new InternalErrorException("T=1 exchange failed: " + e);
        }
    }
}
