/*
 * Tracks Wi-Fi P2P peers in one static list shared by the process, with one entry per device
 * address. Each entry has a numeric stage, an optional session and a timeout timer. forDevice is
 * the entry point: it returns the existing entry for an address with its device refreshed, or
 * creates and registers a new one. Stage changes and messages are sent through the service given
 * to setService, which must be set before they are used. scheduleTimeout puts a peer back to stage
 * 4 after 60 seconds unless it is cancelled first.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DevicePeer{
    static private List<DevicePeer> peers = new ArrayList();
    static private GuardianAngelService service = null;
    private String address;
    private Transfer session = null;
    private WifiP2pDevice device;
    private int stage;
    private Timer timer;
    InetAddress inetAddress;
    private boolean connected;

    public DevicePeer(Handler handler, WifiP2pDevice device){
        // A new peer starts at stage 4, the same stage a timeout restores.
        stage = 4;
        timer = null;
        inetAddress = null;
        this.device = device;
        address = device.deviceAddress;
        connected = false;
    }

    static public DevicePeer forDevice(Handler handler, WifiP2pDevice device){
        DevicePeer dp = findByAddress(device.deviceAddress);
        if(dp != null){
            dp.setDevice(device);
        }else{
            dp = new DevicePeer(handler, device);
            peers.add(dp);
        }
        return dp;
    }

    static public DevicePeer findByAddress(String address){
        DevicePeer dp = null;
        for(DevicePeer d : peers){
            if(d.getDevice() != null) {
                // The address must not be null. It is compared with each peer's current device
                // address, not with the stored address field.
                if (address.equals(d.getDevice().deviceAddress)) {
                    dp = d;
                    break;
                }
            }
        }
        return dp;
    }

    static public void cancelTimer(DevicePeer dp){
        if(dp.timer != null){
            dp.timer.cancel();
            dp.timer = null;
        }
    }

    public void setStage(int stage){
        this.stage = stage;
        service.sendCodeMessage(false, address, stage);
    }

    public void setDevice(WifiP2pDevice device){
        this.device = device;
    }

    static public int countPeers(){
        return peers.size();
    }

    public void setSession(Transfer session){
        this.session = session;
    }

    static public List<DevicePeer> getPeers(){
        return peers;
    }

    public void sendMessage(String text){
        service.sendNamedStringMessage(false, address, text);
    }

    static public void scheduleTimeout(final DevicePeer peer, final PeerListener listener){
        // The old timer is cancelled first, so each peer has at most one pending timeout; 60000L
        // is 60 seconds.
        cancelTimer(peer);
        peer.timer = new Timer();
        // The task keeps its own reference so that it cancels the Timer it ran on, even if
        // peer.timer has been replaced or cleared since.
        final Timer timer = peer.timer;
        peer.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // timed out: put the peer back to its initial stage
                peer.setStage(4);
                // Stops the Timer's thread after its single run.
                timer.cancel();
            }
        }, 60000L);
    }

    public interface PeerListener {
    }

    static public void setService(GuardianAngelService service){
        DevicePeer.service = service;
    }


    public int getStage(){
        return stage;
    }

    public String getAddress() {
        return address;
    }

    public WifiP2pDevice getDevice(){
        return device;
    }

    public Transfer getSession(){
        return session;
    }

    public boolean isConnected(){
        return connected;
    }

}
