/*
 * Stand-in for the DigitalPersona PTAPI fingerprint sensor driver (a device and its driver, not
 * rebuilt here), written for this SDK's build and tests; standin.PtSensor is the sensor.
 */
package com.digitalpersona.android.ptapi;

import com.digitalpersona.android.ptapi.struct.PtInfo;
import com.digitalpersona.android.ptapi.struct.PtInputSab;
import com.digitalpersona.android.ptapi.struct.PtInputSecret;
import com.digitalpersona.android.ptapi.struct.PtSessionCfgV5;

import standin.PtSensor;

/** An open session with the sensor. */
public class PtConnectionAdvancedI {

	private final PtSensor sensor;
	private PtSessionCfgV5 sessionCfg = new PtSessionCfgV5();

	PtConnectionAdvancedI(PtSensor sensor) {
		this.sensor = sensor;
	}

	/** Gives the image placed on the sensor. */
	public byte[] grab(byte imageType, int timeout, boolean waitForAcceptableFinger, Object signData, Object guiData) throws PtException {
		// timeout and waitForAcceptableFinger are ignored: with no image this throws at once,
		// where the PTAPI grab waits up to timeout for a finger.
		byte[] image = sensor.image();
		if (!sensor.open || image == null)
			throw new PtException(sensor.open ? "No finger on the sensor" : "Session closed");
		return image;
	}

	public PtInfo info() throws PtException {
		PtInfo info = new PtInfo();
		info.imageWidth = sensor.imageWidth();
		return info;
	}

	public PtSessionCfgV5 getSessionCfgEx(short version) throws PtException {
		return sessionCfg;
	}

	public void setSessionCfgEx(short version, PtSessionCfgV5 cfg) throws PtException {
		sessionCfg = cfg;
	}

	/** The sensor is not provisioned: no slot holds data under any tag. */
	public byte[] getSabData(PtInputSab sab, PtInputSecret secret, int tag) throws PtException {
		return new byte[0];
	}

	public byte[] useSabData(PtInputSab sab, PtInputSecret secret, int tag, int operation, byte[] data) throws PtException {
		throw new PtException("Device not provisioned");
	}

	public void close() throws PtException {
		sensor.open = false;
	}
}
