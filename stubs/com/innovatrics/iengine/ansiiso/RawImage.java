/*
 * Stand-in for the Innovatrics ANSI/ISO fingerprint engine (a licensed engine, not rebuilt
 * here), written for this SDK's build and tests. It holds no licence: it refuses every
 * challenge and, unlicensed, makes no template and matches nothing.
 */
package com.innovatrics.iengine.ansiiso;

public class RawImage {

	public RawImage(int width, int height, byte[] data) {
	}

	public RawImage(int width, int height, byte[] data, int dpiX, int dpiY) {
	}
}
