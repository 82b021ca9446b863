/*
 * Shadow of WifiP2pManager that keeps peers, this device and a connection state in memory and
 * broadcasts plain intents when tests change them.
 */
package wifidirect;

import static android.net.wifi.p2p.WifiP2pManager.*;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.wifi.p2p.*;
import android.os.Binder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Stand-in for the phone's Wi-Fi Direct radio, as a shadow of WifiP2pManager: it answers from the
 * devices in range, this phone's device and the connection's state, and broadcasts their changes.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiDirect {
    @RealObject private WifiP2pManager realObject;
    private final ArrayList<WifiP2pDevice> peers = new ArrayList<>();
    private final WifiP2pDevice self = new WifiP2pDevice();
    private State state = State.DISCONNECTED;
    private String invited;
    private boolean searching;

    /** The running app's radio. */
    public static ShadowWifiDirect radio() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_P2P_SERVICE));
    }

    public void addPeer(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        peers.add(device);
        if (searching) send(WIFI_P2P_PEERS_CHANGED_ACTION);
    }

    public void rename(String name) {
        self.deviceName = name;
        send(WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    }

    public void setState(State state) {
        this.state = state;
        if (state == State.DISCONNECTED) invited = null;
        send(WIFI_P2P_CONNECTION_CHANGED_ACTION);
    }

    @Implementation
    protected Channel initialize(Context context, Looper looper, ChannelListener listener) {
        return ReflectionHelpers.callConstructor(Channel.class, from(Context.class, context),
                from(Looper.class, looper), from(ChannelListener.class, listener),
                from(Binder.class, new Binder()), from(WifiP2pManager.class, realObject));
    }

    @Implementation
    protected void discoverPeers(Channel channel, ActionListener listener) {
        searching = true;
        send(WIFI_P2P_PEERS_CHANGED_ACTION);
        done(listener, true);
    }

    @Implementation
    protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
        searching = false;
        done(listener, true);
    }

    @Implementation
    protected void requestPeers(Channel channel, PeerListListener listener) {
        listener.onPeersAvailable(new WifiP2pDeviceList(peers));
    }

    @Implementation
    protected void requestDeviceInfo(Channel channel, DeviceInfoListener listener) {
        listener.onDeviceInfoAvailable(self);
    }

    @Implementation
    protected void requestNetworkInfo(Channel channel, NetworkInfoListener listener) {
        listener.onNetworkInfoAvailable(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI_P2P, 0, true, state));
    }

    @Implementation
    protected void requestConnectionInfo(Channel channel, ConnectionInfoListener listener) {
        WifiP2pInfo info = new WifiP2pInfo();
        if (state == State.CONNECTED && invited != null) {
            info.groupFormed = true;
            // Gives the loopback address, where the real result holds the group owner's network
            // address.
            info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        }
        listener.onConnectionInfoAvailable(info);
    }

    @Implementation
    protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        boolean inRange = peers.stream().anyMatch(device -> device.deviceAddress.equals(config.deviceAddress));
        done(listener, inRange);
        if (inRange) {
            invited = config.deviceAddress;
            setState(State.CONNECTING);
        }
    }

    @Implementation
    protected void cancelConnect(Channel channel, ActionListener listener) {
        disconnectIf(state == State.CONNECTING, listener);
    }

    @Implementation
    protected void removeGroup(Channel channel, ActionListener listener) {
        disconnectIf(state == State.CONNECTED, listener);
    }

    private void disconnectIf(boolean allowed, ActionListener listener) {
        if (allowed) setState(State.DISCONNECTED);
        done(listener, allowed);
    }

    /**
     * Calls the listener at once on the calling thread, whereas the real WifiP2pManager delivers
     * results through the channel's looper.
     */
    private static void done(ActionListener listener, boolean success) {
        if (listener == null) return;
        if (success) listener.onSuccess();
        else listener.onFailure(ERROR);
    }

    /**
     * Sends the bare action with no extras, while the system's Wi-Fi Direct broadcasts carry
     * extras such as the device or network info.
     */
    private static void send(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
    }
}
