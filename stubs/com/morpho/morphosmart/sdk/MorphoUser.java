/*
 * Stand-in for the Morpho MorphoSmart SDK (a fingerprint sensor and its SDK, not rebuilt here),
 * written for this SDK's build and tests; standin.MorphoSensor is the sensor.
 */
package com.morpho.morphosmart.sdk;

import java.util.Observer;

public class MorphoUser {

	public int putField(int index, String value) {
		return MorphoDevice.MORPHO_OK;
	}

	public int setEnrollmentType(EnrollmentType type) {
		return MorphoDevice.MORPHO_OK;
	}

	/** Enrolls the finger on the sensor: its template, and its image compressed as asked. */
	public int enroll(int timeout, int acquisitionThreshold, int advancedSecurityLevelsRequired,
			CompressionAlgorithm compressAlgo, int compressRate, boolean exportMinutiae, int fingerNumber,
			TemplateType templateType, TemplateFVPType templateFVPType, boolean saveRecord, Coder coder,
			int detectModeChoice, TemplateList templateList, int callbackCmd, Observer observer) {
		// timeout is ignored: with no finger this answers MORPHOERR_TIMEOUT at once, unlike the
		// SDK.
		return MorphoDevice.acquire(templateList);
	}
}
