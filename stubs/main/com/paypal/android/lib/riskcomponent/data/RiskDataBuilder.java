package com.paypal.android.lib.riskcomponent.data;

import android.os.Build;

import com.paypal.android.lib.riskcomponent.root.RootDetector;

/**
 * Stand-in for the risk component's data builder: a JSON snapshot of the device, with the root
 * check when asked for it.
 */
public final class RiskDataBuilder {
	private RiskDataBuilder () {
	}

	public static String build (boolean withRootCheck) {
		StringBuilder json = new StringBuilder ("{\"os_type\":\"Android\",\"os_version\":\"").append (Build.VERSION.RELEASE)
				.append ("\",\"device_model\":\"").append (Build.MODEL).append ("\",\"timestamp\":").append (System.currentTimeMillis ());
		if (withRootCheck)
			json.append (",\"is_rooted\":").append (RootDetector.isRooted ());
		return json.append ('}').toString ();
	}
}
