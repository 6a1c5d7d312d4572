/*
 * Stand-in for the DigitalPersona PTAPI fingerprint sensor driver (a device and its driver, not
 * rebuilt here), written for this SDK's build and tests; standin.PtSensor is the sensor.
 */
package com.digitalpersona.android.ptapi;

import android.content.Context;

import standin.PtSensor;

public class PtGlobal {

	public PtGlobal(Context context) {
	}

	/** The driver starts only with its sensor attached. */
	public void initialize() throws PtException {
		sensor().driverRunning = true;
	}

	public void terminate() throws PtException {
		sensor().driverRunning = false;
	}

	public PtConnectionAdvancedI open(String dsn) throws PtException {
		PtSensor sensor = sensor();
		if (!sensor.driverRunning)
			throw new PtException("Driver not initialized");
		sensor.open = true;
		return new PtConnectionAdvancedI(sensor);
	}

	static PtSensor sensor() throws PtException {
		PtSensor sensor = PtSensor.attached();
		if (sensor == null)
			throw new PtException("No fingerprint sensor attached");
		return sensor;
	}
}
