package ru.ralvitor.rtcore.bluetooth;

import ru.ralvitor.rtcore.bluetooth.device.BtBondedDevice;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.reader.AbstractPcscReader;

/**
 * A reader over a connected bonded device; its card is inserted at once and stays until the reader
 * is removed.
 */
class BtPcscReader extends AbstractPcscReader<BtPhysicalReader> {

    BtPcscReader(BtBondedDevice bondedDevice) throws PcscException {
        injectPhysicalReader(new BtPhysicalReader(bondedDevice));
        insertCard();
    }

    BtBondedDevice getBondedDevice() {
        return mPhysicalReader.mBondedDevice;
    }
}
