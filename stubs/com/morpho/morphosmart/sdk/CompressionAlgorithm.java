/*
 * Stand-in for the Morpho MorphoSmart SDK (a fingerprint sensor and its SDK, not rebuilt here),
 * written for this SDK's build and tests; standin.MorphoSensor is the sensor.
 */
package com.morpho.morphosmart.sdk;

public enum CompressionAlgorithm {
	MORPHO_COMPRESS_WSQ(".wsq"), MORPHO_COMPRESS_V1(".v1");

	private final String extension;

	CompressionAlgorithm(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}
}
