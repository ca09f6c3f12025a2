/*
 * Exposes a bonded Bluetooth device as a physical reader whose transmitters pass APDU bytes
 * straight to the device and return its reply.
 */
package ru.ralvitor.rtcore.bluetooth;

import java.nio.ByteBuffer;
import java.util.Objects;

import ru.ralvitor.rtcore.bluetooth.device.BtBondedDevice;
import ru.ralvitor.rtcore.exception.pcsc.InvalidHandleException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.reader.PhysicalReader;
import ru.ralvitor.rtcore.reader.card.Apdu;

class BtPhysicalReader implements PhysicalReader {

    final BtBondedDevice mBondedDevice;

    BtPhysicalReader(BtBondedDevice bondedDevice) {
        mBondedDevice = Objects.requireNonNull(bondedDevice);
    }

    @Override
    public Transmitter openTransmitter() throws PcscException {
        return new BtTransmitter();
    }

    private class BtTransmitter implements Transmitter {

        /**
         * Opening fails with InvalidHandleException if the device is already disconnected.
         */
        BtTransmitter() throws InvalidHandleException {
            requireConnected();
        }

        /**
         * The transmitter holds no resources of its own, so closing leaves the device untouched.
         */
        @Override
        public void close() {
        }

        @Override
        public ByteBuffer transmit(Apdu apdu) throws PcscException {
            // The connection is checked again on every transmit, since the device may drop after
            // the transmitter was opened.
            requireConnected();
            return mBondedDevice.transmit(apdu.asByteBuffer());
        }

        private void requireConnected() throws InvalidHandleException {
            if (!mBondedDevice.isConnected()) {
                throw new InvalidHandleException("Bluetooth device is not connected");
            }
        }
    }
}
