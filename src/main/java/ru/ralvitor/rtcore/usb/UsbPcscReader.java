/*
 * Drives one USB CCID reader through its bulk pipes as a PC/SC reader. UsbPhysicalReader finds the
 * CCID interface and its endpoints, opens the device through a shared connection store, and sends
 * every CCID message through exchange, which numbers it with a running sequence byte. powerOn
 * reads the ATR and picks T=0 or T=1. For a T=1 card on a TPDU-level reader it also sets the T=1
 * parameters and builds a TpduT1Exchange; transmit then sends APDUs either whole or as T=1 blocks.
 */
package ru.ralvitor.rtcore.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import ru.ralvitor.rtcore.exception.pcsc.InternalErrorException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.reader.AbstractPcscReader;
import ru.ralvitor.rtcore.reader.PhysicalReader;
import ru.ralvitor.rtcore.reader.atr.Atr;
import ru.ralvitor.rtcore.reader.card.Apdu;
import ru.ralvitor.rtcore.usb.ccid.message.CcidResponse;
import ru.ralvitor.rtcore.usb.ccid.message.Command;
import ru.ralvitor.rtcore.usb.ccid.tpdut1.TpduT1Exchange;
import ru.ralvitor.shared.utility.store.CounterStore;

/**
 * The reader of slot 0 of a USB CCID device (interface class 0x0B).
 */
public class UsbPcscReader extends AbstractPcscReader<UsbPcscReader.UsbPhysicalReader> {
    public UsbPcscReader(UsbManager usbManager, UsbDevice device) {
        injectPhysicalReader(new UsbPhysicalReader(usbManager, device));
    }

    public UsbPhysicalReader getPhysicalReader() {
        return mPhysicalReader;
    }

    /** SCARD_PROTOCOL_T1 (2) when the card's ATR offers T=1, else SCARD_PROTOCOL_T0 (1). */
    public int getProtocol() {
        return mPhysicalReader.mProtocol;
    }

    @Override
    public void insertCard() throws PcscException {
        // Public so CcidPcscReaderManager, in another package, can power the card up.
        super.insertCard();
    }

    /** CCID messages on the bulk pipes; a connection is held while the interrupt pipe is read. */
    public static class UsbPhysicalReader implements PhysicalReader, PhysicalReader.Transmitter {
        private static final int TIMEOUT = 5000;

        private final UsbDevice mDevice;
        private final CounterStore<UsbDeviceConnection> mConnection;
        private UsbInterface mInterface;
        private UsbEndpoint mBulkIn, mBulkOut, mInterrupt;
        /**
         * bSeq of the next CCID message, incremented on every send; as a byte it runs from 127 on
         * to -128, keeping the eight bits cycling.
         */
        private byte mSequence;
        private int mProtocol;
        // Set at power-up where the reader works at TPDU level and the card speaks T=1
        private TpduT1Exchange mT1;

        UsbPhysicalReader(UsbManager usbManager, UsbDevice device) {
            mDevice = device;
            // When several interfaces are CCID-class, the last one is kept.
            for (int i = 0; i < device.getInterfaceCount(); ++i) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                    mInterface = device.getInterface(i);
                }
            }
            // Any interrupt endpoint is the slot-change pipe; the other endpoints are told apart
            // by direction alone.
            for (int i = 0; i < mInterface.getEndpointCount(); ++i) {
                final UsbEndpoint endpoint = mInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    mInterrupt = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mBulkIn = endpoint;
                } else {
                    mBulkOut = endpoint;
                }
            }
            // The opener force-claims the CCID interface, detaching any kernel driver; the closer
            // releases it before closing the connection.
            mConnection = new CounterStore<>(() -> {
                final UsbDeviceConnection connection = usbManager.openDevice(device);
                connection.claimInterface(mInterface, true);
                return connection;
            }, connection -> {
                connection.releaseInterface(mInterface);
                connection.close();
            });
        }

        public UsbEndpoint getInterruptEndpoint() {
            return mInterrupt;
        }

        public synchronized UsbDeviceConnection acquireUsbConnection() {
            return mConnection.acquire();
        }

        public synchronized UsbDeviceConnection getUsbConnection() {
            return mConnection.get();
        }

        public synchronized void releaseUsbConnection() {
            mConnection.release();
        }

        /** Closes the open connection at once, which ends the wait for an interrupt. */
        public synchronized void closeConnection() {
            if (mConnection.hasValue()) {
                mConnection.get().close();
            }
        }

        @Override
        public String getReaderNamePrefix() {
            return mDevice.getProductName();
        }

        @Override
        public synchronized Atr powerOn() throws PcscException {
            // The ATR is the whole data of the power-on answer.
            final ByteBuffer data = exchange(Command.powerOnCommand(mSequence++, (byte) 0));
            final byte[] atr = new byte[data.remaining()];
            data.get(atr);
            // TAi, TBi, TCi, TDi at 4 * (i - 1) + 0..3, -1 where absent
            final int[] bytes = new int[36];
            Arrays.fill(bytes, -1);
            // T=0 (1) unless some TDi names T=1.
            mProtocol = 1;
            // For each group, y's high nibble flags which of TAi..TDi follow, read in that order
            // from p. The next y is TDi, or 0 when it is absent, which ends the loop; i < 32 stops
            // it after eight groups. For example, T0 = 0x8F flags only TD1; TD1 = 0x80 fills
            // bytes[3] and flags TD2; TD2 = 0x01 fills bytes[7], whose low nibble 1 sets mProtocol
            // to 2, and whose high nibble 0 ends the loop.
            for (int i = 0, y = atr[1], p = 2; (y & 0xf0) != 0 && i < 32; y = Math.max(bytes[i + 3], 0), i += 4) {
                for (int j = 0; j < 4; ++j) {
                    if ((y & (0x10 << j)) != 0) {
                        bytes[i + j] = atr[p++] & 0xff;
                    }
                }
                mProtocol = (bytes[i + 3] & 0xf) == 1 ? 2 : mProtocol;
            }
            // Cleared first, so a card powered up again without T=1, or on a reader not at TPDU
            // level, goes back to whole-APDU transfers.
            mT1 = null;
            if (mProtocol == 2 && isTpduLevel()) {
                // After a TDi (i >= 2) for T=1: TA the card's IFSC, TB the waiting integers
                int i = 7;
                // Stops at the first TDi from TD2 on whose protocol is T=1. With none, the search
                // ends at i = 31, and the 36 entries keep bytes[i + 2] in range.
                while ((bytes[i] & 0xf) != 1 && i < 28) {
                    i += 4;
                }
                // bytes[i + 1] is the TA after that TDi; 0x20 is taken when it is absent.
                final int ifsc = bytes[i + 1] < 0 ? 0x20 : bytes[i + 1];
                // T=1 parameters: Fi/Di, LRC and convention, guard time, waiting integers, clock
                // stop, IFSC, NAD
                final byte[] parameters = {(byte) (bytes[0] < 0 ? 0x11 : bytes[0]),
                        (byte) (atr[0] == 0x3f ? 0x12 : 0x10), (byte) Math.max(bytes[2], 0),
                        (byte) (bytes[i + 2] < 0 ? 0x4d : bytes[i + 2]), 0, (byte) ifsc, 0};
                // ATR bytes that are absent fall back: Fi/Di to 0x11, guard time to 0, waiting
                // integers to 0x4D. The second byte is 0x12 for an ATR starting 0x3F, else 0x10.
                exchange(Command.setParametersCommand(mSequence++, (byte) 1, ByteBuffer.wrap(parameters)));
                mT1 = new TpduT1Exchange(ifsc);
            }
            return new Atr(atr);
        }

        @Override
        public Transmitter openTransmitter() {
            return this;
        }

        @Override
        public void close() {
        }

        @Override
        public synchronized ByteBuffer transmit(Apdu apdu) throws PcscException {
            if (mT1 == null) {
                // Without a T=1 exchange, the whole APDU goes in one XfrBlock.
                return exchange(Command.xfrBlockCommand(mSequence++, apdu.asByteBuffer()));
            }
            final ByteBuffer buffer = apdu.asByteBuffer();
            final byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            // Each block TpduT1Exchange produces goes in its own XfrBlock with its waiting
            // multiplier. The lambda runs inside this synchronized call, so its mSequence++
            // happens under this object's lock.
            return ByteBuffer.wrap(mT1.transmit(bytes, (block, multiplier) ->
                    exchange(Command.xfrBlockCommand(mSequence++, multiplier, block))));
        }

        /** The CCID class descriptor's dwFeatures tells TPDU level exchanges. */
        private boolean isTpduLevel() {
            final ByteBuffer descriptors =
                    ByteBuffer.wrap(getUsbConnection().getRawDescriptors()).order(ByteOrder.LITTLE_ENDIAN);
            // Walks the descriptors by each one's bLength. Type 0x21 with at least 44 bytes is the
            // CCID class descriptor; its dwFeatures lies at offset 40, and bits 16..18 equal to
            // 0x10000 mean TPDU level.
            for (int i = 0; i < descriptors.limit(); i += descriptors.get(i) & 0xff) {
                if (descriptors.get(i + 1) == 0x21 && (descriptors.get(i) & 0xff) >= 44) {
                    return (descriptors.getInt(i + 40) & 0x70000) == 0x10000;
                }
            }
            return false;
        }

        /** Sends command and returns the data of the reader's answer. */
        private ByteBuffer exchange(Command command) throws PcscException {
            final UsbDeviceConnection connection = acquireUsbConnection();
            try {
                final byte[] out = command.getBytes();
                if (connection.bulkTransfer(mBulkOut, out, out.length, TIMEOUT) != out.length) {
                    throw new InternalErrorException("USB write failed");
                }
                // Room for the 10-byte header plus 65536 data bytes.
                final byte[] in = new byte[65546];
                ByteBuffer data;
                // A null answer is a time extension, so the pipe is read again into the same
                // buffer. A failed read returns -1, which parse rejects as too short.
                do {
                    data = CcidResponse.parse(command, in, connection.bulkTransfer(mBulkIn, in, in.length, TIMEOUT));
                } while (data == null);
                return data;
            } finally {
                releaseUsbConnection();
            }
        }
    }
}
