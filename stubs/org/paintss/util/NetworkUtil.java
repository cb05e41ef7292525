// Stand-in for org.paintss.util.NetworkUtil (a helper library): the Wi-Fi gateway address.
package org.paintss.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

	public static String getGatewayAddress(Context context) {
		DhcpInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
		if (info == null || info.gateway == 0) {
			return null;
		}
		int g = info.gateway;
		return (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >>> 24) & 0xff);
	}
}
