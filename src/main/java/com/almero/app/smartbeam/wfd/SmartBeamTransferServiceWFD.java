/*
 * Runs the Wi-Fi Direct side of a transfer. prepareTransfer gets the Wi-Fi and P2P managers, opens
 * a channel and registers a WifiP2pReceiver for five P2P actions. When Wi-Fi is off, it also stops
 * any hotspot and turns Wi-Fi on, noting both in preferences. After that, broadcasts drive the
 * flow: peer changes reach onPeersAvailable, which looks for remoteAddress and connects to it, and
 * connection changes reach onConnectionInfoAvailable, which hands the group owner to
 * transferController.listen and a client to setDestination. The shared preference Pref_State gates
 * these steps, with discoverPeers setting 12 and the first accepted connection-info callback
 * moving it to 13, while exit tears the link down and restores the Wi-Fi and hotspot state.
 */
package com.almero.app.smartbeam.wfd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.almero.app.smartbeam.LogUtil;
import com.almero.app.smartbeam.R;
import com.almero.app.smartbeam.SmartBeamTransferService;
import com.almero.app.smartbeam.SmartBeamUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Service for Wifi Direct transfer, which extends SmartBeamTransferService class.
 */
public class SmartBeamTransferServiceWFD extends SmartBeamTransferService 
implements WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener, WifiP2pManager.PeerListListener{	
	/**
	 * Stays null until the first onPeersAvailable call; the receiver tests it for null to tell
	 * whether any peer list has arrived yet.
	 */
	public Boolean peerListReceived;
    /**
     * Written by the receiver on each connection broadcast; a true value there makes a later drop
     * in state 1 restart discovery and stops a non-sender from posting message 21.
     */
    public boolean connected;

	private WifiManager wifiManager;
	/**
	 * Null until prepareTransfer runs; removeGroup checks for null, so an exit before preparation
	 * skips group removal.
	 */
	WifiP2pManager p2pManager = null;

	private BroadcastReceiver receiver;

	/**
	 * Stops discovery only while the receiver's last discovery broadcast reported it as started;
	 * the result is only logged by StopDiscoveryListener.
	 */
	private void stopPeerDiscovery(){
		LogUtil.logDebug("SmartBeamProgressActivity", "mDiscovering : " + discovering);	    	
		if(discovering == true){
			p2pManager.stopPeerDiscovery(p2pChannel, new StopDiscoveryListener(this));
		} 
	}

	/**
	 * hasExited makes teardown run once; any later call returns at once.
	 */
	@Override
	public void exit(String exitCode) {
		LogUtil.logError("SmartBeamTransferServiceWD", "ExitCode :  " + exitCode);
		if(hasExited)
			return;
		hasExited = true;

		// The timer is cancelled and the controller reset before the receiver is removed, so no
		// late broadcast can reach a half-torn-down service.
		setConnectionTimer(false);
		transferController.resetState();

		if (receiverRegistered) {
			unregisterReceiver(receiver);
			receiver = null;
			receiverRegistered = false; 
		}

		if (isSender) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Passing false removes the group without showing the already-connected toast.
		removeGroup(false);

		stopPeerDiscovery();

		if(SmartBeamUtil.getIntPref(getApplicationContext(), "Is_Separated") == 1){
			SmartBeamUtil.putIntPref(getApplicationContext(), "Is_Separated", 0);
		}

		// Wi-Fi is turned off only if prepareTransfer turned it on. A hotspot that prepareTransfer
		// switched off is switched back on.
		if(SmartBeamUtil.getIntPref(getApplicationContext(), "Pref_wifidirect_on") == 1){
			// Pref_wifidirect_on is set to 1 only by prepareTransfer, so a Wi-Fi that the user had
			// already turned on is left on.
			if(wifiManager != null)
				wifiManager.setWifiEnabled(false);
			if(SmartBeamUtil.getBooleanPref(getApplicationContext(), "pref_hotspot_on")){
				LogUtil.logDebug("SmartBeamFlow", "hotspot On!");
				if(wifiManager != null)
					wifiManager.startSoftAp(null);
				SmartBeamUtil.putBooleanPref(getApplicationContext(), "pref_hotspot_on", false);
			}
			SmartBeamUtil.putIntPref(getApplicationContext(), "Pref_wifidirect_on", 0);
		}


		// Stops only the start request recorded in startId.
		stopSelf(startId);
	}

	/**
	 * With check true, which the receiver passes, a short already_connected toast is shown first
	 * on a themed application context; the group is then removed whenever a manager exists.
	 */
	public void removeGroup(boolean check){
		LogUtil.logDebug("SmartBeamFlow", "removeGroup");	
		if(check){
			Toast.makeText(new ContextThemeWrapper(getApplicationContext(), 16974597), 
					getResources().getString(R.string.already_connected), Toast.LENGTH_SHORT).show();	    			
		}

		if(p2pManager != null)
			p2pManager.removeGroup(p2pChannel, new RemoveGroupListener(this));	    	    			
	}

	/**
	 * Opened in prepareTransfer on the main looper and passed to each manager call and to the
	 * receiver.
	 */
	WifiP2pManager.Channel p2pChannel;

	/**
	 * Refilled from scratch on each onPeersAvailable call that gets past its guards.
	 */
	public List peers = new ArrayList();
	// Set when the matched peer is already connected
	private Boolean interrupted = false;
	/**
	 * Set by DiscoverPeersListener.onSuccess; until then onPeersAvailable ignores every peer list.
	 */
	public boolean discoverySucceeded;
	/**
	 * Mirrors the last discovery broadcast and is read by stopPeerDiscovery.
	 */
	public boolean discovering;
	public boolean receiverRegistered;
	public String deviceName;


	@Override
	protected void prepareTransfer() {
		//Initialize all Wifi Direct related stuffs

		LogUtil.logDebug("SmartBeamFlow", "InitialSetup()");

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		p2pManager = (WifiP2pManager) getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
		// Using the main looper means the manager's listener callbacks run on the main thread.
		p2pChannel = p2pManager.initialize(getApplicationContext(), getMainLooper(), null);

		IntentFilter intentFilter = new IntentFilter();

		// The receiver gets the main handler and this service, so it can post messages and call
		// back into discoverPeers, removeGroup and the callback methods.
		receiver = new WifiP2pReceiver(mainHandler, wifiManager, p2pManager, p2pChannel, this);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION); 
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);

		registerReceiver(receiver, intentFilter);
		receiverRegistered = true;

		// Runs for any Wi-Fi state other than fully enabled, including while Wi-Fi is still
		// turning on.
		if(wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED){
			LogUtil.logDebug("SmartBeamFlow", "Turn On!");
			// Only an enabling or enabled hotspot is stopped. pref_hotspot_on records this so that
			// exit can restart it, and message 26 is posted to mainHandler.
			switch(wifiManager.getWifiApState()){
			case WifiManager.WIFI_AP_STATE_ENABLING:
			case WifiManager.WIFI_AP_STATE_ENABLED:
				LogUtil.logDebug("SmartBeamFlow", "HotSpot Turn Off");
				wifiManager.stopSoftAp();
				SmartBeamUtil.putBooleanPref(getApplicationContext(), "pref_hotspot_on", true);
				mainHandler.obtainMessage(26).sendToTarget();					
				break;
			default:
				break;
			}

			// Written before Wi-Fi is enabled; exit reads it to decide whether to turn Wi-Fi off
			// again.
			SmartBeamUtil.putIntPref(getApplicationContext(), "Pref_wifidirect_on", 1);

			wifiManager.setWifiEnabled(true);   
		}		
	}
	
	
 
	/**
	 * Acts only while Pref_State is 12 and sets it to 13 at once. For example, two callbacks in a
	 * row: the first sees 12, sets 13 and proceeds, and the second sees 13 and returns. Later
	 * callbacks are ignored until discoverPeers writes 12 again.
	 */
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {     
		LogUtil.logDebug("SmartBeamFlow", "onConnectionInfo getState :" + SmartBeamUtil.getIntPref(getApplicationContext(), "Pref_State"));
		LogUtil.logDebug("SmartBeamFlow", "GroupOwner :" + info.isGroupOwner);
		//Do not respond until Wfd link has actually been made
		if (SmartBeamUtil.getIntPref(getApplicationContext(), "Pref_State") != 12) {
			return;
		}
		//prevent from being wrong response by state change update
		SmartBeamUtil.putIntPref(getApplicationContext(), "Pref_State", 13);

		// The group owner waits for the peer, and a client targets the owner's address. If no
		// group is formed, nothing starts but Pref_State has already moved to 13.
		if (info.groupFormed && info.isGroupOwner) {
			LogUtil.logDebug("SmartBeamFlow", "Normal listen()");
			transferController.listen();
		} else if (info.groupFormed) {
			LogUtil.logDebug("SmartBeamFlow", "Normal connect()");
			String hostAddress = info.groupOwnerAddress.getHostAddress();
			
			transferController.setDestination(hostAddress);
		}
	}
 

	/**
	 * Binder returned to clients binding to this service
	 */
	private final IBinder binder = new WfdBinder(this);

	/**
	 * Every bind gets the same WfdBinder, which exposes this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.logDebug("SmartBeamFlow", "onBind()");
		return binder;
	}

	@Override
	public void onCreate() {
		LogUtil.logDebug("SmartBeamFlow", "onCreate()");
		super.onCreate();
		context = getApplicationContext();
		
		// onCreate runs before the other service callbacks, so exit and onConnectionInfoAvailable
		// can use transferController without checking for null.
		transferController = new TransferManager(mainHandler, this);
		connectionTimeout = 40000;
	}

	@Override
	public void onDestroy() {
		LogUtil.logDebug("SmartBeamFlow", "onDestroy() - Exit file transfer " + startId);
		super.onDestroy();
	}
 

	/**
	 * Only logs the group's client addresses, using a local list, so the peers field is left
	 * unchanged.
	 */
	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {    
		//Updated group info is provided   
		LogUtil.logDebug("SmartBeamFlow", "onGroupInfoAvailable");	

		LogUtil.logDebug("SmartBeamFlow", "" + group);	    	
		List peers = new ArrayList();

		if(group != null){ 
			peers.addAll(group.getClientList());
			LogUtil.logDebug("SmartBeamFlow", "Scanned Peers Size = " + peers.size());

			if (peers.size() == 0) {
				LogUtil.logDebug("SmartBeamFlow", "No devices found");
			} else {
				for(int i = 0; i < peers.size(); i++){
					LogUtil.logDebug("SmartBeamFlow", this.deviceName + " : " + ((WifiP2pDevice) peers.get(i)).deviceAddress);  
				}
			}
		}
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peerList) {  
		//Updated peer list is provided
		LogUtil.logDebug("SmartBeamFlow", "onPeersAvailable() mIsSender : " + isSender + "  mInterrupt : " + interrupted + " mSuccessDiscovery : " + discoverySucceeded);	    	
		// Set before the guard below, so the receiver sees that a peer list arrived even on the
		// sender side.
		peerListReceived = true;
		//No response is needed while sending, after interruption or before discovery has succeeded
		if(isSender || interrupted || !discoverySucceeded){
			return;
		}
		 
		peers.clear();
		peers.addAll(peerList.getDeviceList());
		LogUtil.logDebug("SmartBeamFlow", "Scanned Peers Size = " + peers.size());

		if (peers.size() == 0) {
			LogUtil.logDebug("SmartBeamFlow", "No devices found");
			return;
		}

		// Verify discovered devices. Check if the one is included in the peer list. 
		for(int i = 0; i < peers.size(); i++){
			LogUtil.logDebug("SmartBeamFlow", remoteAddress + " : " + ((WifiP2pDevice) peers.get(i)).deviceAddress);  
			// The first device whose address equals remoteAddress decides the outcome, and the
			// method returns after it whatever its status.
			if (((WifiP2pDevice) peers.get(i)).deviceAddress.equals(remoteAddress)) {
				LogUtil.logDebug("SmartBeamFlow", "peers.get(i).status : " + ((WifiP2pDevice) peers.get(i)).status);
				LogUtil.logDebug("SmartBeamFlow", "Discovered!");
				
				// AVAILABLE connects at once. FAILED restarts discovery, which resets Pref_State
				// to 12, and then connects. CONNECTED sets interrupted, so every later peer list
				// is ignored. Any other status does nothing this round.
				if(((WifiP2pDevice) peers.get(i)).status == WifiP2pDevice.AVAILABLE) {
					connectToPeer();
				} else if(((WifiP2pDevice) peers.get(i)).status == WifiP2pDevice.FAILED){
					discoverPeers();
					connectToPeer();
				} else if(((WifiP2pDevice) peers.get(i)).status == WifiP2pDevice.CONNECTED){
					interrupted = true;
				}
				return;
			}
		}
	}
	


	/**
	 * Builds a push-button WPS config for remoteAddress; the result is only logged by
	 * ConnectListener.
	 */
	private void connectToPeer() {
		WifiP2pConfig wp2pconfig = new WifiP2pConfig();  

		wp2pconfig.deviceAddress = remoteAddress;
		wp2pconfig.wps.setup = WpsInfo.PBC;
		p2pManager.connect(p2pChannel, wp2pconfig, new ConnectListener(this));	
	}
	
	/**
	 * Pref_State is set to 12 first, so that the connection info arriving after this discovery is
	 * accepted. The 50 ms sleep blocks the calling thread. If discovery fails,
	 * DiscoverPeersListener and CancelConnectListener lead back into this method.
	 */
	public void discoverPeers(){
		SmartBeamUtil.putIntPref(getApplicationContext(), "Pref_State", 12);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		p2pManager.discoverPeers(p2pChannel, new DiscoverPeersListener(this));		
	} 	
}
