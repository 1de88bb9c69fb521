/*
 * Holds a GL program's uniform names together with parallel arrays of values and bound locations,
 * plus one texture id array laid out as path textures, then raw data textures, then dynamic slots.
 * Callers bind locations and texture ids by name or index after creation. setFrameAdjust turns
 * source and target sizes plus a zoom into the scale and offset vectors kept in slots 2 and 3.
 * resetState clears the GL ids but keeps the uniform values.
 */
package com.callarel.camera.filter;

import android.graphics.Bitmap;

import com.callarel.app.DeviceInfo;
import com.callarel.debug.DebugLogger;
import com.callarel.gl.Vec4;
import com.callarel.gl.Veci2;

public abstract class ShaderProgram {
	private int programId = 0;
	protected int frame = 0;
	protected float zoom;
	protected String[] shaderUniforms;
	protected Object[] shaderUniformValues;
	protected int[] shaderUniformIds;
	protected String[] texturesPath;
	protected char[][] textureDatas;
	protected int[] textureIds;
	
	public ShaderProgram(String[] uniforms, String[] texturesPath, char[][] txdatas, int dynamicTextureCount) {
		shaderUniforms = uniforms;
		shaderUniformValues = new Object[uniforms.length];
		shaderUniformIds = new int[uniforms.length];
		// Runs before any subclass constructor body, so an override here cannot yet see subclass
		// fields. The base version writes slots 0 to 2, so it needs at least three uniforms.
		initDefaultUniforms(shaderUniformValues);
		if (texturesPath != null)
			this.texturesPath = texturesPath;
		else
			this.texturesPath = new String[0];
		if (txdatas != null)
			this.textureDatas = txdatas;
		else
			this.textureDatas = new char[0][];
		// The dynamic slots sit after the path and data entries and are not counted by
		// getTextureCount.
		textureIds = new int[this.texturesPath.length + this.textureDatas.length + dynamicTextureCount];
	}
	
	public ShaderProgram(String[] uniforms) {
		this(uniforms, null, null, 0);
	}
	
	public ShaderProgram(String[] uniforms, String[] texturesPath, char[][] txdatas) {
		this(uniforms, texturesPath, txdatas, 0);
	}
	
	public int getProgramId() {
		return programId;
	}
	
	public void assignProgramId(int id) {
		programId = id;
	}
	
	public String[] getShaderUniforms() {
		return shaderUniforms;
	}
	
	/**
	 * Only the first matching name is set. An unknown name is ignored, which leaves that location
	 * at its default of 0.
	 */
	public void bindShaderUniform(String name, int uniformId) {
		for (int i = 0; i < shaderUniforms.length; i++) {
			if (shaderUniforms[i].equals(name)) {
				shaderUniformIds[i] = uniformId;
				break;
			}
		}
	}
	
	public int[] getShaderUniformIds() {
		return shaderUniformIds;
	}
	
	public Object[] getShaderUniformValues() {
		return shaderUniformValues;
	}
	
	public String[] getTexturesPath() {
		return texturesPath;
	}
	
	public char[][] getTextureDatas() {
		return textureDatas;
	}
	
	public Bitmap[] getBitmaps() {
		return null;
	}
	
	public void bindBitmap(Bitmap bitmap, int texId) {
		// do nothing
	}
	
	public void setTextureId(String texture, int id) {
		for (int i = 0; i < texturesPath.length; i++)
			if (texturesPath[i].equals(texture)) {
				textureIds[i] = id;
				break;
			}
	}
	
	public void setTextureId(int idx, int id) {
		if (idx < textureDatas.length) {
			// Data textures are stored right after the path textures in the shared id array.
			textureIds[texturesPath.length + idx] = id;
		}
	}
	
	public int[] getTextureIds() {
		return textureIds;
	}
	
	public String getFragmentShader() {
		return "";
	}
	
	public String getVertexShader() {
		return "";
	}
	
	public void initDefaultUniforms(Object[] params) {
		params[0] = 0;
		params[1] = new Veci2(0, 0);
		params[2] = new Vec4(1.0f, 1.0f, 0f, 0f);
		if (params.length > 3)
			params[3] = new Vec4(1.0f, 1.0f, 0f, 0f);
	}
	
	public void setDirection(int fDir, int tDir) {
		shaderUniformValues[1] = new Veci2(fDir, tDir);
	}
	
	public void resetFrameAdjust() {
		shaderUniformValues[2] = new Vec4(1.0f, 1.0f, 0f, 0f);
		if (shaderUniformValues.length > 3)
			shaderUniformValues[3] = new Vec4(1.0f, 1.0f, 0f, 0f);
	}
	
	public void setFrameAdjust(int width, int height, int targetWidth, int targetHeight, float zoom) {
		this.zoom = zoom;
		// Slot 3 narrows the width to the short/long aspect minus 0.01 and centers it; for
		// example, 1280x720 gives r = 0.5525 and an offset of 0.22375.
		if (shaderUniformValues.length > 3) {
			if (width > height) {
				float r = 1.0f*height / width - 0.01f;
				shaderUniformValues[3] = new Vec4(r, 1.0f, (1.0f-r) * 0.5f, 0f);
			} else {
				float r = 1.0f*width / height - 0.01f;
				shaderUniformValues[3] = new Vec4(r, 1.0f, (1.0f-r) * 0.5f, 0f);
			}
		}
		
		// The device check changes only the local zoom; the field keeps the value the caller
		// passed.
		if (DeviceInfo.model.toLowerCase().equals("galaxy nexus"))
			zoom += 0.1f;
		
		// Maps a zoom of 0 to 1 and a zoom of 1 to 0.5.
		zoom = (1.0f-zoom) * 0.5f + 0.5f;
		
		float wratio = width * 1.0f / targetWidth;
		float hratio = height * 1.0f / targetHeight;
		// Shrinks the zoom by the aspect mismatch between source and target; matching ratios leave
		// it unchanged.
		zoom *= Math.min(wratio, hratio) / Math.max(wratio, hratio);
		
		Vec4 frameAdjust = new Vec4(zoom, zoom, (1.0-zoom) * 0.5, (1.0-zoom) * 0.5);
		
		// frameAdjust
		if (width < height) {
			float theight = height * 1.0f / width * targetWidth;
			frameAdjust.v1 = targetHeight * 1.0f / theight * zoom;
			frameAdjust.v3 = (1.0f-frameAdjust.v1) * 0.5f;
		} else {
			float twidth = width * 1.0f / height * targetHeight;
			frameAdjust.v1 = targetWidth * 1.0f / twidth * zoom;
			frameAdjust.v3 = (1.0f-frameAdjust.v1) * 0.5f;
		}
		
		shaderUniformValues[2] = frameAdjust;
		
		DebugLogger.logTest("frameAdjust is " + frameAdjust);
	}
	
	public void setFrame(int frame) {
		this.frame = frame;
	}
	
	public boolean isFrameDependent() {
		return false;
	}
	
	/**
	 * Uniform values and bound locations are kept, so only GL object ids have to be recreated.
	 */
	public void resetState() {
		assignProgramId(0);
		for (int i = 0; i < textureIds.length; i++) {
			textureIds[i] = 0;
		}
	}
	
	public int getTextureCount() {
		return texturesPath.length + textureDatas.length;
	}
}
