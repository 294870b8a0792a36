/*
 * Reads and changes the device's Wi-Fi state through WifiManager and ConnectivityManager: the
 * active network type, the connected SSID, BSSID, IPv4 address and netmask, and saved Wi-Fi
 * configurations. A private lookup finds a saved configuration by SSID or BSSID. Three public
 * methods build on that lookup: one tests for an open network, one adds or updates WPA2
 * credentials, and one forces a reconnect by disconnecting and scheduling enable and reconnect
 * calls on a caller's Handler. Most methods check a null Context up front and then return a
 * neutral result such as NOT_CONNECTED, null, false or 0.
 */
package com.ralnerix.smarthome.heater.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.ralnerix.smart.heater.utils.ListUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.BitSet;
import java.util.List;

public final class NetworkUtils {
    /**
     * A utility classes always need a "private" constructor
     */
    private NetworkUtils() {
    }

    public enum NetworkMode {
        NOT_CONNECTED,
        WIFI,
        MOBILE
    }

    /**
     * Maps the active network's legacy type to a mode. No context, no manager, no active network,
     * or any other type such as Ethernet all give NOT_CONNECTED.
     */
    public static NetworkMode getNetworkMode(final @Nullable Context context) {
        NetworkMode networkMode = NetworkMode.NOT_CONNECTED;

        final ConnectivityManager connectivityManager = context != null ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        if(connectivityManager != null) {
            final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if(activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkMode = NetworkMode.WIFI;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkMode = NetworkMode.MOBILE;
                }
            }
        }

        return networkMode;
    }

    /**
     * Finds a saved configuration for the network; saved SSIDs are kept in double quotes, so the
     * name is wrapped before comparing. Entries without a fixed BSSID (null or "any") match by
     * SSID, and the last such match wins, with a warning if several share the name. An entry whose
     * BSSID equals the wanted one wins at once and ends the search, whatever its SSID. Returns
     * null when there is no manager or no saved network.
     */
    @SuppressLint("MissingPermission")
    private static WifiConfiguration getWifiConfiguration(
            final @NonNull String ssid,
            final @NonNull String bssid,
            final @Nullable Context context,
            final @Nullable String logTag) {
        final WifiManager manager = context != null ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;

        if(manager == null) {
            return null;
        }

        List<WifiConfiguration> configuredNetworks = manager.getConfiguredNetworks();
        if(ListUtils.isEmpty(configuredNetworks)) {
            return null;
        }

        WifiConfiguration result = null;

        final String wantedAP = '"' + ssid + '"';
        for (WifiConfiguration next : configuredNetworks) {
            if((next.BSSID == null) || (next.BSSID.equals("any"))) {
                // make sure the wifi is not requested by bssid
                // for now, we favor the ssid
                if (wantedAP.equals(next.SSID)) {
                    if((result != null) && (logTag != null)) {
                        Log.w(logTag, "Unreliable network identification, multiple with same SSID!");
                    }
                    result = next;
                }
            } else if(bssid.equals(next.BSSID)) {
                result = next;
                break;
            }
        }

        return result;
    }

    /**
     * True only when a saved configuration for this SSID and BSSID lists KeyMgmt.NONE among its
     * allowed key management schemes. A null BSSID skips the lookup and gives false.
     */
    @SuppressLint("MissingPermission")
    public static boolean getNetworkAllowsNullPassword(final @NonNull String ssid, final @Nullable String bssid, final @Nullable Context context, final @Nullable String logTag) {
        WifiConfiguration matchingConfig = (bssid == null) ? null : getWifiConfiguration(ssid, bssid, context, logTag);
        
        if(matchingConfig != null) {
            final BitSet keyManagement = matchingConfig.allowedKeyManagement;
            if ((keyManagement != null) && keyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Disconnects from the current Wi-Fi. After wiFiDisconnectTimeMS it enables the matched saved
     * network while disabling the others, and after a further extraWaitTimeAfterNetworkChangeMS it
     * asks to reconnect; with 2000 and 1000 those calls run at 2 s and 3 s. The return value
     * reflects only the immediate disconnect, because the delayed steps run later on the Handler's
     * thread and only log their failures. Without a BSSID or a matching saved configuration,
     * nothing happens and false is returned.
     */
    @SuppressLint("MissingPermission")
    public static boolean doWifiForceConnectToConfiguredHotspot(
            final @NonNull String ssid,
            final @Nullable String bssid,
            final @Nullable Context context,
            final @NonNull Handler delayHandler,
            final long wiFiDisconnectTimeMS,
            final long extraWaitTimeAfterNetworkChangeMS,
            final @NonNull String logTag) {

        final WifiManager manager = context != null ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;
        boolean retval = false;

        if((manager != null) && (bssid != null)) {

            final WifiConfiguration matchingWifiConfiguration = getWifiConfiguration(ssid, bssid, context, logTag);
            final int foundNetworkID = (matchingWifiConfiguration != null) ? matchingWifiConfiguration.networkId : WifiConfiguration.INVALID_NETWORK_ID;

            // This skips when no configured network matched.
            if ( foundNetworkID != WifiConfiguration.INVALID_NETWORK_ID) {

                retval = manager.disconnect();

                if(!retval) {

                    Log.e(logTag, "WiFi disconnect failed!");

                } else {

                    delayHandler.postDelayed(
                            () ->
                            {
                                if (!manager.enableNetwork(foundNetworkID, true)) {
                                    Log.e(logTag, "WiFi enable network failed!");
                                }
                            },
                            wiFiDisconnectTimeMS);

                    delayHandler.postDelayed(
                            () ->
                            {
                                if (!manager.reconnect()) {
                                    Log.e(logTag, "WiFi reconnect failed!");
                                }

                            },
                            wiFiDisconnectTimeMS + extraWaitTimeAfterNetworkChangeMS);
                }
            }
        }

        return retval;
    }

    /**
     * Saves WPA2-PSK credentials for the network. The SSID and the password are both wrapped in
     * double quotes, the BSSID is pinned, RSN is the only protocol, and both CCMP and TKIP ciphers
     * are allowed. If a saved configuration already matches, its networkId is copied so
     * updateNetwork overwrites it; otherwise addNetwork creates a new entry. Either call reports
     * failure as -1, which becomes false, and a null BSSID or a missing manager also gives false.
     */
    @SuppressLint("MissingPermission")
    public static boolean setWifiNetworkParams(final @NonNull String SSID, final @Nullable String BSSID, final @NonNull String password, final @Nullable Context context, final @NonNull String logTag) {

        final WifiManager manager = context != null ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE)  : null;

        boolean retval = false;

        if((manager != null) && (BSSID != null)) {

            final WifiConfiguration config = new WifiConfiguration();
            final WifiConfiguration storedNetworkIsForBSSID = getWifiConfiguration(SSID, BSSID, context, logTag);

            config.SSID = "\"" + SSID + "\"";
            config.preSharedKey = "\"" + password + "\"";

            config.BSSID = BSSID;
            config.hiddenSSID = false;
            config.priority = 40;
            config.allowedKeyManagement.clear();
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedProtocols.clear();
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedAuthAlgorithms.clear();
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedPairwiseCiphers.clear();
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.clear();
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

            if (storedNetworkIsForBSSID == null) {

                final int newNetworkID = manager.addNetwork(config);

                retval = ( newNetworkID != -1 );

            } else {
                config.networkId = storedNetworkIsForBSSID.networkId;

                retval = (manager.updateNetwork(config) != -1 ? true : false);
            }

        }
        return retval;
    }

    /**
     * Scans every network, not just the active one, and returns the extra info of the first
     * connected Wi-Fi network, or "" when none is connected.
     */
    @SuppressLint("MissingPermission")
    @RequiresApi(21)
    private static String getConnectedWiFiSsid21(final @NonNull ConnectivityManager connectivityManager) {
        Network[] networks = connectivityManager.getAllNetworks();
        if (networks != null) {
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return networkInfo.getExtraInfo();
                }
            }
        }
        return "";
    }

    /**
     * Fallback SSID source through ConnectivityManager: it uses the active network's extra info if
     * that network is connected Wi-Fi, and otherwise the scan of all networks. Any Throwable,
     * including one caused by a null context, is logged and yields "".
     */
    @SuppressLint("MissingPermission")
    private static String getConnectedWiFiSsid(final @NonNull Context context) {
        try {
            final ConnectivityManager connection = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo connectionInfo = connection.getActiveNetworkInfo();
            if (connectionInfo != null && connectionInfo.isConnected() && connectionInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return connectionInfo.getExtraInfo();
            }
            return getConnectedWiFiSsid21(connection);
        } catch (Throwable t) {
            Log.e("NetworkUtils", t.getMessage());
            return "";
        }
    }

    /**
     * Takes the SSID from WifiManager's connection info, and from the ConnectivityManager path
     * instead when that cleans to empty. With the flag set the result is cleaned, so "\"Home\""
     * becomes "Home". Without the flag the raw value is returned with its quotes, and it can be
     * null.
     */
    @SuppressLint("MissingPermission")
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public static String getWifiSSId(final @Nullable Context context, final boolean withoutQuotesIfNameStartsWithQuote) {

        final WifiManager manager = context != null ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;

        String ssid = null;

        if(manager != null) {
            ssid = manager.getConnectionInfo().getSSID();
        }

        if (cleanSsid(ssid).isEmpty()) {
            ssid = getConnectedWiFiSsid(context);
        }

        return (withoutQuotesIfNameStartsWithQuote ) ? cleanSsid(ssid) : ssid;
    }

    /**
     * Normalizes an SSID. Null, anything containing "unknown ssid", and any string of two
     * characters or fewer, such as a pair of bare quotes, all become "". Otherwise one pair of
     * surrounding quotes is stripped.
     */
    private static String cleanSsid(String ssid) {
        if (ssid == null || ssid.contains("unknown ssid") || ssid.length() <= 2) {
            return "";
        }
        if(ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.subSequence(1, ssid.length() - 1).toString();
        }
        return ssid;
    }

    /**
     * Compares against the cleaned current SSID, so callers pass the name without quotes. Returns
     * a Boolean that is null, not false, when the given ssid is null.
     */
    public static Boolean isSsidOfCurrentWifi(final @Nullable Context context, final @Nullable String ssid) {
        return (ssid != null) ?
                ssid.equals(getWifiSSId(context, true))
                : null;
    }

    @RequiresPermission(Manifest.permission.ACCESS_WIFI_STATE)
    public static String getWifiBSSId(final @Nullable Context context) {

        final WifiManager manager = context != null ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;

        return (manager != null) ? manager.getConnectionInfo().getBSSID() : null;
    }

    /**
     * Returns the DHCP-assigned address as an int with the first octet in the lowest byte, the
     * order getIpV4Bytes unpacks. Returns 0 when there is no manager or no DHCP info.
     */
    public static int getIPV4(final @Nullable Context context) {

        final WifiManager manager = context != null ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;

        final DhcpInfo dhcpInfo = (manager != null) ? manager.getDhcpInfo() : null;

        return (dhcpInfo != null) ? dhcpInfo.ipAddress : 0;
    }

    /**
     * Finds the interface that owns the Wi-Fi address and turns the prefix length of its first
     * IPv4 address into a mask in the same byte order as the DHCP address. For example, prefix 24
     * gives 0x00FFFFFF, whose bytes read from the lowest up are 255.255.255.0. Returns 0 when
     * there is no DHCP info, no interface or no IPv4 address, or when the lookup throws.
     */
    public static int getIpV4NetMask(final @Nullable Context context, final String logTag) {

        final WifiManager manager = context != null ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;

        final DhcpInfo dhcpInfo = (manager != null) ? manager.getDhcpInfo() : null;

        int retval = 0;

        if (dhcpInfo != null) {


            try {
                InetAddress inetAddress = InetAddress.getByAddress(getIpV4Bytes(dhcpInfo.ipAddress));

                NetworkInterface network = NetworkInterface.getByInetAddress(inetAddress);

                if (network != null) {
                    for (InterfaceAddress interfaceAddress : network.getInterfaceAddresses()) {
                        if (interfaceAddress.getAddress() instanceof Inet4Address) {

                            int prefixLength = interfaceAddress.getNetworkPrefixLength();

                            return 0xffffffff >>> (32-prefixLength);

                        }
                    }
                }

            } catch (IOException e) {
                if (logTag != null) {
                    Log.e(logTag, e.getMessage());
                } else {
                    e.printStackTrace();
                }
            }
        }

        return retval;

    }

    /**
     * Splits a little-endian address int into four bytes, lowest first, which is the order
     * InetAddress needs for the dotted form. For example, 0x0101A8C0 gives bytes C0, A8, 01, 01,
     * which is 192.168.1.1.
     */
    public static byte[] getIpV4Bytes(int addr) {

        return new byte[] {
                (byte) (addr  & 0xFF),
                (byte) (addr  >> 8 & 0xFF),
                (byte) (addr  >> 16 & 0xFF),
                (byte) (addr  >> 24 & 0xFF)
        };

    }
}
