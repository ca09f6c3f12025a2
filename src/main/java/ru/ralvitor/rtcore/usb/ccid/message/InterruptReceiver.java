/*
 * Reads CCID interrupt-endpoint notifications from a USB reader. The constructor acquires the
 * reader's USB connection and binds a UsbRequest to the interrupt endpoint, and close must be
 * called to close the request and release that connection. Each receiveInterrupt call queues one
 * read of up to one max packet, blocks on the connection's requestWait, and turns the received
 * bytes into a Message. Failures are reported inside a ReceiveResult rather than thrown.
 */
package ru.ralvitor.rtcore.usb.ccid.message;

import static java.util.Objects.requireNonNull;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.Arrays;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.usb.UsbPcscReader;

public class InterruptReceiver implements AutoCloseable {

    private final UsbRequest mInterruptRequest;
    private final UsbPcscReader.UsbPhysicalReader mUsbPhysicalReader;
    private final UsbEndpoint mInterruptEndpoint;

    public InterruptReceiver(@NonNull final UsbPcscReader.UsbPhysicalReader usbPhysicalReader)
            throws PcscException {
        mInterruptRequest = new UsbRequest();
        mUsbPhysicalReader = requireNonNull(usbPhysicalReader);
        mInterruptEndpoint = requireNonNull(usbPhysicalReader.getInterruptEndpoint());

        mInterruptRequest.initialize(
                usbPhysicalReader.acquireUsbConnection(),
                mInterruptEndpoint);
    }

    @NonNull
    public ReceiveResult receiveInterrupt() {
        final ByteBuffer bb = ByteBuffer.allocate(mInterruptEndpoint.getMaxPacketSize());
        final boolean queueingOk;
        // From Android O the length-free queue(ByteBuffer) is used; earlier versions need the
        // explicit length, which here is the whole buffer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            queueingOk = mInterruptRequest.queue(bb);
        } else {
            queueingOk = mInterruptRequest.queue(bb, bb.limit());
        }
        if (!queueingOk) {
            return ReceiveResult.error(new RuntimeException("Queueing operation failed"));
        }
        // requestWait returns whichever request on the connection completed; anything other than
        // this receiver's own request is reported as an error, and bb is not read.
        if (!mInterruptRequest.equals(mUsbPhysicalReader.getUsbConnection().requestWait())) {
            return ReceiveResult.error(new RuntimeException("Can not get request result"));
        }
        try {
            // Only the bytes up to bb.position(), the amount the completed transfer left in the
            // buffer, are parsed. Parse errors such as a wrong size become an error result.
            return ReceiveResult.success(Message.parse(Arrays.copyOf(bb.array(), bb.position())));
        } catch (Exception e) {
            return ReceiveResult.error(e);
        }
    }

    @Override
    public void close() throws PcscException {
        mInterruptRequest.close();
        mUsbPhysicalReader.releaseUsbConnection();
    }

    /**
     * Result of {@link #receiveInterrupt} invocation.
     */
    public static class ReceiveResult {
        @Nullable
        private final Message mMessage;

        @Nullable
        private final RuntimeException mException;

        /**
         * Exactly one of message or exception is expected. A checked exception is wrapped in
         * RuntimeException so that getMessage can rethrow it without a throws clause.
         */
        private ReceiveResult(@Nullable final Message message, @Nullable final Exception e) {
            mMessage = message;
            mException = e != null ? new RuntimeException(e) : null;

            if (message == null && e == null) {
                throw new IllegalArgumentException("Both message end exception are null");
            }
        }

        public static ReceiveResult error(@NonNull final Exception e) {
            return new ReceiveResult(null, e);
        }

        public static ReceiveResult success(@NonNull final Message message) {
            return new ReceiveResult(message, null);
        }

        @NonNull
        public Message getMessage() {
            if (mException != null) {
                throw mException;
            }

            return requireNonNull(mMessage);
        }
    }

    public static class Message {

        public static final byte CURRENT_STATE_MASK = 0x01;
        public static final byte CHANGED_STATUS_MASK = 0x02;

        @NonNull
        private final CcidInterrupt mType;
        @NonNull
        private final byte[] mBytes;

        private Message(@NonNull final CcidInterrupt type, @NonNull final byte[] buffer) {
            mType = requireNonNull(type);
            mBytes = requireNonNull(buffer);
        }

        /**
         * The first byte selects the interrupt type, and the array length must equal that type's
         * message size, otherwise IllegalArgumentException is thrown; an empty array fails on the
         * index.
         */
        @NonNull
        public static Message parse(@NonNull final byte[] bytes) {
            final CcidInterrupt type = CcidInterrupt.fromValue(bytes[0]);
            if (type.getMessageSize() != bytes.length) {
                throw new IllegalArgumentException("Can not parse interrupt message: " + type);
            }
            return new Message(type, bytes);
        }

        @NonNull
        public CcidInterrupt getType() {
            return mType;
        }

        /**
         * Valid only for RDR_to_PC_NotifySlotChange, and reads bit 0 of byte 1. If byte 1 is 0x03
         * the slot is present and changed; if it is 0x02 the slot is empty and changed.
         */
        public boolean isSlot0Present() {
            if (CcidInterrupt.RDR_to_PC_NotifySlotChange != getType()) {
                throw new IllegalStateException("Wrong message type: " + getType());
            }
            return (mBytes[1] & CURRENT_STATE_MASK) != 0;
        }

        public boolean isSlot0StateChanged() {
            if (CcidInterrupt.RDR_to_PC_NotifySlotChange != getType()) {
                throw new IllegalStateException("Wrong message type: " + getType());
            }
            return (mBytes[1] & CHANGED_STATUS_MASK) != 0;
        }
    }
}
