/*
 * Stand-in for the Innovatrics ANSI/ISO fingerprint engine (a licensed engine, not rebuilt
 * here), written for this SDK's build and tests. It holds no licence: it refuses every
 * challenge and, unlicensed, makes no template and matches nothing.
 */
package com.innovatrics.iengine.ansiiso;

import java.security.SecureRandom;

public class AnsiIso {

	public enum FingerPosition { UNKNOWN_FINGER }

	public enum IsoImageFormat { WSQ }

	private static final int LICENSE_REFUSED = -1;

	public byte[] getChallenge() {
		byte[] challenge = new byte[16];
		new SecureRandom().nextBytes(challenge);
		return challenge;
	}

	/** No licence answers a challenge here. */
	public int InitWithChallenge(byte[] response, int length) {
		return LICENSE_REFUSED;
	}

	public int getImageQuality(RawImage image) {
		return 0;
	}

	public byte[] isoCreateTemplate(RawImage image) {
		return null;
	}

	public int isoVerifyMatch(byte[] probe, byte[] gallery, int maxRotation) {
		return 0;
	}

	public byte[] convertRawToIso19794_4(RawImage image, FingerPosition position, IsoImageFormat format, int compressionRate) {
		return null;
	}
}
