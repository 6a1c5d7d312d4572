/*
 * Stand-in for the Morpho MorphoSmart SDK (a fingerprint sensor and its SDK, not rebuilt here),
 * written for this SDK's build and tests; standin.MorphoSensor is the sensor.
 */
package com.morpho.morphosmart.sdk;

public class MorphoImage {

	private byte[] image;
	private byte[] compressedImage;
	private MorphoImageHeader header;

	public MorphoImage() {
	}

	MorphoImage(byte[] image, int nbRow, int nbColumn, byte[] compressedImage) {
		this.image = image;
		this.compressedImage = compressedImage;
		this.header = new MorphoImageHeader(nbRow, nbColumn);
	}

	public byte[] getImage() {
		return image;
	}

	public byte[] getCompressedImage() {
		return compressedImage;
	}

	public MorphoImageHeader getMorphoImageHeader() {
		return header;
	}
}
