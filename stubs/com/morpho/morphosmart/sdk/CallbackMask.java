/*
 * Stand-in for the Morpho MorphoSmart SDK (a fingerprint sensor and its SDK, not rebuilt here),
 * written for this SDK's build and tests; standin.MorphoSensor is the sensor.
 */
package com.morpho.morphosmart.sdk;

public enum CallbackMask {
	MORPHO_CALLBACK_COMMAND_CMD(0x01), MORPHO_CALLBACK_IMAGE_CMD(0x02), MORPHO_CALLBACK_CODEQUALITY(0x04), MORPHO_CALLBACK_DETECTQUALITY(0x08);

	private final int value;

	CallbackMask(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
