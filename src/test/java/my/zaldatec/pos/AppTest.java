package my.zaldatec.pos;

import static org.robolectric.Shadows.shadowOf;

import device.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opens the app under Robolectric before each test and ends its process after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Device device;

    @Before public void open() {
        // A setting of the host that outlives its tests: each test starts on a device that has not allowed installs yet.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        device = new Device();
    }

    @After public void end() { device.close(); }

    protected JSONObject call(String method, Object... args) throws Exception {
        return new JSONObject(device.call(method, args));
    }
}
