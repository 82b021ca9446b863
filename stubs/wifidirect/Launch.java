package wifidirect;

import com.fenvenix.flydynamic.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of the start, run by `mvn -q test -Dtest=Launch -Dname=...`: prints the app's
 * log, gives the radio stand-in this phone's Wi-Fi Direct name, launches MainActivity and closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        String name = System.getProperty("name");
        if (name != null) ShadowWifiDirect.radio().rename(name);
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
    }
}
