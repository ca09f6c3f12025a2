package ru.ralvitor.rtcore.nfc;

import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.nio.ByteBuffer;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.RemovedCardException;
import ru.ralvitor.rtcore.reader.AbstractPcscReader;
import ru.ralvitor.rtcore.reader.PhysicalReader;
import ru.ralvitor.rtcore.reader.card.Apdu;

/**
 * A reader over a connected IsoDep tag, being its own physical reader: APDUs go through
 * IsoDep.transceive.
 */
class NfcPcscReader extends AbstractPcscReader<NfcPcscReader>
        implements PhysicalReader, PhysicalReader.Transmitter {
    private final IsoDep mIsoDep;

    NfcPcscReader(IsoDep isoDep) throws PcscException {
        mIsoDep = isoDep;
        injectPhysicalReader(this);
        insertCard();
    }

    @Override
    public Transmitter openTransmitter() {
        return this;
    }

    @Override
    public void close() {
    }

    @Override
    public ByteBuffer transmit(Apdu apdu) throws PcscException {
        final ByteBuffer command = apdu.asByteBuffer();
        final byte[] bytes = new byte[command.remaining()];
        command.get(bytes);
        try {
            return ByteBuffer.wrap(mIsoDep.transceive(bytes));
        } catch (IOException e) {
            // TagLostException, or another failure that leaves the tag unreachable.
            throw new RemovedCardException("NFC tag was lost: " + e.getMessage());
        }
    }
}
