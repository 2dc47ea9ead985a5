/*
 * Decides whether the device has a usable network and records what kind of connection was found.
 * hasNetwork walks a preference list of connection types, starting with the active network, and
 * takes the first connected one that passes the roaming rule. If none qualifies and none was
 * refused for roaming, it falls back to looking for a non-local IP address. Results are cached for
 * one second in static fields. wasHighSpeed and wasWifiOrWired only report what the last full
 * check found, so hasNetwork must run first.
 */
package com.obmetra.ptt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obmetra.common.NicUtils;

import java.net.InetAddress;

public class NetworkUtils {
	// for detecting if audio should happen via this connection
	static long g_lastNetworkCheck = 0;
	static boolean g_bWasHighSpeed = false, g_bWasWifiOrWired = false, g_lastHasNetwork = false;
	/**
	 * When true, hasNetwork skips every check and reports a network.
	 */
	public static boolean g_bDisableNetworkCheck = false;
	
	/**
	 * Local constants matching the platform's connection type ids for bluetooth and ethernet.
	 */
	static final int ConnectivityManager_TYPE_BLUETOOTH = 7;
	static final int ConnectivityManager_TYPE_ETHERNET = 9;
	/**
	 * Order sets priority: -1 means the active network, then the other types in order, and the
	 * first accepted connection wins.
	 */
	static final int CHECK_NET_TYPES[] = 
			new int[]{-1, ConnectivityManager.TYPE_WIFI,
			ConnectivityManager_TYPE_ETHERNET, ConnectivityManager.TYPE_WIMAX,
			ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN,
			ConnectivityManager_TYPE_BLUETOOTH, ConnectivityManager.TYPE_MOBILE_HIPRI, 
			ConnectivityManager.TYPE_MOBILE_MMS, ConnectivityManager.TYPE_MOBILE_SUPL};
	public static boolean wasHighSpeed(){ return g_bWasHighSpeed; }
	public static boolean wasWifiOrWired(){ return g_bWasWifiOrWired; }
	public static synchronized boolean hasNetwork(Context context, boolean bAllowRoaming){
		if(context != null && !g_bDisableNetworkCheck){
			boolean bHasNetwork = false, bRoamingRejected = false;
			long lNow = System.currentTimeMillis();
			// Within one second of the last full check, the cached answer is returned even if
			// bAllowRoaming differs. For example, a call at 0 ms that allows roaming decides the
			// answer for a call at 500 ms that forbids it.
			if((lNow - g_lastNetworkCheck) < 1000){
				// caching, return last value
				bHasNetwork = g_lastHasNetwork;
			}
			else{
				g_lastNetworkCheck = lNow;
				// reset "was" globals
				g_bWasHighSpeed = g_bWasWifiOrWired = false;

				ConnectivityManager mConnectivity = 
						(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if(mConnectivity != null){
					for(int i=0; i<CHECK_NET_TYPES.length; i++){
						int iType = CHECK_NET_TYPES[i];

						NetworkInfo nwInfo = null;
						if(iType >= 0){
							nwInfo = mConnectivity.getNetworkInfo(iType);
						}
						else{
							nwInfo = mConnectivity.getActiveNetworkInfo();
						}
						
						if(nwInfo != null){
							if(nwInfo.isConnected()){
								// The active network can be of any kind, so its real type replaces
								// the -1 before it is classified.
								iType = nwInfo.getType();
								if(iType == ConnectivityManager.TYPE_WIFI || 
										iType == ConnectivityManager_TYPE_ETHERNET ||
										iType == ConnectivityManager.TYPE_WIMAX){
									g_bWasHighSpeed = true;
									if(iType == ConnectivityManager.TYPE_WIFI ||
											iType == ConnectivityManager_TYPE_ETHERNET){
										g_bWasWifiOrWired = true;
									}
								}
								else{
									// Any mobile subtype other than these four older ones counts
									// as high speed, including unknown ones.
									int iSubType = nwInfo.getSubtype();
									
									if(iSubType != TelephonyManager.NETWORK_TYPE_GPRS &&
										iSubType != TelephonyManager.NETWORK_TYPE_EDGE &&
										iSubType != TelephonyManager.NETWORK_TYPE_IDEN && 
										iSubType != TelephonyManager.NETWORK_TYPE_1xRTT){
										g_bWasHighSpeed = true;
									}
									
									// A refused roaming connection clears the speed flag, sets
									// bRoamingRejected and moves on to the next type.
									if(!bAllowRoaming){
										if(nwInfo.isRoaming()){
											g_bWasHighSpeed = false;
											bRoamingRejected = true;
											continue;	// keep looking
										}

										// try telephony method as well
										TelephonyManager mTelephony = 
												(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
										// The telephony roaming state covers the whole device, so
										// while it is true every mobile connection in the list is
										// refused.
										if(mTelephony != null && mTelephony.isNetworkRoaming()){
											g_bWasHighSpeed = false;
											bRoamingRejected = true;
											continue;	// keep looking
										}
									}
								}
								
								// The flags keep the values set by this accepted connection.
								bHasNetwork = true;
								break;
							}
						}
					}
					
					// Skipped after a roaming refusal, because an IP address found on that roaming
					// link would otherwise be accepted.
					if(!bHasNetwork && !bRoamingRejected){
						// try OS method as well, as a last resort
						InetAddress addr = NicUtils.getFirstNonLocalIpAddress();
						if(addr != null){
							// reset this or could be in undefined state from attempts above
							g_bWasHighSpeed = true; 
							g_bWasWifiOrWired = true; 
							bHasNetwork = true;
						}
					}
				}
				else{
					// try OS method as well, rather than just returning false
					InetAddress addr = NicUtils.getFirstNonLocalIpAddress();
					if(addr != null){
						g_bWasHighSpeed = true; 
						g_bWasWifiOrWired = true; 
						bHasNetwork = true;
					}					
				}
				
				g_lastHasNetwork = bHasNetwork;
			}
			
			return bHasNetwork;
		}
		else{
			// Sets the cached answer to true as well, while the speed flags are left unchanged.
			return g_lastHasNetwork = true;	// no context or check disabled, assume network
		}
	}	
}
