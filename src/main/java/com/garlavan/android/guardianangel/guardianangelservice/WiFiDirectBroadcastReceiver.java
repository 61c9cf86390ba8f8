/*
 * Listens for Wi-Fi Direct broadcasts and forwards what they report to a WifiDirectManager.
 * onReceive sorts each intent by action: state and discovery changes go straight to the manager as
 * booleans, while peer and connection changes trigger asynchronous requests with this object as
 * listener, whose results arrive in onPeersAvailable and onConnectionInfoAvailable and are passed
 * on. A this-device change stores the local device and its name, which then prefixes the log
 * lines.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * A BroadcastReceiver that notifies of important wifi p2p events.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver implements
        WifiP2pManager.PeerListListener,
        WifiP2pManager.ConnectionInfoListener

{

    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private WifiDirectManager wifiDirectManager;
    private WifiP2pDevice thisDevice = null;
    /**
     * Stays empty, so log lines have no name prefix, until the first this-device broadcast
     * arrives.
     */
    private String deviceName = "";

    /**
     * @param manager Wifi P2P Manager
     * @param channel Manager channel
     */
    public WiFiDirectBroadcastReceiver(WifiP2pManager manager,
                                       WifiP2pManager.Channel channel,
                                       WifiDirectManager wifiDirectManager)
    {
        super();
        this.manager = manager;
        this.channel = channel;
        this.wifiDirectManager = wifiDirectManager;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info)
    {
        Log.d("WiFiDirectBroadcastRece", deviceName + ": onConnectionInfoAvailable");
        // Called after requestConnectionInfo from the connection-changed branch; the info is
        // handed on unchanged.
        wifiDirectManager.onConnectionInfoAvailable(info);
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList in_dl)
    {
        Log.d("WiFiDirectBroadcastRece", deviceName + ": onPeersAvailable");
        // Called after requestPeers from the peers-changed branch.
        wifiDirectManager.onPeersAvailable(in_dl);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Check to see if Wi-Fi P2P is enabled and notify the manager
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // A missing extra yields -1, which is not the enabled state, so the manager is told
            // disabled.
            boolean enabled = (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
            wifiDirectManager.setServiceEnabled(enabled);

        }
        else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            // Notify the manager whether peer discovery has started
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
            // Only the started state counts; stopped or a missing extra (-1) reports false.
            boolean enabled = (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED);
            wifiDirectManager.setEnabled(enabled);
        }
        else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Request available peers from the wifi p2p manager. This is an
            // asynchronous call and the calling activity is notified with a
            // callback on PeerListListener.onPeersAvailable()
            if (manager != null) {
                // Skipped when no manager was supplied.
                manager.requestPeers(channel, this);
            }
        }
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

            // Without a manager no connection info can be requested, so the broadcast is ignored.
            if (manager == null) {
                return;
            }
            WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pGroup wifiP2pGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
            if (wifiP2pGroup != null && wifiP2pGroup.getOwner() != null) {
                wifiP2pGroup.getClientList();
            }
            // Connected with the other device, request connection info
            if (networkInfo.isConnected()) {
                // The answer comes back asynchronously through onConnectionInfoAvailable on this
                // receiver.
                manager.requestConnectionInfo(channel, this);
            }


        }
        else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            Log.d("WiFiDirectBroadcastRece", deviceName + ": WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
            // The device is stored before setConnectedDevice so the name copied from it labels
            // this and later log lines.
            thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            deviceName = new String(thisDevice.deviceName);
            Log.d("WiFiDirectBroadcastRece", deviceName + ": P2P updateThisDevice");
            wifiDirectManager.setConnectedDevice(thisDevice);
        }
    }
}
