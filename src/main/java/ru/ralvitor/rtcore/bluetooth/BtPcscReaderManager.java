/*
 * Keeps the Bluetooth PC/SC readers in step with bonded-device events: a connected device gets a
 * new BtPcscReader, and a disconnect removes the readers built on it, while opening a reader goes
 * through Handle.getInstance.
 */
package ru.ralvitor.rtcore.bluetooth;

import ru.ralvitor.rtcore.bluetooth.device.BtBondedDevice;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.AllPcscReaderManager;
import ru.ralvitor.rtcore.reader.DefaultPcscReaderManager;
import ru.ralvitor.rtcore.reader.PcscReader;
import ru.ralvitor.shared.utility.Logger;

public class BtPcscReaderManager
        extends DefaultPcscReaderManager<BtPcscReader>
        implements BtBondedDevice.Listener {

    @Override
    public Handle open(
            AllPcscReaderManager allReadersManager,
            PcscReader pcscReader,
            Handle.ShareMode shareMode,
            int preferredProtocols
    ) throws PcscException {
        return Handle.getInstance(allReadersManager, pcscReader, 2,
                shareMode, preferredProtocols);
    }

    @Override
    public void onBondedDeviceConnected(BtBondedDevice bondedDevice) {
        try {
            // Failures while building or adding the reader are logged as warnings and not thrown,
            // so the callback returns normally.
            addReader(new BtPcscReader(bondedDevice));
        } catch (Exception exception) {
            Logger.w(getClass().getName(), exception,
                    () -> "Can not add BtPcscReader " + bondedDevice);
        }
    }

    @Override
    public void onBondedDeviceDisconnected(BtBondedDevice bondedDevice) {
        // Matching uses equals on the bonded device, so every reader whose device equals the
        // disconnected one is dropped.
        removeReaders(reader -> reader.getBondedDevice().equals(bondedDevice));
    }
}
