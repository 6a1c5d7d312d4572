/*
 * Stand-in for the DigitalPersona PTAPI fingerprint sensor driver (a device and its driver, not
 * rebuilt here), written for this SDK's build and tests; standin.PtSensor is the sensor.
 */
package com.digitalpersona.android.ptapi;

public class PtException extends Exception {

	public PtException(String message) {
		super(message);
	}
}
