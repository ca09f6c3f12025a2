package ru.ralvitor.rtcore.reader.state;

import java.util.Observable;

/**
 * An Observable that tells its observers on every notifyObservers call.
 */
public class StateNotifier extends Observable {
    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
}
