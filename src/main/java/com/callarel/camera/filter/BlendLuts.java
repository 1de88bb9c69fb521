/*
 * Builds 256×256 lookup tables for eight blend modes the first time each is requested. Each cell
 * holds the 0..255 result for one base and blend channel pair. Tables are cached in static fields,
 * and every later call returns the same shared array. Overlay uses base as the row (index
 * base*256+blend); the other seven use blend as the row (index blend*256+base). Results are
 * truncated toward zero when cast to char.
 */
package com.callarel.camera.filter;

public class BlendLuts {

	static private char[] overlayLut;
	static private char[] softLightLut;
	static private char[] screenLut;
	static private char[] colorDodgeLut;
	static private char[] colorBurnLut;
	static private char[] vividLightLut;
	static private char[] pinLightLut;
	static private char[] divideLut;

	public static char[] getOverlayLut() {
		if (overlayLut == null) {
			// Example: base 64, blend 200 gives 64*200/128 = 100 in integer math. Base 192, blend
			// 64 gives 255 - 63*191/128 ≈ 160.99, stored as 160.
			overlayLut = new char[256 * 256];
			int i = 0;
			for (int base = 0; base < 256; base++) {
				for (int blend = 0; blend < 256; blend++) {
					if (base < 128) {
						overlayLut[i++] = (char) (base*blend/128);
					} else {
						overlayLut[i++] = (char) (int) (255.0 - (255.0 - base) * (255 - blend) / 128.0);
					}
				}
			}
		}
		return overlayLut;
	}
	
	public static char[] getSoftLightLut() {
		if (softLightLut == null) {
			softLightLut = new char[256 * 256];
			int i = 0;
			for (int blend = 0; blend < 256; blend++) {
				for (int base = 0; base < 256; base++) {
					if (blend < 128) {
						// Example: base 100, blend 64 gives 50 + 39.2*0.5 ≈ 69.6, stored as 69.
						softLightLut[i++] = (char) (base * blend / 128.0 + base * base / 255.0 * (1.0 - blend / 128.0));
					} else {
						softLightLut[i++] = (char)(255.0 * (Math.sqrt(base / 255.0) * (blend / 128.0 - 1.0) + (base / 128.0) * (1.0 - (blend / 255.0))));
					}
				}
			}
		}
		return softLightLut;
	}
	
	public static char[] getScreenLut() {
		if (screenLut == null) {
			screenLut = new char[256 * 256];
			int i = 0;
			for (int blend = 0; blend < 256; blend++) {
				for (int base = 0; base < 256; base++) {
					// Example: base 128, blend 128 gives 255 - 127*127/255 ≈ 191.75, stored as
					// 191.
					screenLut[i++] = (char) (255.0 - (255.0 - base) * (255.0 - blend) / 255.0);
				}
			}
		}
		return screenLut;
	}
	
	public static char[] getColorDodgeLut() {
		if (colorDodgeLut == null) {
			colorDodgeLut = new char[256 * 256];
			int i = 0;
			for (int blend = 0; blend < 256; blend++) {
				for (int base = 0; base < 256; base++) {
					// Blend 255 would make the divisor zero, so it stores 255 directly. Otherwise
					// results are capped at 255, e.g. base 100, blend 128 gives 25500/127 ≈ 200.8,
					// stored as 200.
					if (blend == 255) {
						colorDodgeLut[i++] = (char) blend;
					} else {
						colorDodgeLut[i++] = (char) Math.min(255.0, base * 255.0 / (255.0 - blend));
					}
				}
			}
		}
		return colorDodgeLut;
	}
	
	public static char[] getColorBurnLut() {
		if (colorBurnLut == null) {
			colorBurnLut = new char[256 * 256];
			int i = 0;
			for (int blend = 0; blend < 256; blend++) {
				for (int base = 0; base < 256; base++) {
					// Blend 0 would be a zero divisor and stores 0. Example: base 200, blend 128
					// gives 255 - 55*255/128 ≈ 145.4, stored as 145.
					if (blend == 0) {
						colorBurnLut[i++] = (char) blend;
					} else {
						colorBurnLut[i++] = (char) Math.max(255.0 - (255.0 - base) * 255.0 / blend, 0.0);
					}
				}
			}
		}
		return colorBurnLut;
	}
	
	public static char[] getVividLightLut() {
		if (vividLightLut == null) {
			vividLightLut = new char[256 * 256];
			int i = 0;
			// base is overlayed on top of blend
			for (int blend = 0; blend < 256; blend++) {
				for (int base = 0; base < 256; base++) {
					// Both extreme blends store the blend value itself, which also keeps the
					// 2*blend divisor away from zero. Examples: base 200, blend 64 gives 145; base
					// 100, blend 192 gives 25500/127, stored as 200.
					if (blend == 0 || blend == 255) {
						vividLightLut[i++] = (char) (blend);
					} else {
						if (blend < 128) {
							vividLightLut[i++] = (char) Math.max(255.0 - (255.0 - base)
									* 255.0 / (2 * blend), 0.0);
						} else {
							vividLightLut[i++] = (char) Math.min(base * 255.0 / (255.0 - (2 * (blend - 128.0))), 255.0);
						}
					}
				}
			}
		}
		return vividLightLut;
	}
	
	public static char[] getPinLightLut() {
		if (pinLightLut == null) {
			pinLightLut = new char[256 * 256];
			int i = 0;
			// base is overlayed on top of blend
			for (int blend = 0; blend < 256; blend++) {
				for (int base = 0; base < 256; base++) {
					if (blend < 128) {
						// Example: blend 100 keeps min(base, 200); blend 200 keeps max(base, 144).
						pinLightLut[i++] = (char) Math.min(base, 2 * blend);
					} else {
						pinLightLut[i++] = (char) Math.max(base, 2 * (blend - 128.0));
					}
				}
			}
		}
		return pinLightLut;
	}
	
	public static char[] getDivideLut() {
		if (divideLut == null) {
			divideLut = new char[256 * 256];
			int i = 0;
			for (int blend = 0; blend < 256; blend++) {
				for (int base = 0; base < 256; base++) {
					// Blend 255 would be a zero divisor and stores 255. Example: base 100, blend
					// 51 gives 5100/204 = 25.
					if (blend == 255) {
						divideLut[i++] = (char) blend;
					} else {
						divideLut[i++] = (char) Math.min(base * blend / (255.0 - blend), 255.0);
					}
				}
			}
		}
		return divideLut;
	}
}
