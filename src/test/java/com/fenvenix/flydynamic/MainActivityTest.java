/*
 * Robolectric tests that start MainActivity against the ShadowWifiDirect radio and check what
 * TeamMode reports by reading the lines MainActivity logs. Each test changes the radio's peers,
 * name or connection state, idles the main looper so broadcasts and callbacks run, and then
 * compares the drained log with the expected reports and with TeamMode's own state. Setup renames
 * the radio before launching, so the first name report is known, and it keeps the start-up reports
 * apart so later checks see only new lines.
 */
package com.fenvenix.flydynamic;

import static com.fenvenix.flydynamic.TeamMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.NetworkInfo.State;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvenix.flydynamic2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import wifidirect.ShadowWifiDirect;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String WING = "02:00:00:00:00:01";
    /**
     * The shadow behind the application's Wi-Fi Direct service; tests change peers, name and
     * connection state through it.
     */
    private final ShadowWifiDirect radio = ShadowWifiDirect.radio();
    private ActivityController<MainActivity> app;
    private TeamMode teamMode;
    private List<String> startReports;

    @Before
    public void start() {
        radio.rename("Pilot-1");
        app = Robolectric.buildActivity(MainActivity.class).setup();
        teamMode = app.get().teamMode;
        startReports = reports();
    }

    /** What MainActivity, the listener, has logged since the last call. */
    private static List<String> reports() {
        // Idling first runs the broadcasts and callbacks still queued on the main looper, so
        // reports caused by the previous step are included.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = ShadowLog.getLogsForTag("MainActivity").stream().map(l -> l.msg).collect(Collectors.toList());
        // Clearing drops the logs of every tag, so each call returns only what came after the
        // previous call.
        ShadowLog.clear();
        return lines;
    }

    private void assertState(int state) {
        // Exactly one state report is expected, and TeamMode's stored state must agree with it.
        assertEquals(List.of("state: " + state), reports());
        assertEquals(state, teamMode.getCurrentState());
    }

    private void connectToWing(State radioState) {
        radio.addPeer("Wing", WING);
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = WING;
        teamMode.connect(config);
        // The shadow's connect already moves to CONNECTING when the address is in range; this then
        // sets the state the test needs, and the reports() call below drains the logs this causes.
        radio.setState(radioState);
        reports();
    }

    @Test
    public void startShowsSplashAndReportsNameAndState() {
        assertTrue(((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
        // The name comes from the rename in start; 1 is the state value TeamMode reports on entry.
        assertEquals(List.of("local device name: Pilot-1", "state: 1"), startReports);
        ActivityController<MainActivity> noWifiDirect = Robolectric.buildActivity(MainActivity.class);
        ((ShadowContextImpl) Shadow.extract(noWifiDirect.get().getBaseContext())).removeSystemService(Context.WIFI_P2P_SERVICE);
        TeamMode bare = noWifiDirect.setup().get().teamMode;
        bare.startSearch();
        bare.connect(new WifiP2pConfig());
        assertEquals(List.of(), reports());
    }

    @Test
    public void searchReportsEveryDeviceInRangeInTheSameList() {
        List<WifiP2pDevice> devices = teamMode.wifiP2pDevices;
        radio.addPeer("Wing", WING);
        teamMode.startSearch();
        radio.addPeer("Lead", "02:00:00:00:00:02");
        List<String> reports = reports();
        // The same list instance is filled in place, so a reference taken before the search sees
        // both peers, one added before startSearch and one after.
        assertSame(devices, teamMode.wifiP2pDevices);
        assertEquals(Set.of("Wing", "Lead"), devices.stream().map(d -> d.deviceName).collect(Collectors.toSet()));
        assertEquals("devices: " + devices, reports.get(reports.size() - 1));
    }

    @Test
    public void stopSearchReportsNoLaterDevices() {
        teamMode.startSearch();
        teamMode.stopSearch();
        reports();
        // With the search stopped, adding a peer must give no device report.
        radio.addPeer("Wing", WING);
        assertEquals(List.of(), reports());
    }

    @Test
    public void connectGoesConnectingThenConnectedToTheGroupOwner() {
        connectToWing(State.CONNECTING);
        assertEquals(state_connecting, teamMode.getCurrentState());
        radio.setState(State.CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("TeamMode").stream().anyMatch(l -> l.msg.startsWith("connected:127.0.0.1")));
        assertState(state_connected);
    }

    @Test
    public void connectToAnAddressNotInRangeFails() {
        // An empty config has no address, so it matches no peer and the shadow reports failure.
        teamMode.connect(new WifiP2pConfig());
        assertState(state_failed);
    }

    @Test
    public void connectedWithoutAGroupFails() {
        // Without an earlier connect there is no invite, so the connection info holds no group and
        // TeamMode reports failure despite CONNECTED.
        radio.setState(State.CONNECTED);
        assertState(state_failed);
    }

    @Test
    public void disconnectWhileConnected() {
        connectToWing(State.CONNECTED);
        teamMode.disconnect();
        assertState(state_disconnect);
    }

    @Test
    public void followsEachRadioState() {
        radio.setState(State.CONNECTING);
        assertState(state_connecting);
        radio.setState(State.SUSPENDED);
        // SUSPENDED is reported as failed.
        assertState(state_failed);
        radio.setState(State.DISCONNECTED);
        assertState(state_disconnect);
    }

    @Test
    public void followsThePhonesName() {
        radio.rename("Pilot-2");
        assertEquals(List.of("local device name: Pilot-2"), reports());
    }

    @Test
    public void leavingStopsSearchRemovesGroupAndHearsNothing() {
        connectToWing(State.CONNECTED);
        teamMode.startSearch();
        reports();
        // Destroying exits team mode: the group is removed, so a disconnect is reported, and the
        // later rename is not heard.
        app.pause().stop().destroy();
        assertState(state_disconnect);
        radio.rename("Pilot-2");
        assertEquals(List.of(), reports());
        // Re-entering the same TeamMode reports name and state again, but a new peer brings no
        // device report, so the earlier search did not survive the exit.
        teamMode.enterTeamMode();
        radio.addPeer("Lead", "02:00:00:00:00:02");
        assertEquals(List.of("local device name: Pilot-2", "state: 1"), reports());
    }

    @Test
    public void enteringTwiceListensOnceAndLeavingWithoutEnteringDoesNothing() {
        // A second enter must not listen twice: the rename is reported only once.
        teamMode.enterTeamMode();
        radio.rename("Pilot-2");
        assertEquals(List.of("local device name: Pilot-2"), reports());
        // A TeamMode that was never entered must exit without reporting anything.
        TeamMode idle = new TeamMode(app.get());
        idle.setTeamModeListener(app.get());
        idle.exitTeamMode();
        assertEquals(List.of(), reports());
    }

    @Test
    public void attachedUsbDeviceOpensMainActivity() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.get().getPackageName());
        // The manifest must route USB attach intents to MainActivity, with the device filter as
        // meta-data.
        ActivityInfo info = app.get().getPackageManager().queryIntentActivities(attached, PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(MainActivity.class.getName(), info.name);
        assertEquals(R.xml.device_filter, info.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }
}
