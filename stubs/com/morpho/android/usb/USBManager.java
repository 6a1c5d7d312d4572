/*
 * Stand-in for the Morpho SDK's USB manager (part of a sensor's SDK, not rebuilt here), written
 * for this SDK's build and tests. Android answers the permission request that it would make as a
 * broadcast of permissionAction; the sensor stand-in, standin.MorphoSensor, needs none.
 */
package com.morpho.android.usb;

import android.content.Context;

public class USBManager {

	private static final USBManager INSTANCE = new USBManager();

	public static USBManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context, String permissionAction) {
	}
}
