/*
 * Launcher activity that shows the splash layout, creates a TeamMode with itself as listener,
 * enters team mode when created and exits it when destroyed. Each listener callback logs one line
 * under the tag MainActivity.
 */
package com.fenvenix.flydynamic;

import android.app.Activity;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.util.Log;

import com.fenvenix.flydynamic2.R;

import java.util.List;

/**
 * The launcher activity: team mode is entered while it lives, and driven through teamMode.
 */
public class MainActivity extends Activity implements TeamMode.TeamModeListener {
    public TeamMode teamMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        teamMode = new TeamMode(this);
        // The listener is set before entering, so the name and state reported on entry reach the
        // log.
        teamMode.setTeamModeListener(this);
        teamMode.enterTeamMode();
    }

    @Override
    protected void onDestroy() {
        teamMode.exitTeamMode();
        super.onDestroy();
    }

    @Override
    public void onWifiP2pDevice(List<WifiP2pDevice> devices) {
        // Tests read these exact log lines to learn what TeamMode reported.
        Log.d("MainActivity","devices: "+ devices);
    }

    @Override
    public void onLocalDeviceName(String deviceName) {
        Log.d("MainActivity","local device name: "+ deviceName);
    }

    @Override
    public void onConnectChange(int state) {
        Log.d("MainActivity","state: "+ state);
    }
}
