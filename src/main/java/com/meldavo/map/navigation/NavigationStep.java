package com.meldavo.map.navigation;

import android.graphics.drawable.Drawable;

/**
 * The text and icon shown for the current navigation step.
 */
public class NavigationStep {

	private Drawable drawableIcon;
	private String stepText;

	public Drawable getDrawableIcon() {
		return drawableIcon;
	}

	public void setDrawableIcon(Drawable drawableIcon) {
		this.drawableIcon = drawableIcon;
	}

	public String getStepText() {
		return stepText;
	}

	public void setStepText(String stepText) {
		this.stepText = stepText;
	}
}
