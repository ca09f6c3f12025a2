/*
 * Holds the reader manager that method handlers reach through Api.getParameters. The constructor
 * rejects null, so getAllReadersManager never returns null.
 */
package ru.ralvitor.rtcore.network.api;

import androidx.annotation.NonNull;

import java.util.Objects;

import ru.ralvitor.rtcore.reader.AllPcscReaderManager;

public final class Parameters {
    public Parameters(@NonNull AllPcscReaderManager allPcscReaderManager) {
        mAllPcscReaderManager = Objects.requireNonNull(allPcscReaderManager);
    }

    public AllPcscReaderManager getAllReadersManager() {
        return mAllPcscReaderManager;
    }

    private final AllPcscReaderManager mAllPcscReaderManager;
}
