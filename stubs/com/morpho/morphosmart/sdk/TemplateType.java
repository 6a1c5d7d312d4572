/*
 * Stand-in for the Morpho MorphoSmart SDK (a fingerprint sensor and its SDK, not rebuilt here),
 * written for this SDK's build and tests; standin.MorphoSensor is the sensor.
 */
package com.morpho.morphosmart.sdk;

public enum TemplateType {
	MORPHO_PK_ISO_FMR(".iso-fmr"), MORPHO_NO_PK_FP(".pk");

	private final String extension;

	TemplateType(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}
}
