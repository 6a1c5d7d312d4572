/*
 * Stand-in for the Morpho MorphoSmart SDK (a fingerprint sensor and its SDK, not rebuilt here),
 * written for this SDK's build and tests; standin.MorphoSensor is the sensor.
 */
package com.morpho.morphosmart.sdk;

public class MorphoDatabase {

	public int getUser(String idUser, MorphoUser user) {
		return MorphoDevice.MORPHO_OK;
	}
}
