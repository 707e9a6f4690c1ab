/*
 * Stand-in for the package installer's session commit (part of the device stand-in): a committed
 * session waits here until the device stand-in completes it as installed, answering the app's
 * status receiver with STATUS_SUCCESS as Android's installer does.
 */
package device;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstallerSession extends ShadowPackageInstaller.ShadowSession {
    /** Status receivers of the sessions committed and not yet completed. */
    static final List<IntentSender> COMMITTED = new ArrayList<>();

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        synchronized (COMMITTED) { COMMITTED.add(statusReceiver); }
    }
}
