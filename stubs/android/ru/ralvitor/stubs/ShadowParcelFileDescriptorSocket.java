package ru.ralvitor.stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Host stand-in: ParcelFileDescriptor.dup of a ShadowLocalSocketImpl descriptor gives a second
 * descriptor of the same socket (Robolectric copies bytes into a temp file).
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptorSocket extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
        final FileDescriptor socketFd = ShadowLocalSocketImpl.dup(fd);
        return socketFd != null ? new ParcelFileDescriptor(socketFd) : ShadowParcelFileDescriptor.dup(fd);
    }
}
