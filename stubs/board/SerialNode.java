// Part of the board stand-in's serial route: lets TTY take the descriptor of /dev/ttyMCU with detachFd,
// which Robolectric's own ParcelFileDescriptor cannot do on the JVM (FileDescriptor has no getOwnerId$).
package board;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/** Registered with shadows=board.SerialNode in robolectric.properties; after detachFd, close leaves the descriptor open. */
@Implements(ParcelFileDescriptor.class)
public class SerialNode extends ShadowParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor real;
    private boolean detached;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        detached = true;
        ReflectionHelpers.<CloseGuard>getField(real, "mGuard").close();
        return fd;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (!detached) super.close();
    }
}
