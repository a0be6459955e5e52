// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.sdk.utils;

public class HexDump {

	public static String toHexString(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes()) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
