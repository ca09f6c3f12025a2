package ru.ralvitor.stubs.usb;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Device stand-in: a USB CCID token, a one-slot reader working at TPDU level with a T=1 card that
 * answers each APDU with the APDU and 90 00. The reader answers CCID commands from its state (card
 * present, powered; slot and sequence echoed); the card chains I-blocks at its IFSC and at the
 * default IFSD 32, checks LRCs and sequence numbers (an R-block tells an error), asks for
 * wtxRequests waiting time extensions, and the slot raises NotifySlotChange on insert and remove.
 */
public class CcidToken implements ShadowUsbTransferConnection.Device {
    private final String mName;
    private final int mIfsc;
    private final BlockingQueue<byte[]> mInterrupts = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream mCommand = new ByteArrayOutputStream();
    private volatile boolean mAttached, mPresent = true;
    private boolean mPowered, mHostSequence, mCardSequence;
    private byte[] mAnswer;
    private int mSent;
    public volatile int wtxRequests;

    public CcidToken(String name, int ifsc) {
        mName = name;
        mIfsc = ifsc;
    }

    /** 3B, T0, TD1 (T=1), TD2 (T=1), TA3 (IFSC), TB3, "TOKEN", TCK. */
    public byte[] getAtr() {
        final byte[] atr = {0x3b, (byte) 0x85, (byte) 0x81, 0x31, (byte) mIfsc, 0x45, 'T', 'O', 'K', 'E', 'N', 0};
        atr[11] = (byte) (lrc(atr) ^ 0x3b);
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
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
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

    /** A device descriptor, then the CCID class descriptor: dwFeatures TPDU level. */
    @Override
    public byte[] getRawDescriptors() {
        // Only the device descriptor, zero but for its length and type, and the CCID class
        // descriptor; the configuration, interface and endpoint descriptors that a real device
        // returns between them are left out.
        return ByteBuffer.allocate(18 + 54).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{18, 1})
                .put(18, new byte[]{54, 0x21, 0x10, 1, 0, 7, 3}).putInt(18 + 40, 0x10000).array();
    }

    @Override
    public boolean isAttached() {
        return mAttached;
    }

    @Override
    public BlockingQueue<byte[]> interrupts() {
        return mInterrupts;
    }

    @Override
    public synchronized byte[] bulkOut(byte[] message) {
        byte[] answer = new byte[0];
        boolean failed = !mPresent;
        if (message[0] == 0x62 && mPresent) { // IccPowerOn
            mPowered = true;
            mHostSequence = mCardSequence = false;
            mCommand.reset();
            answer = getAtr();
        } else if (message[0] == 0x61 || message[0] == 0x6f) { // SetParameters taken as sent; XfrBlock
            failed |= !mPowered;
            answer = failed ? answer : message[0] == 0x61
                    ? Arrays.copyOfRange(message, 10, message.length) : card(Arrays.copyOfRange(message, 10, message.length));
        } else {
            failed = true;
        }
        final int iccStatus = !mPresent ? 2 : mPowered ? 0 : 1;
        // Every reply but SetParameters's is a DataBlock (80h); a real CCID reader answers
        // IccPowerOff, GetSlotStatus and the like with SlotStatus (81h), which here get a failed
        // DataBlock instead.
        return ByteBuffer.allocate(10 + answer.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) (message[0] == 0x61 ? 0x82 : 0x80)).putInt(answer.length).put(message[5]).put(message[6])
                .put((byte) (failed ? 0x40 | iccStatus : iccStatus)).put((byte) (mPresent ? 0 : 0xfe))
                .put(message[0] == 0x61 ? message[7] : 0).put(answer).array();
    }

    private byte[] card(byte[] tpdu) {
        final int pcb = tpdu[1] & 0xff;
        final byte[] info = Arrays.copyOfRange(tpdu, 3, tpdu.length - 1);
        if (lrc(tpdu) != 0 || (tpdu[2] & 0xff) != info.length) {
            return rBlock(1);
        }
        if ((pcb & 0x80) == 0) {
            if (((pcb & 0x40) != 0) != mHostSequence || info.length > mIfsc) {
                return rBlock(2);
            }
            mHostSequence = !mHostSequence;
            mCommand.write(info, 0, info.length);
            if ((pcb & 0x20) != 0) {
                return rBlock(0);
            }
            mCommand.write(0x90);
            mCommand.write(0);
            mAnswer = mCommand.toByteArray();
            mCommand.reset();
            mSent = 0;
        } else if (pcb != 0xe3 && ((pcb & 0xc0) != 0x80 || ((pcb & 0x10) != 0) != mCardSequence)) {
            // An S(IFS request) or S(RESYNCH request) from the host also gets this R-block, where
            // a real T=1 card answers with the matching S response.
            return rBlock(2); // neither S(WTX response) nor R-block asking for the next block
        }
        if (wtxRequests > 0 && mSent == 0) {
            --wtxRequests;
            return block(0xc3, new byte[]{1});
        }
        final int size = Math.min(32, mAnswer.length - mSent);
        final boolean more = mSent + size < mAnswer.length;
        final byte[] result = block((mCardSequence ? 0x40 : 0) | (more ? 0x20 : 0),
                Arrays.copyOfRange(mAnswer, mSent, mSent + size));
        mCardSequence = !mCardSequence;
        mSent += size;
        return result;
    }

    private byte[] rBlock(int error) {
        return block(0x80 | (mHostSequence ? 0x10 : 0) | error, new byte[0]);
    }

    private static byte[] block(int pcb, byte[] info) {
        final byte[] result = new byte[info.length + 4];
        result[1] = (byte) pcb;
        result[2] = (byte) info.length;
        System.arraycopy(info, 0, result, 3, info.length);
        result[result.length - 1] = lrc(result);
        return result;
    }

    private static byte lrc(byte[] bytes) {
        byte lrc = 0;
        for (byte b : bytes) {
            lrc ^= b;
        }
        return lrc;
    }
}
