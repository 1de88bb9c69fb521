/*
 * Defines the old-movie camera effect. It passes the Effect base nine shader uniform names and one
 * texture path, and sets starting values for the noise switch and for the noise and scratch
 * strengths. A single control value, edited by an interactive bar overlay, is read through
 * getValue and written through setValue, and setValue writes both strengths together. Each call to
 * getShaderUniformValues draws two new random coordinate pairs before returning the shared array.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.gl.Vec2;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

import java.util.Random;

public final class OldMovieFilter extends Effect {
	
	/**
	 * Single-slot array that createOverlays fills with the bar overlay.
	 */
	BaseOverlay[] overlays = new BaseOverlay[1];

	/**
	 * Supplies the random coordinates that are rewritten on every getShaderUniformValues call.
	 */
	private Random random = new Random();
	
    public OldMovieFilter() {
		// The order of these names fixes the indexes used below: noise is 4, randomCoord1 and
		// randomCoord2 are 5 and 6, and noiseFactor and scratchFactor are 7 and 8.
		super(new String[]{"frame", "fDir", "fAdj", "tAdj",
                "noise", "randomCoord1", "randomCoord2", "noiseFactor", "scratchFactor"},
				new String[]{"res/raw/oldmovie.png"}, (char[][]) null);
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_oldmovie);
	}

	@Override
	public String getFragmentShader() {
		return "I5onZGWtONlU]3W[DvJ}_\\Ppe3m\u007finBz\\Y[qgZ1\u0080QH\\ui7K5Ryplb_:sfYbSGRr5enlui8PtOQOqeYKxZXQzTGCtirJxZTwWJr^lkusuirgjjs[kTmKrU7>{]GtTGo[ihrprfodggpXrQjH2Q3:\u0081cMzPCn0SgZ5s_r=zdSE\u0083ZW8}gJZyNsVmkt?sh6Y@HSs6fomvj9QuPH\\nY\u0083JkjsKz\\I<tW9@zenQyPw9RfY>r^q<yc\\D:b_R{LNRjhqU{eVTzd3KpOsxNKl8QeX=q]p;\u0082b[CthK>jjIE~h6p|^Ycq\\5U{fl{QDq;\u007f`8?xc<Qh^q{yZXYpdmBvk9]J]ZN8h7NoQTE~SWn7ITt7gpnmk:RvQH\\ui7K5LNVpenF0a9oH[XV6f5L=EZowU7SycwW7NOc|f4H2IKSmluM7^6lOb_S3c<IjVYJyNL[8JUt|P2N~hrR2IJ^wk9M7NPNrgpH2Y;qJ]ZN8h7OSeo[mlvVrMK5jSV:\u007fPC?ji7S|][SmjK_mb;[wlrwWJk7PY;B{f5Tkkt\\lU~Huk^5mk9]p\\kH;RJ^p[{PoNK9\u0080W[l{LJE~TXo4NKFwUoFxNKp9KVvrf47\u007fkJF2ZWT~OQOujMsmmP9|^WH;RJ^p[{PoNK9<LID\u007fSmpuPDIxNqn7ITsSFnZvi\\Sjh[GqejmyEZp9KVuQM\u0080@ka9]3JKSycP9\u0080QH\\xcrFjj^N\u0081c`;9PHDxeHX{LM@qLNbxZGW}NOc\u0082Y`7qGRqjOJp4\\YV6MNV|fI<yJH2ggJZ4fJZy[UONSJ^}^[2lTGCtW9@}_Hm@HSrNbu\u007f}^\\Sji7S|][SmjK_mb;[wlsqxdm_~i7ZgSVGyMqDoM\u0080J~_8PhhKSrVsKoeH;\u0082O\u00808QDY9RE\\:~OPFkaJFz[4LndGOxDYxJhqYsRkI}^7OqgJRqLJ4i_sOq\\5TsiJRxcvYpM\u0080J}^[6oc;:Lh6=z\\FEyPw9RKHCnIKSmluM7^6k|iHC@MOSkirV|fWU{e4LqPS8:W~6OREJkPG[th6J4KMUodmO9`8nW`]{4\\UF9PDQvUHCxIFh4\\Zh4fZJpOtWvjs>rg5X{LNVpenF0a9npNvQhOrFz[4LndGOxRoGkkNA~Y`;;caQ{]Vq:LWvRe3O\u0082YaYsfH\\jhL\\nIG1pO\\6{LI3h]ZJ~QEN}REJxIKSmluM7^6l_^[y2ZSn7ITsOl:V\u007f`^VpcOcqeIYuPD8mk^J8QEJyNK|kj8T}^\\TnaMaocQWsPTwWJmJkPCImk9\u007f}hm>{]5LmT~6kj8T}^\\TnaMaocQWsT}FNKlsSFgnvT}GEb_}oeX\u0080pfIXodmO~`M@xIJRxb;SnIFslk9M{fI{oEZohMJEpfoWqPiGzS5<vktWnPSDwmNV|gpSjQzD\u0081b_:sg54Fb:A~`JIjQzD\u0081b_:sg54Fb:A~`JMwRExgPC;\u0083N\u0082sSFiFgLIE;c`S3JLPhfoRiUXJ4\\Zh4fZJpOtWvjs>rg5X{LNRFb:A~`In7ITslQDIjgZYxbu@ti7[H[XV6f5LmYrFyZW<kSqLvLWvoJGBmnw9RKHCnIFAlQDJnb:\u0080~in5|^6MnPSE;c`S}PDIxMZAwRJNpdmZu`oBwRFAzPCr;MXwpKHCnfS3LIT4MJW?yJIQwkuashrUllOAlb;Skl`TnY`~rHSrkPCHi_r|z[YZg]6NpgVG:QHTzfEqmk9\u007f}hm>{]5LyJK}6fYW}_\\\\oLZslLWvRFQpLR{;pXOAlk9]zc`L6f47qGRqjOLGh]5<sg6MnPSE;c`S3LMk\u0080a_piPiG{][Cwb`X~hqX{LJIxMJo8OL>xIIQmlOuoJK>{dWkwktLyJGh{OspuPDIxN\u0081\u0080oNK9\u0081TU5NLWvoJGBmU~>iV8LyZyCreYW7^[6nZSE9i~Hlb_:8`^MUHkHiNKG3[XU~OPRrg6UlX[B}Qk\\iQTFmZ29\u0080bLyhMJEWJmJkPCHxL\u007fIV_\\7pd20ocPlviMXo[nx1b;[2YaYyc;=OLoBmREKrfI<hhGCthL\\lQE9ncvN}_L?wZ29}hqT}QohkRkHyMqD8OL6kTG5zOsxNKnAlQDIyM\u0080J[b_iz\\ZR2ZSEuat`r]6USFiFgLIEsg5{ydi:\u0081c;RiPj6kRFAzPCHtOPZsi\\OpN[Crf5Ts_Lr~jIzi_Lr~jInpKHCxIGJyPD{QDolVIjrrfH;PcvNvY;Byc<Ixcvlq\\UF9PH\\nY\u0083Rq\\4;|f5L{foejREJ|Pip9KVvA";
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_oldmovie);
	}

	@Override
	public int getEffectId() {
		return EffectType.OLDMOVIE.value;
	}

	@Override
	public void initDefaultUniforms(Object[] paras) {
		super.initDefaultUniforms(paras);

		// Noise is stored as a boxed Integer 1, while the two strengths are Floats. Both strengths
		// start at 0.2, which getValue reports as 0.5.
		paras[4] = 1;
		paras[7] = 0.2f;
		paras[8] = 0.2f;
	}
	
	@Override
	public Object[] getShaderUniformValues() {
		// nextFloat returns values in [0, 1), so each pair lies in the unit square. New Vec2
		// objects replace the old ones on every call.
		shaderUniformValues[5] = new Vec2(random.nextFloat(), random.nextFloat());
		shaderUniformValues[6] = new Vec2(random.nextFloat(), random.nextFloat());
		return shaderUniformValues;
	}

	@Override
	public Object getValue() {
		// Reads only noiseFactor and scales it back to the control range, for example 0.2 / 0.4 =
		// 0.5. A non-Float in slot 7 throws ClassCastException.
		return ((Float) shaderUniformValues[7]) / 0.4f;
	}

	@Override
	public void setValue(Object value) {
		// Multiplies the control value by 0.4 and stores the result in both slots, so 1.0 becomes
		// 0.4 and 0.5 restores the 0.2 default. The value must be a Float.
		shaderUniformValues[7] = shaderUniformValues[8] = ((Float) value) * 0.4f;
	}

	@Override
	public String getName() {
		return "OldMovie";
	}
	
	@Override
	public BaseOverlay[] createOverlays(Context context) {
		// The overlays array is reused, so every call returns the same array.
		InteractiveBarOverlay barOverlay = InteractiveBarOverlay.getInteractiveInstance(context);
		// The overlay is pointed at this filter before it goes into slot 0, which replaces
		// whatever an earlier call stored there.
		barOverlay.setFilter(this);
		overlays[0] = barOverlay;
		return overlays;
	}

}
