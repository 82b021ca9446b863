/*
 * Wraps Android Wi-Fi Direct so an activity can find nearby peers, connect to one, and learn about
 * peer lists, its own device name and a connection state through one listener. enterTeamMode gets
 * the P2P manager and a main-looper channel, then registers a receiver for three P2P broadcasts.
 * Each broadcast only starts a fresh asynchronous query, and the query callbacks update the shared
 * device list or the state. Connection changes go from network info to connection info before
 * landing on connected or failed. The search, connect and disconnect methods do nothing until
 * enterTeamMode has created the manager, and exitTeamMode undoes the registration and drops any
 * group.
 */
package com.fenvenix.flydynamic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TeamMode {
    /**
     * State codes passed to onConnectChange and returned by getCurrentState; only their
     * distinctness matters in this class.
     */
    public static final int state_disconnect = 1;
    public static final int state_connected  = 2;
    public static final int state_connecting  = 3;
    public static final int state_failed  = 4;
    private WifiP2pManager wifiP2pManager;
    private BroadcastReceiver broadcastReceiver;
    private Activity activity;
    private WifiP2pManager.Channel channel = null;
    private TeamModeListener teamModeListener;
    /**
     * Changed only through setCurrentState, so every change is also reported to the listener.
     */
    private int currentState = state_disconnect;
    /**
     * Public and filled in place by the peer callback; the listener receives this same list
     * object.
     */
    public List<WifiP2pDevice> wifiP2pDevices = new ArrayList<WifiP2pDevice>();

    public TeamMode(Activity activity) {
        this.activity = activity;
    }

    public void enterTeamMode(){
        wifiP2pDevices.clear();
        // Manager and channel are created once and kept across exit and re-entry; if the system
        // service is null, nothing is registered and every other method returns early.
        if(wifiP2pManager == null) {
            wifiP2pManager = (WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE);
            if(wifiP2pManager != null)
                channel = wifiP2pManager.initialize(activity, Looper.getMainLooper(), null);
        }
        // The null check on the receiver stops a second call from registering twice; exitTeamMode
        // sets it back to null so entering again registers anew.
        if(wifiP2pManager != null && broadcastReceiver == null){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            WifiP2pManager.PeerListListener wifiPeerListener = new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peers) {
                    // The shared list is cleared and refilled rather than replaced, so callers
                    // holding wifiP2pDevices see the new results in the same list object.
                    wifiP2pDevices.clear();
                    wifiP2pDevices.addAll(peers.getDeviceList());
                    Log.d("TeamMode","search result size= "+ wifiP2pDevices.size());
                    if(null != teamModeListener)
                        teamModeListener.onWifiP2pDevice(wifiP2pDevices);
                }
            };
            WifiP2pManager.ConnectionInfoListener connectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    // A connected network with no group owner address counts as a failure, so the
                    // pending connect is cancelled and the state becomes failed.
                    if(info.groupOwnerAddress != null){
                        Log.d("TeamMode", "connected:"+info.groupOwnerAddress.getHostAddress()
                                +" formed: "+info.groupFormed + " groupowner:"+info.isGroupOwner);
                        setCurrentState(state_connected);
                    }else {
                        wifiP2pManager.cancelConnect(channel,null);
                        setCurrentState(state_failed);
                    }
                }
            };
            WifiP2pManager.NetworkInfoListener networkInfoListener = new WifiP2pManager.NetworkInfoListener() {
                @Override
                public void onNetworkInfoAvailable(NetworkInfo networkInfo) {
                    NetworkInfo.State state = networkInfo.getState();
                    Log.d("TeamMode","WIFI_P2P_CONNECTION_CHANGED_ACTION: "+ state);
                    // Being connected does not set the state here; a second query on group info
                    // decides between connected and failed. States other than the three tested,
                    // such as SUSPENDED or UNKNOWN, map to failed.
                    if(networkInfo.isConnected()){
                        wifiP2pManager.requestConnectionInfo(channel, connectionInfoListener);
                    }else if(NetworkInfo.State.CONNECTING == state) {
                        setCurrentState(state_connecting);
                    }else if(NetworkInfo.State.DISCONNECTED == state) {
                        setCurrentState(state_disconnect);
                    }else {
                        setCurrentState(state_failed);
                    }
                }
            };
            WifiP2pManager.DeviceInfoListener deviceInfoListener = new WifiP2pManager.DeviceInfoListener() {
                @Override
                public void onDeviceInfoAvailable(WifiP2pDevice wifiP2pDevice) {
                    Log.d("TeamMode","WIFI_P2P_THIS_DEVICE_CHANGED_ACTION: "+ wifiP2pDevice.deviceName);
                    if(teamModeListener != null)
                        teamModeListener.onLocalDeviceName(wifiP2pDevice.deviceName);
                }
            };
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Intent extras are not read; each action just re-queries the manager, and the
                    // matching listener above handles the answer.
                    if(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)){
                        wifiP2pManager.requestNetworkInfo(channel,networkInfoListener);
                    }else if(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)){
                        wifiP2pManager.requestPeers(channel,wifiPeerListener);
                    }else if(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)){
                        wifiP2pManager.requestDeviceInfo(channel,deviceInfoListener);
                    }
                }
            };
            activity.registerReceiver(broadcastReceiver, intentFilter);
            // Queried right after registering so the listener gets the device name and current
            // state without waiting for a broadcast.
            wifiP2pManager.requestDeviceInfo(channel,deviceInfoListener);
            wifiP2pManager.requestNetworkInfo(channel, networkInfoListener);
        }
    }

    public void exitTeamMode(){
        // Returns at once if enterTeamMode never created a manager. Otherwise discovery stops and
        // the receiver is unregistered before the group is removed, so no later broadcast is
        // handled, and the state is then forced to disconnect.
        if(wifiP2pManager == null) return;
        stopSearch();
        if(broadcastReceiver != null){
            activity.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        disconnect();
        setCurrentState(state_disconnect);
    }

    private void setCurrentState(int state){
        // Logs as new<-old. The listener is told on every call, even when the value is unchanged:
        // two DISCONNECTED broadcasts in a row give two onConnectChange(1) calls.
        Log.d("TeamMode","Status: "+ state+"<-"+currentState);
        currentState  = state;
        if (teamModeListener != null) {
            teamModeListener.onConnectChange(state);
        }
    }

    public int getCurrentState(){
        return currentState;
    }

    /**
     * Does nothing until enterTeamMode has created the manager.
     */
    public void startSearch(){
        if(wifiP2pManager == null) return;
        // The result listener is null; found peers arrive only through the peers-changed broadcast
        // and the requestPeers callback.
        wifiP2pManager.discoverPeers(channel,null);
    }

    public void stopSearch(){
        if(wifiP2pManager != null) {
            wifiP2pManager.stopPeerDiscovery(channel, null);
        }
    }

    /**
     * Does nothing until enterTeamMode has created the manager. Success means the request was
     * accepted; the connected state comes later from the connection broadcast.
     */
    public void connect(WifiP2pConfig config){
        if(wifiP2pManager == null) return;
        wifiP2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("TeamMode","onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                // The failure reason code is ignored; any rejected request maps to state_failed.
                setCurrentState(state_failed);
            }
        });
    }

    public void disconnect(){
        if(wifiP2pManager == null) return;
        // The state is not changed here; while the receiver is registered, the new state comes
        // from the connection-changed broadcast.
        wifiP2pManager.removeGroup(channel,null);
    }


    /**
     * The list in onWifiP2pDevice is the live wifiP2pDevices list, which the next peer result
     * clears and refills.
     */
    public interface TeamModeListener {
        public void onWifiP2pDevice(List<WifiP2pDevice> devices);
        public void onLocalDeviceName(String deviceName);
        public void onConnectChange(int state);
    }

    /**
     * Passing null stops all callbacks, since each call site checks the listener for null.
     */
    public void setTeamModeListener(TeamModeListener listener){
        teamModeListener = listener;
    }
}
