package ru.ralvitor.stubs.usb;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Device stand-in: a USB CCID token, a reader with one slot working at TPDU level and a T=1 card
 * in it that answers each APDU with the APDU itself and 90 00. The reader answers each CCID
 * command from its state (card present, powered; slot and sequence echoed); the card takes and
 * gives I-blocks chained at its IFSC and at the default IFSD (32), checks LRCs and sequence
 * numbers (an R-block asks again), asks for as many waiting time extensions as it is told before
 * an answer, and the slot sends NotifySlotChange when the card is inserted or removed.
 */
public class CcidToken implements ShadowUsbTransferConnection.Device {
    private final String mName;
    private final int mIfsc;
    private final BlockingQueue<byte[]> mBulkIn = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> mInterrupts = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream mCommand = new ByteArrayOutputStream();
    private volatile boolean mAttached, mPresent = true;
    private boolean mPowered, mHostSequence, mCardSequence;
    private byte[] mAnswer = new byte[0];
    private int mSent;
    /** Waiting time extensions the card asks for before its next answers. */
    public volatile int wtxRequests;

    public CcidToken(String name, int ifsc) {
        mName = name;
        mIfsc = ifsc;
    }

    /** 3B, T0 (TD1, 5 historical bytes), TD1 (TD2, T=1), TD2 (TA3, TB3, T=1), TA3 IFSC, TB3, "TOKEN", TCK. */
    public byte[] getAtr() {
        final byte[] atr = {0x3b, (byte) 0x85, (byte) 0x81, 0x31, (byte) mIfsc, 0x45, 'T', 'O', 'K', 'E', 'N', 0};
        for (int i = 1; i < atr.length - 1; ++i) {
            atr[atr.length - 1] ^= atr[i];
        }
        return atr;
    }

    public UsbDevice attach() {
        final UsbInterface ccid = new UsbInterface(0, 0, "CCID", 0x0b, 0, 0);
        ccid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0),
                new UsbEndpoint(0x02, 2, 64, 0), new UsbEndpoint(0x83, 3, 8, 24)});
        final UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{ccid});
        mAttached = true;
        ShadowUsbTransferConnection.DEVICES.put(mName, this);
        return new UsbDevice.Builder(mName, 0x1234, 0x5678, 0, 0, 0, "Maker", "CCID Token", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    public void detach() {
        mAttached = false;
    }

    public void setCardPresent(boolean present) {
        mPresent = present;
        mPowered &= present;
        mInterrupts.add(new byte[]{0x50, (byte) (present ? 3 : 2)});
    }

    /** Device, configuration and interface descriptors, the CCID class descriptor (TPDU level), endpoints. */
    @Override
    public byte[] getRawDescriptors() {
        final ByteBuffer d = ByteBuffer.allocate(18 + 9 + 9 + 54 + 21).order(ByteOrder.LITTLE_ENDIAN);
        d.put(new byte[]{18, 1}).position(18).put(new byte[]{9, 2, 93, 0, 1, 1, 0, (byte) 0x80, 50});
        d.put(new byte[]{9, 4, 0, 0, 3, 0x0b, 0, 0, 0});
        d.put(new byte[]{54, 0x21, 0x10, 1, 0, 7, 3}).position(36 + 28).putInt(254).position(36 + 40)
                .putInt(0x00010000).putInt(271).position(90);
        d.put(new byte[]{7, 5, (byte) 0x81, 2, 64, 0, 0, 7, 5, 2, 2, 64, 0, 0, 7, 5, (byte) 0x83, 3, 8, 0, 24});
        return d.array();
    }

    @Override
    public boolean isAttached() {
        return mAttached;
    }

    @Override
    public BlockingQueue<byte[]> bulkIn() {
        return mBulkIn;
    }

    @Override
    public BlockingQueue<byte[]> interrupts() {
        return mInterrupts;
    }

    @Override
    public synchronized void bulkOut(byte[] message) {
        final byte[] data = Arrays.copyOfRange(message, 10, message.length);
        byte type = (byte) 0x80, specific = 0;
        byte[] answer = new byte[0];
        boolean failed = !mPresent;
        switch (message[0]) {
            case 0x62: // IccPowerOn
                if (mPresent) {
                    mPowered = true;
                    mHostSequence = mCardSequence = false;
                    mCommand.reset();
                    answer = getAtr();
                }
                break;
            case 0x61: // SetParameters: T=1 parameters taken as sent
                type = (byte) 0x82;
                specific = message[7];
                failed |= !mPowered;
                answer = failed ? answer : data;
                break;
            case 0x6f: // XfrBlock
                failed |= !mPowered;
                answer = failed ? answer : card(data);
                break;
            default: // not supported
                type = (byte) 0x81;
                failed = true;
        }
        final int iccStatus = !mPresent ? 2 : mPowered ? 0 : 1;
        final ByteBuffer response = ByteBuffer.allocate(10 + answer.length).order(ByteOrder.LITTLE_ENDIAN);
        response.put(type).putInt(answer.length).put(message[5]).put(message[6])
                .put((byte) (failed ? 0x40 | iccStatus : iccStatus)).put((byte) (failed && !mPresent ? 0xfe : 0))
                .put(specific).put(answer);
        mBulkIn.add(response.array());
    }

    private byte[] card(byte[] tpdu) {
        final int pcb = tpdu[1] & 0xff;
        final byte[] info = Arrays.copyOfRange(tpdu, 3, tpdu.length - 1);
        byte lrc = 0;
        for (byte b : tpdu) {
            lrc ^= b;
        }
        if (lrc != 0 || (tpdu[2] & 0xff) != info.length) {
            return block(0x81 | (mHostSequence ? 0x10 : 0), new byte[0]);
        }
        if ((pcb & 0x80) == 0) {
            if (((pcb & 0x40) != 0) != mHostSequence || info.length > mIfsc) {
                return block(0x82 | (mHostSequence ? 0x10 : 0), new byte[0]);
            }
            mHostSequence = !mHostSequence;
            mCommand.write(info, 0, info.length);
            if ((pcb & 0x20) != 0) {
                return block(0x80 | (mHostSequence ? 0x10 : 0), new byte[0]);
            }
            mCommand.write(0x90);
            mCommand.write(0);
            mAnswer = mCommand.toByteArray();
            mCommand.reset();
            mSent = 0;
            return wtxOrAnswer();
        }
        if (pcb == 0xe3) { // S(WTX response)
            return wtxOrAnswer();
        }
        if ((pcb & 0xc0) == 0x80 && ((pcb & 0x10) != 0) == mCardSequence) {
            return nextBlock();
        }
        return block(0x82 | (mHostSequence ? 0x10 : 0), new byte[0]);
    }

    private byte[] wtxOrAnswer() {
        if (wtxRequests > 0) {
            --wtxRequests;
            return block(0xc3, new byte[]{1});
        }
        return nextBlock();
    }

    private byte[] nextBlock() {
        final int size = Math.min(32, mAnswer.length - mSent);
        final boolean more = mSent + size < mAnswer.length;
        final byte[] result = block((mCardSequence ? 0x40 : 0) | (more ? 0x20 : 0),
                Arrays.copyOfRange(mAnswer, mSent, mSent + size));
        mCardSequence = !mCardSequence;
        mSent += size;
        return result;
    }

    private static byte[] block(int pcb, byte[] info) {
        final byte[] result = new byte[info.length + 4];
        result[1] = (byte) pcb;
        result[2] = (byte) info.length;
        System.arraycopy(info, 0, result, 3, info.length);
        for (int i = 0; i < result.length - 1; ++i) {
            result[result.length - 1] ^= result[i];
        }
        return result;
    }
}
