package ru.ralvitor.rtcore;

import android.content.Context;

import java.util.Objects;

import ru.ralvitor.rtcore.network.NetworkServer;
import ru.ralvitor.rtcore.utils.ContextCloseable;

/**
 * Holds the PC/SC server for the transport's lifetime and closes it.
 */
public class RtMaintenance implements ContextCloseable {
    private final NetworkServer mNetworkServer;

    public RtMaintenance(NetworkServer networkServer) {
        mNetworkServer = Objects.requireNonNull(networkServer);
    }

    @Override
    public void close(Context context) {
        mNetworkServer.close(context);
    }
}
