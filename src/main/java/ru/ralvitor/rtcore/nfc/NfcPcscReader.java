package ru.ralvitor.rtcore.nfc;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.RemovedCardException;
import ru.ralvitor.rtcore.reader.DeviceReader;

/**
 * A reader over a connected IsoDep tag, being its own physical reader: APDUs go through
 * IsoDep.transceive.
 */
class NfcPcscReader extends DeviceReader {
    private final IsoDep mIsoDep;

    NfcPcscReader(IsoDep isoDep) throws PcscException {
        mIsoDep = isoDep;
        injectPhysicalReader(this);
        insertCard();
    }

    @Override
    protected byte[] transceive(byte[] command) throws PcscException {
        try {
            return mIsoDep.transceive(command);
        } catch (IOException e) {
            // TagLostException, or another failure that leaves the tag unreachable.
            throw new RemovedCardException("NFC tag was lost: " + e.getMessage());
        }
    }
}
