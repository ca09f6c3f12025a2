package ru.ralvitor.rtcore.reader.state;

import java.util.Observer;

import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.PcscReader;

/**
 * Passes one reader's state changes on to a monitor; it listens to the reader until the monitor
 * unsubscribes.
 */
public class PcscReaderNotifier extends StateNotifier implements PcscReader.StateListener {
    private final PcscReader mReader;

    public PcscReaderNotifier(PcscReader reader) {
        mReader = reader;
        reader.addStateListener(this);
    }

    @Override
    public void onReaderStateChanged(ReaderStateEvent event) {
        notifyObservers(event);
    }

    @Override
    public void onReaderReset(PcscReader reader, Handle sourceHandle) {
    }

    @Override
    public void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
        mReader.removeStateListener(this);
    }
}
