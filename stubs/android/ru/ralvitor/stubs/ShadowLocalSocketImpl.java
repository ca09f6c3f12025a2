/*
 * Unlike Android's LocalSocketImpl, whose create makes a kernel socket, a socket here has no
 * descriptor until bind, connect or accept registers a channel, so its streams and shutdownInput
 * throw IOException before that.
 */
package ru.ralvitor.stubs;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in (Robolectric has no local sockets): android.net.LocalSocketImpl over Java 17
 * UNIX-domain socket channels. A socket name becomes a socket file in a temp folder (the JDK has no
 * abstract names); a descriptor is a FileDescriptor object standing for its channel, which closes
 * with its last descriptor (dup() makes more).
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private static final Map<FileDescriptor, Channel> gChannels = new HashMap<>();
    private static Path gFolder;

    /** Kept by the streams, as Android's streams keep their socket from being finalized. */
    @RealObject
    private Object mRealObject;
    private FileDescriptor mFd;
    private Path mBoundPath;

    private static synchronized FileDescriptor register(Channel channel) {
        final FileDescriptor fd = new FileDescriptor();
        gChannels.put(fd, channel);
        return fd;
    }

    private static synchronized Channel channel(FileDescriptor fd) throws IOException {
        final Channel channel = gChannels.get(fd);
        if (channel == null) {
            throw new IOException("Bad file descriptor");
        }
        return channel;
    }

    /** A new descriptor of the same socket, or null when fd is not a socket's. */
    static synchronized FileDescriptor dup(FileDescriptor fd) {
        return gChannels.containsKey(fd) ? register(gChannels.get(fd)) : null;
    }

    /** Os.shutdown: a listening socket stops accepting; a connection shuts a direction down. */
    static void shutdown(FileDescriptor fd, int how) throws IOException {
        final Channel channel = channel(fd);
        if (channel instanceof ServerSocketChannel) {
            channel.close();
            return;
        }
        if (how != 1) { // not SHUT_WR
            ((SocketChannel) channel).shutdownInput();
        }
        if (how != 0) { // not SHUT_RD
            ((SocketChannel) channel).shutdownOutput();
        }
    }

    private static synchronized UnixDomainSocketAddress path(LocalSocketAddress address)
            throws IOException {
        if (gFolder == null) {
            gFolder = Files.createTempDirectory("ls");
        }
        // The address's namespace is not used, so even a filesystem name gets a file in the temp
        // folder, not its own path.
        return UnixDomainSocketAddress.of(
                gFolder.resolve(Integer.toHexString(address.getName().hashCode())));
    }

    @Implementation
    protected void __constructor__(FileDescriptor fd) {
        mFd = fd;
    }

    /**
     * sockType is ignored and nothing is made; every socket here is a stream channel, where
     * Android's create opens a socket of that type.
     */
    @Implementation
    public void create(int sockType) {
    }

    @Implementation
    public void bind(LocalSocketAddress endpoint) throws IOException {
        final ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(path(endpoint));
        mBoundPath = path(endpoint).getPath();
        mFd = register(server);
    }

    /**
     * The backlog is ignored: the JDK channel already listens once bind returns, where Android's
     * listen sets the queue length.
     */
    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object s) throws IOException {
        final SocketChannel accepted = ((ServerSocketChannel) channel(mFd)).accept();
        ((ShadowLocalSocketImpl) Shadow.extract(s)).mFd = register(accepted);
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        final SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        channel.connect(path(address));
        mFd = register(channel);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        final SocketChannel channel = (SocketChannel) channel(mFd);
        return new InputStream() {
            @Override
            public int read() throws IOException {
                final byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }

            @Override
            public void close() throws IOException {
                ShadowLocalSocketImpl.this.close();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        final SocketChannel channel = (SocketChannel) channel(mFd);
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                final ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }

            @Override
            public void close() throws IOException {
                ShadowLocalSocketImpl.this.close();
            }
        };
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        ((SocketChannel) channel(mFd)).shutdownInput();
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return mFd;
    }

    @Implementation
    public void close() throws IOException {
        final Channel channel;
        synchronized (ShadowLocalSocketImpl.class) {
            channel = gChannels.remove(mFd);
            if (channel == null || gChannels.containsValue(channel)) {
                return;
            }
        }
        channel.close();
        if (mBoundPath != null) {
            Files.deleteIfExists(mBoundPath);
        }
    }
}
