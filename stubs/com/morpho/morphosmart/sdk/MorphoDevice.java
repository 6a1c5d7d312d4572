/*
 * Stand-in for the Morpho MorphoSmart SDK (a fingerprint sensor and its SDK, not rebuilt here),
 * written for this SDK's build and tests; standin.MorphoSensor is the sensor.
 */
package com.morpho.morphosmart.sdk;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Observer;

import standin.MorphoSensor;

public class MorphoDevice {

	static final int MORPHO_OK = 0;
	private static final int MORPHOERR_CONNECT = -3;
	private static final int MORPHOERR_NO_HIT = -8;
	private static final int MORPHOERR_TIMEOUT = -19;
	private static final String SENSOR_NAME = "MSO_USB_0";

	/** Counts the sensors attached and puts the count in the caller's Integer, as the SDK does. */
	public int initUsbDevicesNameEnum(Integer nbUsbDevice) {
		try {
			Field value = Integer.class.getDeclaredField("value");
			value.setAccessible(true);
			value.setInt(nbUsbDevice, MorphoSensor.attached() == null ? 0 : 1);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Needs --add-opens java.base/java.lang=ALL-UNNAMED", e);
		}
		return MORPHO_OK;
	}

	public String getUsbDeviceName(int index) {
		return SENSOR_NAME;
	}

	public int openUsbDevice(String sensorName, int timeout) {
		MorphoSensor sensor = MorphoSensor.attached();
		if (sensor == null || !SENSOR_NAME.equals(sensorName))
			return MORPHOERR_CONNECT;
		sensor.open = true;
		return MORPHO_OK;
	}

	public int capture(int timeout, int acquisitionThreshold, int advancedSecurityLevelsRequired, int fingerNumber,
			TemplateType templateType, TemplateFVPType templateFVPType, int maxSizeTemplate,
			EnrollmentType enrollType, LatentDetection latentDetection, Coder coder, int detectModeChoice,
			TemplateList templateList, int callbackCmd, Observer observer) {
		// timeout is ignored: with no finger this answers MORPHOERR_TIMEOUT at once, where the SDK
		// waits up to timeout for one.
		return acquire(templateList);
	}

	/** 0 when the first templates of both lists are the same. */
	public int verifyMatch(int far, TemplateList searchList, TemplateList referenceList, Integer matchingScore) {
		// far is ignored and matchingScore is left as given, unlike the SDK, which scores the
		// match and writes the score back.
		return Arrays.equals(searchList.getTemplate(0).getData(), referenceList.getTemplate(0).getData())
				? MORPHO_OK : MORPHOERR_NO_HIT;
	}

	public void cancelLiveAcquisition() {
		MorphoSensor sensor = MorphoSensor.attached();
		if (sensor != null)
			sensor.acquisitionCancelled = true;
	}

	public void closeDevice() {
		MorphoSensor sensor = MorphoSensor.attached();
		if (sensor != null)
			sensor.open = false;
	}

	/** Puts the template of the finger on the sensor, and its image, in the list. */
	static int acquire(TemplateList templateList) {
		MorphoSensor sensor = MorphoSensor.attached();
		if (sensor == null || !sensor.open)
			return MORPHOERR_CONNECT;
		if (!sensor.hasFinger())
			return MORPHOERR_TIMEOUT;
		Template template = new Template();
		template.setData(sensor.template());
		templateList.putTemplate(template);
		if (templateList.isActivateFullImageRetrieving())
			templateList.putImage(new MorphoImage(sensor.image(), sensor.imageHeight(), sensor.imageWidth(), sensor.wsqImage()));
		return MORPHO_OK;
	}
}
