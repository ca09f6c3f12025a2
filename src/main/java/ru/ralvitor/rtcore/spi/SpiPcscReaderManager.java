/*
 * Lists one reader for the SPI card while the card is reported. onCardInserted wraps the SPI
 * service in a SpiPcscReader, whose constructor already inserts the card, and adds it;
 * onCardRemoved drops every reader this manager holds, whatever it is.
 */
package ru.ralvitor.rtcore.spi;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.AllPcscReaderManager;
import ru.ralvitor.rtcore.reader.DefaultPcscReaderManager;
import ru.ralvitor.rtcore.reader.PcscReader;
import ru.ralvitor.shared.utility.Logger;
import ru.ralvitor.spi.SpiManager;

/**
 * A reader is there while the SPI service reports a card.
 */
public class SpiPcscReaderManager extends DefaultPcscReaderManager<SpiPcscReader> {

    @Override
    public Handle open(AllPcscReaderManager allReadersManager, PcscReader pcscReader,
                       Handle.ShareMode shareMode, int preferredProtocols) throws PcscException {
        // Protocol 2 is fixed here, the value UsbPcscReader.getProtocol reports for T=1; nothing
        // is read from the card to choose it.
        return Handle.getInstance(allReadersManager, pcscReader, 2, shareMode, preferredProtocols);
    }

    public void onCardInserted(SpiManager spiManager) {
        try {
            addReader(new SpiPcscReader(spiManager));
        } catch (Exception exception) {
            // A card that cannot be inserted leaves no reader listed; the failure is only logged.
            Logger.w(getClass().getName(), exception, () -> "Can not add SpiPcscReader");
        }
    }

    public void onCardRemoved() {
        removeReaders(reader -> true);
    }
}
