/*
 * Runs a local-socket server whose name carries the process id. A pooled thread accepts
 * connections and wraps each one in a NetworkClient, with this server registered as the client's
 * listener. Connect and disconnect callbacks arrive on client threads and are handed, one at a
 * time, to a dedicated notifier thread that calls this server's listeners; a last-client notice
 * fires only when removing a client empties the set. makeNewConnectedSocketFd returns descriptors
 * already connected to the server. close stops both threads, shuts the listening socket down and
 * shuts down each remaining client.
 */
package ru.ralvitor.rtcore.network;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;

import ru.ralvitor.rtcore.network.api.Parameters;
import ru.ralvitor.rtcore.utils.ContextCloseable;
import ru.ralvitor.shared.utility.FeaturesKt;
import ru.ralvitor.shared.utility.Logger;

public class NetworkServer implements NetworkClient.Listener, ContextCloseable {
    public interface Listener {
        void onClientConnected();
        void onLastClientDisconnected();
    }

    private static final String SOCKET_ADDRESS;

    static {
        FeaturesKt.isAndroidAtLeast(Build.VERSION_CODES.P);
        // The pid suffix gives each process its own socket name.
        SOCKET_ADDRESS = "ru.ralvitor.rtcore.socket." + android.os.Process.myPid();
    }

    private final LocalServerSocket mServer;
    /**
     * A concurrent set, because the accept thread adds clients while client threads remove them.
     */
    private final Set<NetworkClient> mNetworkClients = ConcurrentHashMap.newKeySet();
    /**
     * Runs two long-lived tasks, the notifier and the accept loop, each on its own pooled thread.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    private final Notificator mNotificator = new Notificator();
    private final Parameters mParameters;

    public NetworkServer(Parameters parameters) {
        mParameters = Objects.requireNonNull(parameters);
        try {
            // A bind failure is rethrown unchecked, so the constructor fails rather than leave a
            // server without a socket.
            mServer = new LocalServerSocket(SOCKET_ADDRESS);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        mExecutor.submit(mNotificator::sendNotifications);
        mExecutor.submit(this::acceptConnections);
    }

    public void addListener(Listener listener) {
        mListeners.add(Objects.requireNonNull(listener));
    }

    public ParcelFileDescriptor makeNewConnectedSocketFd() throws IOException {
        // Connects a temporary socket to the server and duplicates its descriptor.
        // try-with-resources then closes the temporary socket, while the duplicate stays connected
        // and passes to the caller.
        try (LocalSocket client = new LocalSocket()) {
            client.connect(mServer.getLocalSocketAddress());

            return ParcelFileDescriptor.dup(client.getFileDescriptor());
        }
    }

    @Override
    public void close(Context context) {
        try {
            mExecutor.shutdownNow();

            // Shutting the listening descriptor down makes a blocked accept return with an
            // IOException. The loop then sees the interrupt flag set by shutdownNow and ends.
            Os.shutdown(mServer.getFileDescriptor(), OsConstants.SHUT_RDWR);
            mServer.close();

            // Each client is shut down after the server socket, so no new clients are added while
            // the set is walked.
            for (NetworkClient client : mNetworkClients) {
                client.shutdown();
            }
        } catch (IOException | ErrnoException e) {
            Logger.w(getClass().getName(), () -> e.getMessage());
        }
    }

    private void acceptConnections() {
        Thread.currentThread().setName(
                getClass().getName() + " " + Thread.currentThread().getName()
        );

        while (!Thread.currentThread().isInterrupted()) {
            try {
                LocalSocket socket = mServer.accept();
                Logger.v(getClass().getName(),
                        () -> "new client accepted, socket: " + socket);

                // The listener is added and the client put in the set before start. This way the
                // connect callback from interact reaches the server, and even a fast disconnect
                // finds the client to remove.
                NetworkClient client = new NetworkClient(socket, mParameters);
                client.addListener(this);
                mNetworkClients.add(client);
                client.start();
            } catch (IOException e) {
                // An accept or setup failure is logged and the loop goes on. After close, the
                // interrupt flag ends it.
                Logger.i(getClass().getName(), () -> e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClientConnected(NetworkClient client) {
        // Shares the lock with onClientDisconnected, so connect and last-client notices are queued
        // in the order they are decided. putNotification blocks until the notifier takes the
        // notice, while this lock is still held.
        synchronized (mNetworkClients) {
            mNotificator.putNotification(
                    () -> {
                        Logger.v(getClass().getName(),
                                () -> "client connected, socket: " + client.getSocket().socket);

                        for (Listener listener : mListeners) {
                            listener.onClientConnected();
                        }
                    }
            );
        }
    }

    @Override
    public void onClientDisconnected(NetworkClient client) {
        Logger.v(getClass().getName(),
                () -> "client disconnected, socket: " + client.getSocket().socket);

        boolean wasLastClient = false;
        synchronized (mNetworkClients) {
            // remove returns false for a client already gone, so a repeated disconnect cannot fire
            // the notice twice. With clients A and B, A leaving leaves {B} and no notice; B
            // leaving empties the set and fires it.
            if (mNetworkClients.remove(client) && mNetworkClients.isEmpty()) {
                wasLastClient = true;
            }

            if (wasLastClient) {
                mNotificator.putNotification(
                        () -> {
                            Logger.v(getClass().getName(),
                                    () -> "it was last client, socket: " + client.getSocket().socket);

                            for (Listener listener : mListeners) {
                                listener.onLastClientDisconnected();
                            }
                        }
                );
            }
        }
    }

    private static class Notificator {
        @FunctionalInterface
        interface Notification {
            void send();
        }

        /**
         * SynchronousQueue holds nothing. Each put waits until the notifier thread takes the
         * notice, so notices run strictly one at a time, in hand-off order.
         */
        private final BlockingQueue<Notification> mNotifications = new SynchronousQueue<>();

        void sendNotifications() {
            Thread.currentThread().setName(
                    getClass().getName() + " " + Thread.currentThread().getName()
            );

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    mNotifications.take().send();
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag ends the loop on the next check.
                    Thread.currentThread().interrupt();
                }
            }
        }

        void putNotification(Notification notification) {
            try {
                mNotifications.put(notification);
            } catch (InterruptedException e) {
                // An interrupted put drops the notice and keeps the caller's interrupt flag set.
                Thread.currentThread().interrupt();
            }
        }
    }
}
