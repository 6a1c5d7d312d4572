/*
 * Stand-in for the Morpho MorphoSmart SDK (a fingerprint sensor and its SDK, not rebuilt here),
 * written for this SDK's build and tests; standin.MorphoSensor is the sensor.
 */
package com.morpho.morphosmart.sdk;

public class MorphoImageHeader {

	private final int nbRow;
	private final int nbColumn;

	MorphoImageHeader(int nbRow, int nbColumn) {
		this.nbRow = nbRow;
		this.nbColumn = nbColumn;
	}

	public int getNbRow() {
		return nbRow;
	}

	public int getNbColumn() {
		return nbColumn;
	}
}
