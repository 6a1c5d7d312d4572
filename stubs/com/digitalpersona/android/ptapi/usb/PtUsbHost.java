/*
 * Stand-in for the DigitalPersona PTAPI fingerprint sensor driver (a device and its driver, not
 * rebuilt here), written for this SDK's build and tests; standin.PtSensor is the sensor.
 */
package com.digitalpersona.android.ptapi.usb;

import android.app.PendingIntent;
import android.content.Context;

import com.digitalpersona.android.ptapi.PtException;

import standin.PtSensor;

public class PtUsbHost {

	/**
	 * True when the app already holds the USB permission for the sensor. Otherwise Android is
	 * asked, and its answer comes as the broadcast of permissionIntent.
	 */
	public static boolean PtUsbCheckAndRequestPermissions(Context context, PendingIntent permissionIntent) throws PtException {
		PtSensor sensor = PtSensor.attached();
		if (sensor == null)
			throw new PtException("No fingerprint sensor attached");
		// Here permissionIntent is never sent, so no permission broadcast follows.
		return sensor.hasPermission();
	}
}
