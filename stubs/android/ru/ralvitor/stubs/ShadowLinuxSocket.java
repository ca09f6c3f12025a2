package ru.ralvitor.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Host stand-in: Os.shutdown (a no-op in Robolectric) on the local sockets of
 * ShadowLocalSocketImpl, so a blocked accept() ends.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class ShadowLinuxSocket extends ShadowLinux {
    @Implementation
    protected void shutdown(FileDescriptor fd, int how) throws ErrnoException {
        try {
            ShadowLocalSocketImpl.shutdown(fd, how);
        } catch (IOException e) {
            throw new ErrnoException("shutdown", OsConstants.EBADF);
        }
    }
}
