/*
 * Builds a camera effect from data given at construction: shader sources, an icon, a mask texture
 * and a list of type tags. Before the Effect superclass is built, the tags are expanded three
 * ways: appended to the uniform name list after five fixed slots, mapped to bundled texture paths
 * that follow the mask, and mapped to blend lookup tables. updateUniforms then walks the tag slots
 * and fills each value from the frame count, random vectors, the slider ratio, zoom, focus and
 * touch positions, or a texture unit number. It runs again on setFrame, setValue, activate and
 * deactivate, so the values follow the current state.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.gl.Vec2;
import com.callarel.gl.Vec4;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ActivityFilter extends Effect {
	/**
	 * Shared by all instances; it supplies the random1 to random4 vectors.
	 */
	private static Random random = new Random();
	
	/**
	 * Called from setEnabled with the previous and the requested state, before the new state is
	 * stored.
	 */
	public static interface ToggleListener {
		public void onToggle(boolean oldState, boolean newState);
	};
	
	private int id;
	private String name;
	private String vertexShader;
	private String fragmentShader;
	private Drawable icon;
	private String description;
	private int order;
	private boolean enabled = false;
	private boolean finished = false;
	private boolean sticky = false;
	
	public String menuName;
	public int moduleId;
	
	private ToggleListener listener = null;
	
	/**
	 * Reused by createOverlays: each call overwrites its single slot and returns this same array.
	 */
	BaseOverlay[] overlays = new BaseOverlay[1];
	
	public ActivityFilter(int id, String name, String vertexShader, String fragmentShader,
			int order, Bitmap icon, String mask, int moduleId, String menuName,
			String[] types, String description, boolean isSticky) {
		// For types {"overlay", "noise", "framecount"}, the builders give the names frame, fDir,
		// "", "", activity, overlay, noise, framecount; the textures mask, then res/raw/noise.png;
		// and one overlay lookup table.
		super(buildParams(types), buildTextureList(types, mask), buildBlendLuts(types));
		
		this.id = id;
		this.name = name;
		this.vertexShader = vertexShader;
		this.fragmentShader = fragmentShader;
		this.order = order;
		this.icon = new BitmapDrawable(icon);
		this.description = description;
		this.sticky = isSticky;
		
		this.moduleId = moduleId;
		this.menuName = menuName;
	}
	
	private static String[] buildParams(String[] types) {
		// Type i lands at index 5+i, which is why updateUniforms starts its scan at 5; slots 2 and
		// 3 get empty names.
		String[] fparams = new String[types.length+5];
		fparams[0] = "frame";
		fparams[1] = "fDir";
		fparams[2] = "";
		fparams[3] = "";
		fparams[4] = "activity";
		for(int i = 0; i < types.length; i++) {
			fparams[5+i] = types[i];
		}
		return fparams;
	}
	
	private static String[] buildTextureList(String[] types, String mask) {
		List<String> textures = new ArrayList<String>();
		// The mask always comes first. Only the nine listed tags add a texture, and a repeated tag
		// adds its texture again; other tags, blend tags included, add nothing.
		textures.add(mask);
		for(int i = 0; i < types.length; i++) {
			if(types[i].equals("corner")) {
				textures.add("res/raw/corner.png");
			} else if (types[i].equals("cornerblue")) {
				textures.add("res/raw/corner_blue.png");
			} else if (types[i].equals("light")) {
				textures.add("res/raw/light.png");
			} else if (types[i].equals("moon")) {
				textures.add("res/raw/moon.png");
			} else if (types[i].equals("noise")) {
				textures.add("res/raw/noise.png");
			} else if (types[i].equals("oldmovie")) {
				textures.add("res/raw/oldmovie.png");
			} else if (types[i].equals("plastic")) {
				textures.add("res/raw/plastic.png");
			} else if (types[i].equals("polaroidlight")) {
				textures.add("res/raw/polaroid_light.png");
			} else if (types[i].equals("polaroid")) {
				textures.add("res/raw/polaroid.png");
			}
		}
		return textures.toArray(new String[0]);
	}
	
	private static char[][] buildBlendLuts(String[] types) {
		List<char[]> luts = new ArrayList<char[]>();
		// Only the eight blend tags add a table, in tag order, and "reflect" takes the divide
		// table; with no blend tags the result is an empty array.
		for(int i = 0; i < types.length; i++) {
			if(types[i].equals("overlay")) {
				luts.add(BlendLuts.getOverlayLut());
			} else if (types[i].equals("softlight")) {
				luts.add(BlendLuts.getSoftLightLut());
			} else if (types[i].equals("screen")) {
				luts.add(BlendLuts.getScreenLut());
			} else if (types[i].equals("colordodge")) {
				luts.add(BlendLuts.getColorDodgeLut());
			} else if (types[i].equals("colorburn")) {
				luts.add(BlendLuts.getColorBurnLut());
			} else if (types[i].equals("vividlight")) {
				luts.add(BlendLuts.getVividLightLut());
			} else if (types[i].equals("pinlight")) {
				luts.add(BlendLuts.getPinLightLut());
			} else if (types[i].equals("reflect")) {
				luts.add(BlendLuts.getDivideLut());
			}
		}
		return luts.toArray(new char[0][]);
	}
	
	@Override
	public String getVertexShader() {
		return vertexShader;
	}

	@Override
	public String getFragmentShader() {
		return fragmentShader;
	}
	
	@Override
	public Drawable getIcon() {
		return icon;
	}

	@Override
	public String getDisplayName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void markFinished() {
		finished = true;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public boolean isSticky() {
		return sticky;
	}
	
	@Override
	public int getEffectId() {
		return -id;
	}
	
	public int getOrder() {
		return order;
	}

	@Override
	public void initDefaultUniforms(Object[] shaderUniforms) {
		// Slot 3 gets the vector (1, 1, 0, 0) and slot 4, the "activity" name, gets 1; the tag
		// slots are then filled from the current state.
		super.initDefaultUniforms(shaderUniforms);
		shaderUniforms[3] = new Vec4(1.0, 1.0, 0, 0);
		shaderUniforms[4] = 1;
		updateUniforms();
	}
	
	public void updateUniforms() {
		// texture units 0 and 1 are taken, extra textures start at 2
		int texId = 2;
		// Reads names from shaderUniforms and writes each value at the same index of
		// shaderUniformValues; a tag with no branch here keeps its previous value.
		for(int i = 5; i < shaderUniforms.length; i++) {
			if(shaderUniforms[i].equals("framecount")) {
				shaderUniformValues[i] = frame*1.0f;
			} else if(shaderUniforms[i].equals("random1")) {
				shaderUniformValues[i] = new Vec4(random.nextFloat(), random.nextFloat(), random.nextFloat(), random.nextFloat());
			} else if(shaderUniforms[i].equals("random2") && frame%10 == 0) {
				shaderUniformValues[i] = new Vec4(random.nextFloat(), random.nextFloat(), random.nextFloat(), random.nextFloat());
			} else if(shaderUniforms[i].equals("random3") && frame%20 == 0) {
				shaderUniformValues[i] = new Vec4(random.nextFloat(), random.nextFloat(), random.nextFloat(), random.nextFloat());
			} else if(shaderUniforms[i].equals("random4") && frame%100 == 0) {
				shaderUniformValues[i] = new Vec4(random.nextFloat(), random.nextFloat(), random.nextFloat(), random.nextFloat());
			} else if(shaderUniforms[i].equals("ratio")) {
				shaderUniformValues[i] = Float.valueOf(ratio);
			} else if(shaderUniforms[i].equals("zoom")) {
				shaderUniformValues[i] = zoom;
			} else if(shaderUniforms[i].equals("device")) {
				shaderUniformValues[i] = 1;
			} else if(shaderUniforms[i].equals("focus")) {
				shaderUniformValues[i] = new Vec2(focusX, focusY);
			} else if(shaderUniforms[i].equals("move")) {
				shaderUniformValues[i] = new Vec2(touchX, touchY);
			} else if(shaderUniforms[i].equals("pinch")) {
				shaderUniformValues[i] = 0.0f;
			} else if(shaderUniforms[i].equals("renderperiod")) {
				shaderUniformValues[i] = state;
			} else if(shaderUniforms[i].equals("overlay")
				|| shaderUniforms[i].equals("softlight")
				|| shaderUniforms[i].equals("screen")
				|| shaderUniforms[i].equals("colordodge")
				|| shaderUniforms[i].equals("colorburn")
				|| shaderUniforms[i].equals("vividlight")
				|| shaderUniforms[i].equals("pinlight")
				|| shaderUniforms[i].equals("reflect")
				|| shaderUniforms[i].equals("corner")
				|| shaderUniforms[i].equals("cornerblue")
				|| shaderUniforms[i].equals("light")
				|| shaderUniforms[i].equals("moon")
				|| shaderUniforms[i].equals("noise")
				|| shaderUniforms[i].equals("oldmovie")
				|| shaderUniforms[i].equals("plastic")
				|| shaderUniforms[i].equals("polaroidlight")
				|| shaderUniforms[i].equals("polaroid")) {
				// Texture and blend tags take units in tag order, so for {overlay, noise} overlay
				// gets 2 and noise gets 3. The count restarts at 2 on every call, so the units
				// stay the same from frame to frame.
				shaderUniformValues[i] = texId++;
			}
		}
	}

	@Override
	public boolean isFrameDependent() {
		return true;
	}
	
	private float ratio = 0.5f;
	
	@Override
	public Object getValue() {
		return ratio;
	}

	@Override
	public void setValue(Object value) {
		// A non-Float value throws ClassCastException, and null throws NullPointerException on
		// unboxing; in either case ratio is left unchanged.
		ratio = (Float) value;
		updateUniforms();
	}

	@Override
	public String getName() {
		return "Activity/"+name;
	}

	@Override
	public BaseOverlay[] createOverlays(Context context) {
		InteractiveBarOverlay barOverlay = InteractiveBarOverlay.getInteractiveInstance(context);
		barOverlay.setFilter(this);
		overlays[0] = barOverlay;
		
		return overlays;
	}

	@Override
	public void setFrame(int frame) {
		super.setFrame(frame);
		// Runs after super.setFrame so that framecount and the periodic random refreshes use the
		// new frame.
		updateUniforms();
	}
	
	public void setToggleListener(ToggleListener listener) {
		this.listener = listener;
	}
	
	public void setEnabled(boolean state) {
		if(listener != null) {
			// The listener sees the old state both in oldState and through isEnabled, because
			// enabled is written only after it returns; it is called even when the state does not
			// change.
			listener.onToggle(enabled, state);
		}
		enabled = state;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	@Override
	public void activate() {
		super.activate();
		updateUniforms();
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		updateUniforms();
	}

}
