/*
 * Stand-in for the Morpho MorphoSmart SDK (a fingerprint sensor and its SDK, not rebuilt here),
 * written for this SDK's build and tests; standin.MorphoSensor is the sensor.
 */
package com.morpho.morphosmart.sdk;

import java.util.ArrayList;
import java.util.List;

public class TemplateList {

	private final List<Template> templates = new ArrayList<>();
	private final List<MorphoImage> images = new ArrayList<>();
	private boolean activateFullImageRetrieving;

	public void setActivateFullImageRetrieving(boolean activate) {
		activateFullImageRetrieving = activate;
	}

	public boolean isActivateFullImageRetrieving() {
		return activateFullImageRetrieving;
	}

	public void putTemplate(Template template) {
		templates.add(template);
	}

	void putImage(MorphoImage image) {
		images.add(image);
	}

	public int getNbTemplate() {
		return templates.size();
	}

	public Template getTemplate(int index) {
		return templates.get(index);
	}

	/** Null where no full image was retrieved for that template. */
	public MorphoImage getImage(int index) {
		return index < images.size() ? images.get(index) : null;
	}
}
