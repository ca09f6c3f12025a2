package ru.ralvitor.rtcore.reader.state;

import java.util.Observable;

/**
 * An Observable that tells its observers on every notifyObservers call.
 */
public class StateNotifier extends Observable {
    private final Object mNotifyLock = new Object();

    @Override
    public void notifyObservers(Object arg) {
        // One at a time: Observable drops a notification whose setChanged overlaps another's.
        synchronized (mNotifyLock) {
            setChanged();
            super.notifyObservers(arg);
        }
    }
}
