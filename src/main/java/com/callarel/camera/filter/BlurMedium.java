/*
 * A BlurFilter variant, handed out by the factories for frames up to 1600 on each side, whose
 * vertex and fragment sources are both empty strings.
 */
package com.callarel.camera.filter;

public class BlurMedium extends BlurFilter {
	
	public BlurMedium(boolean horizontal) {
		super(horizontal);
	}

	@Override
	public String getVertexShader() {
		StringBuilder builder = new StringBuilder();
		return builder.toString();
	}
	
	@Override
	public String getFragmentShader() {
		StringBuilder builder = new StringBuilder();
		return builder.toString();
	}
}
