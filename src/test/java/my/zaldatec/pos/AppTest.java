package my.zaldatec.pos;

import device.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opens the app under Robolectric before each test and ends its process after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Device device;

    @Before public void open() { device = new Device(); }

    @After public void end() { device.close(); }

    protected JSONObject call(String method, Object... args) throws Exception {
        return new JSONObject(device.call(method, args));
    }
}
