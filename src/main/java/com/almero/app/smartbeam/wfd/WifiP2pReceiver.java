/*
 * Turns Wi-Fi P2P broadcasts into updates on SmartBeamTransferServiceWFD and messages to its main
 * handler. An enabled P2P state sets Pref_State to 1. A device-change broadcast in state 1 then
 * posts message 1 with arg 20 for a sender, or 21 for a receiver that is not connected. Peer
 * changes request the peer list, and discovery changes update service.discovering. Connection
 * changes either remove a stale group, request connection info, or on disconnect may restart
 * discovery and post -4.
 */
package com.almero.app.smartbeam.wfd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

import com.almero.app.smartbeam.LogUtil;
import com.almero.app.smartbeam.SmartBeamUtil;

/** 
 * Receiver for receiving Wifi P2P related events
 */
public class WifiP2pReceiver extends BroadcastReceiver {
    private SmartBeamTransferServiceWFD service;
	private Handler handler;
	private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel channel;
    /**
     * False until the first connection broadcast; together with a null peerListReceived it marks a
     * connection that predates any peer list.
     */
    private boolean connectionSeen;

	public WifiP2pReceiver(Handler mainHandler, WifiManager wifiManager, WifiP2pManager _p2pManager,
			WifiP2pManager.Channel _channel, SmartBeamTransferServiceWFD service) {
		super();
		handler = mainHandler;
		p2pManager = _p2pManager;
		channel = _channel;

		this.service = service;
	}
	 

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		LogUtil.logInfo("SmartBeamFlow", "Action : " + action);

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// Wifi Direct state is changed. - Check whether state on
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			// Only the enabled state writes Pref_State; a disabled state leaves it as it was.
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				SmartBeamUtil.putIntPref(service, "Pref_State", 1);
			}
			LogUtil.logDebug("SmartBeamFlow", "P2P state : " + state);
		}  else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {	            
            // The peer list is delivered to service.onPeersAvailable.
            if (p2pManager != null)
                p2pManager.requestPeers(channel, service);
		} 
		// Callbacks for the device state changes.
		else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			LogUtil.logDebug("SmartBeamFlow", "getState : " +SmartBeamUtil.getIntPref(context, "Pref_State"));
			// Once discoverPeers moves Pref_State to 12, device-change broadcasts stop posting
			// messages.
			if (SmartBeamUtil.getIntPref(context, "Pref_State") != 1) {
				return;
			}

			LogUtil.logDebug("SmartBeamFlow", "sendToTarget() : " +service.isSender());
			if(service.isSender()) {
				handler.obtainMessage(1, 
						20, -1).sendToTarget();				
			}  else if (!service.isSender()) {
				// A non-sender posts message 21 only while no P2P connection is up.
				if(!service.connected)
					handler.obtainMessage(1, 
						21, -1).sendToTarget();
			}
		}

		// Discovery state changed
		else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)){
			int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1); 
			// Only DISCOVERY_STARTED counts as discovering. A missing extra (-1) counts as stopped.
			service.discovering = discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED;
			LogUtil.logDebug("SmartBeamFlow", "mDiscovering : " +service.discovering);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
	        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
	        if (networkInfo.isConnected()) {
	            LogUtil.logDebug("SmartBeamFlow", "networkInfo.isConnected() : " +networkInfo.isConnected());
	            //first connection seen before any peer list: remove the existing group
	            if (!connectionSeen && service.peerListReceived == null) { 
	            	service.removeGroup(true);
	            } else
	            	p2pManager.requestConnectionInfo(channel, service);
	            service.connected = true;
	        } else {//for disconnected state
	        	LogUtil.logDebug("SmartBeamFlow", "non connected");
	        	int state = SmartBeamUtil.getIntPref(context, "Pref_State");
	        	// service.connected is read here, before it is cleared below. A drop after a
	        	// connection while in state 1 restarts discovery.
	        	if(state == 1){
	    			if (service.connected) {
	    				service.discoverPeers();
	    			} 
	        	}
				service.connected = false;
	    		// States 5 and 8 post -4; any other state only clears connected.
	    		switch(state) {
	    		case 5:
	    		case 8:
					handler.obtainMessage(-4).sendToTarget();
	    			break;
	    		default:
	    			break;
	    		}
	        }
	        // Set after the first connection broadcast of either kind, so removeGroup(true) can
	        // run only on the very first one.
	        connectionSeen = true;
		}
	}
}
