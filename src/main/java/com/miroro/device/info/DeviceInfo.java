/*
 * Gathers device facts on demand from Build, the package manager, secure settings and the battery,
 * connectivity and Wi-Fi services. Nothing is cached, so most getters query the platform at call
 * time, and getClientPackage reads the package from AuthManager instead.
 */
package com.miroro.device.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import com.miroro.sso.AuthManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device details for log entries, read from the platform; what it cannot tell is null.
 */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        // The application context is kept when there is one, so holding this object does not keep
        // an activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public String getDeviceType() {
        return Build.MODEL;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getAppVersion() {
        try {
            // An unknown package or any other failure gives null instead of a version name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getUuid() {
        // Returns ANDROID_ID from secure settings, not a generated UUID.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public Integer getBatteryLevel() {
        BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Integer.MIN_VALUE marks no reading, both when the battery service is missing and when
        // getIntProperty reports it, so either case returns null.
        int level = battery == null ? Integer.MIN_VALUE
                : battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        return level == Integer.MIN_VALUE ? null : level;
    }

    public String getIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order and skips
            // IPv6 addresses. Any exception, or no match, gives null.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no address to report
        }
        return null;
    }

    /**
     * The Wi-Fi signal level from 0 to 4; null when not on Wi-Fi.
     */
    public Integer getNetworkStrength() {
        NetworkInfo info = activeNetwork();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Mobile data, no active network or missing Wi-Fi connection info all give null.
        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI || wifi == null
                || wifi.getConnectionInfo() == null) {
            return null;
        }
        // calculateSignalLevel maps the RSSI onto five buckets, so the result is 0 to 4.
        return WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 5);
    }

    public String getClientPackage() {
        return AuthManager.appPackage;
    }

    private NetworkInfo activeNetwork() {
        // A missing connectivity service is treated the same as having no active network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
