/*
 * Stand-in for the Morpho MorphoSmart SDK (a fingerprint sensor and its SDK, not rebuilt here),
 * written for this SDK's build and tests; standin.MorphoSensor is the sensor.
 */
package com.morpho.morphosmart.sdk;

public enum DetectionMode {
	MORPHO_ENROLL_DETECT_MODE(0x01), MORPHO_FORCE_FINGER_ON_TOP_DETECT_MODE(0x02);

	private final int value;

	DetectionMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
