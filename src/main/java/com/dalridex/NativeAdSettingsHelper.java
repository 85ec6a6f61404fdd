/*
 * Carries the colours and two on/off flags that the native-ad adapter reads each time it draws an
 * ad row, through plain getters and setters that check nothing. Nothing is set by default, so
 * every colour starts at 0, a fully transparent ARGB int, and both flags start false.
 */
package com.dalridex;

/**
 * How a native ad is drawn: its background, title and call-to-action colours, and whether the
 * call-to-action has rounded corners and a stroke.
 */
public class NativeAdSettingsHelper {

	private int bgdColor;
	private int titleColor;
	private int ctaBgdColor;
	private int ctaStrokeColor;
	private int ctaTextColor;
	/**
	 * When true, the adapter rounds the call-to-action background to 5 dp corners.
	 */
	private boolean radius;
	/**
	 * When true, the adapter gives the call-to-action a 3 dp border in ctaStrokeColor.
	 */
	private boolean stroke;

	public int getBgdColor() {
		return bgdColor;
	}

	public void setBgdColor(int bgdColor) {
		this.bgdColor = bgdColor;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getCtaBgdColor() {
		return ctaBgdColor;
	}

	public void setCtaBgdColor(int ctaBgdColor) {
		this.ctaBgdColor = ctaBgdColor;
	}

	public int getCtaStrokeColor() {
		return ctaStrokeColor;
	}

	public void setCtaStrokeColor(int ctaStrokeColor) {
		this.ctaStrokeColor = ctaStrokeColor;
	}

	public int getCtaTextColor() {
		return ctaTextColor;
	}

	public void setCtaTextColor(int ctaTextColor) {
		this.ctaTextColor = ctaTextColor;
	}

	public boolean isRadius() {
		return radius;
	}

	public void setRadius(boolean radius) {
		this.radius = radius;
	}

	public boolean isStroke() {
		return stroke;
	}

	public void setStroke(boolean stroke) {
		this.stroke = stroke;
	}
}
