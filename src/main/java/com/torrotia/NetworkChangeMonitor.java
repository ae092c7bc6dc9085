/*
 * Watches connectivity broadcasts and reports the active network to the platform service when its
 * address changes. The caller registers the receiver from getReceiver(), and each broadcast then
 * checks the current active network. For Wi-Fi it compares the integer address with mWifiIp; for
 * mobile it compares the first non-loopback IPv4 address from getIpAddr() with mMobileIp. On a
 * change it stores the new value and, only if the platform service instance exists, passes the
 * interface type and the operator codes from getMCCMNC(). Losing connectivity resets both stored
 * values, so the next connection counts as a change.
 */
package com.torrotia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.rim.bbm.BbmPlatformService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkChangeMonitor {
    /**
     * Last reported mobile address; "UNKNOWN" never equals a real address, so the first mobile
     * connection counts as a change.
     */
    private String mMobileIp = "UNKNOWN";

    /**
     * Last Wi-Fi address as an integer from WifiInfo; -1 marks "none", so any real address differs
     * from it.
     */
    private int mWifiIp = -1;

    private final BroadcastReceiver mNetMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connectivity changes are handled; other actions fall through and do nothing.
            if (intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
                Bundle bundle = intent.getExtras();

                // A broadcast without extras is ignored entirely, including the reset in the
                // disconnected branch.
                if (bundle != null) {
                    android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    android.net.NetworkInfo netInfo = cm.getActiveNetworkInfo();

                    // Asks for the current active network instead of reading the broadcast's
                    // extras, so the decision reflects the present state.
                    if ((netInfo != null) && (netInfo.isConnected() == true)) {

                        // Read once before the type check so that both branches report the same
                        // operator codes.
                        String netMCCMNC = getMCCMNC(context);

                        if (netInfo.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
                            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                            if (wifiManager != null) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                if (wifiInfo != null) {
                                    int ipInt = wifiInfo.getIpAddress();

                                    // Reports only when the address differs; the new value is
                                    // stored even when the platform instance is absent, so that
                                    // change is not reported later.
                                    if (ipInt != mWifiIp) {

                                        mWifiIp = ipInt;

                                        // With a null instance the change is only recorded and
                                        // nothing is passed on.
                                        if (BbmPlatformService.getInstance() != null) {

                                            // If this call is executing in the platform process, we're allowed to directly call set_network_interface().
                                            com.rim.bbm.BbmPlatformService.set_network_interface(
                                                    "0.0.0.0",
                                                    "802.11g/n",
                                                    netMCCMNC);
                                            
                                            Ln.d("Changed to Wifi network in platform.");
                                        } 
                                    }
                                }
                            }

                        } else if (netInfo.getType() == android.net.ConnectivityManager.TYPE_MOBILE) {
                            // Takes the first non-loopback IPv4 address on any interface. It is
                            // null if there is none or on SocketException, and then nothing is
                            // reported.
                            // Wi-Fi is no longer the active network, so its address no longer applies.
                            mWifiIp = -1;
                            String newMobileIp = getIpAddr();
                            if (newMobileIp != null && !newMobileIp.equals(mMobileIp)) {
                                mMobileIp = newMobileIp;
                                String subtype = "CELLULAR";
                                String subtypeName = netInfo.getSubtypeName();
                                // Uses the radio subtype name when one is given; an empty name
                                // falls back to CELLULAR.
                                if (!subtypeName.isEmpty()) {
                                    subtype = subtypeName;
                                }

                                if (BbmPlatformService.getInstance() != null) {
                                    
                                    // If this call is executing in the platform process, we're allowed to directly call set_network_interface().
                                    com.rim.bbm.BbmPlatformService.set_network_interface(
                                            "0.0.0.0",
                                            subtype,
                                            netMCCMNC);
                                    
                                    Ln.d("Changed to Mobile network %s in platform.", mMobileIp);
                                } 
                            }
                        }
                    } else {
                        // Reset the stored addresses since we no longer have connectivity
                        mMobileIp = "UNKNOWN";
                        mWifiIp = -1;
                    }
                }
            }
        }
    };

    /**
     * Scans interfaces in enumeration order and returns the first address that is not loopback and
     * parses as IPv4.
     */
    private String getIpAddr() {
        Enumeration<NetworkInterface> en;
        String ipAddr = null;
        try {
            en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress aInetAddress = enumIpAddr.nextElement();
                    if (!aInetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(aInetAddress.getHostAddress())) {

                        ipAddr = aInetAddress.getHostAddress().toString();
                        return ipAddr;
                    }
                }
            }
        } catch (SocketException e) {
            // On a SocketException the error is logged and null is returned, so the caller reports
            // nothing.
            Ln.e("MOBILE error ");
        }
        return ipAddr;
    }
    
    /**
     * Builds "MCC:MNC" pairs by splitting each operator code after its third character. The SIM
     * operator comes first, and only when the SIM is ready; the network operator is appended after
     * a comma. E.g. SIM "123456" and network "123789" give "123:456,123:789"; with no ready SIM
     * the result is ",123:789", and with neither code it is empty.
     */
    private String getMCCMNC(Context c) {
        String netOperatorInfo = "";
        
        TelephonyManager teleMgr = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);

        if (teleMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String simOpId = teleMgr.getSimOperator();
            if (simOpId != null && !simOpId.isEmpty()) {
                netOperatorInfo = simOpId.substring(0, 3).concat(":").concat(simOpId.substring(3)); 
            }   
        }
        
        String netOpId = teleMgr.getNetworkOperator();
        if (netOpId != null && !netOpId.isEmpty()) {
            netOperatorInfo = netOperatorInfo.concat(",");
            netOperatorInfo = netOperatorInfo.concat(netOpId.substring(0, 3)).concat(":").concat(netOpId.substring(3));
        }        
        
        Ln.d("Retrieved MCC and MNC: %s.", netOperatorInfo);
        
        return netOperatorInfo;
    }
    
    /**
     * Callers register this receiver themselves; the monitor never registers it.
     */
    public BroadcastReceiver getReceiver() {
        return mNetMonitor;
    }
}
