/*
 * Drives a camera filter that draws a rainbow layer through the shader base class, feeding it
 * uniform values by position in the name list given to the constructor. Each frame, setFrame picks
 * which two rainbow images to show and how far the crossfade between them has run. pickIndex
 * chooses a new image that differs from the two current ones. A toggle overlay switches between
 * two modes. Each mode uses its own set of image indices, and a switch restarts the pair choice
 * from frame zero.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.BitmapToggleControl;
import com.callarel.gl.Veci2;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

import java.util.Random;

/**
 * The RainbowEffect is an effect that adds a rainbow at front.
 */
public class RainbowEffect extends Effect {

    public RainbowEffect() {
        // Uniform slots follow this name order: slot 6 is mode, 7 is sel (the image pair), 8 is
        // ratio (the crossfade fraction). Every index written below relies on this order.
        super(new String[] {"frame", "fDir", "fAdj", "tAdj", "noise", "light", "mode", "sel", "ratio", "overlay"},
              new String[] {"res/raw/rainbow.png", "res/raw/light.png"},
              new char[][]{BlendLuts.getOverlayLut()});
    }

    @Override
    public String getVertexShader() 
    {
        return "YaY9jsqll`XtOQ[mb\u0082QhgJ={Ry1T][S3dmupfZRnIK_q\\|MndkU{foR9KVv:a_O>c`;wRJ^p[{LmctTzenQ8JUu9`^N=b_:vQI]oZzKllMU{foR9Jr^lkusuirgjjs[kUHD\u0081Z29\u0080bLyOLm9RfY>r^q<yc\\Dxdm_oNqEvZGm\u0082O\u00808QeX=q]p;\u0082b[C9a^Q1RI]EcPo8IqY~gZZvkt6kkt\\lVIE9X_WxO\u00808QEZp3cvtsg6N|MNt8`]PyJLTpdD{NLWvVIpPvjtT4KMas^~Ope3OqeHWnPSE;c`S|OML{O\u0083N}QDI{Or<zNqn7Hiu9a^QzKLX~[3WzMNt{gFB\u0080TGC9a^QzKLTzenQqh{rNlu]mVoC\u0080b`WnPSEsg6NsT{rNi\\[pezC@TWHzM_xNKlsOlu]3JH2gfoW7NKxggpXrQjnz[3Gt`Y>6PCHyMpm@HSrNnW]vk9\\ifYbwl\u0081J=QTE\u0082K]vVIjqMjs[1RF0odm_5LIvoenVpOrl\u0082Y;O|^W<4MqL{OLGxLol?GRqMm`\\uj8[heXavk\u0080I<PSD\u0082K]vVIjqMjs[1RF0odm_5LIvoenVpOrk~Rk~ml:VnbO^yfUp9KVuQgZVyd2Uli\\[pezC@TWH2K]vSFQm\u0082ZXYpRUGz\\ZQhO\u0082B8`]PyLNVp[X\u0080tRpixIKSmb_}qOwtvW~uQgZVyd2Uli\\[pezC@TWH3L^wTGRny[YZgSVH{][RiPyC9a^QzMOWq\\Y\u0081uSqjwVo5vQIQk`]{oMurtU|sOoX^wl:]jgZYxc\u0082A>RUF2K]vSFQm\u0082ZXYpRUGz\\ZQhO\u0082B8`]PyLJE~REK\u007f`8Ly[T9<KoJyLZsPC_6pdHPlQHnmTLSjVZ0oO\u0082l?FgnJgpX8OM7lkt\\2IFsllu]mVoi\u007f`8Ly[T9;UHD\u0082Y;O|^W<5NrM|O]vSFX9sgKSoJKqpMOVmY]3hSFl?FgnJgpX8OM7lkt\\2IFsllu]mVoi\u007f`8Ly[T9;TnIxLIE\u0083Z2Fs_X=6OsN}PTwTGY9REaQmmQW\u0080joC\u0080b`W>Ew9UHi5Nlu@t`IE}^[m~QDslm\u00808QD_ixX9Iyd2l8gZ9|MK5jiL?}T{3LIlVvbu<ka^]jX8~lZVSQDomwkM@Ug6RrhKqycrEBOPZ0ktL{f4\\xcv8uRVyOLmu9a^QzKMaKg6NsNL6ka9\u007fm][WzfIoV`^lLh6=z\\FAzgKp9JmWsgpTt`mxNKltvbqktXOu\u0080TrknPT4iREu>EZkUHipL`qQwluXoQTExdkU{foRs_pHmjo68kZAwRI]EcPovmwlxO\u00808QD`7qeIQmRIonKL`KfZIxeDI<PSD\u0080S[tTGhoK_pPvktWnPSDwmv^nMpj8W9@}_H7:THGvT\\\\Fb;SnLtmyLs_G[HqxeIngN\u0081KrU\\TuSqs8QUxJj]Y|g5Xob_^s_pTtin57NL6=JHKul\u007f7PCXtsV8?|^GB?LIk9a^QzMKJyM__Ie4LqOwpuPDM|PXbLh7OtRpmyLs_G[HqxeIngN\u0081KrU\\TuSqs8QUxNKlt?]Zxz\\UGq]lpoSJp{OwpiUY9nM\u0080t=EZoKHYcMi8PkPD8mTL`r]}NwVY=ukrRxcvY~kZwpfmW}hqTyfEtwctLqdi:<eTE{LMaI]JszgqfrSz2KHZ1uiMUqLMsrOPZEj^M|iHC@TWH2K]vVIjqMarRxcvYpRUFoenVpOrk\u007fSl99X:A~`I8:TGC9X:A~`I8;TWwvY`XyMuo6MJwp\\mOtgl=7i~q:LWvRh[Wze3Vmj]\\q]nRrgl=5LJ4;RFUul\u007f7PCXtsV8?|^GB?LIk9a^QzMKJyM__Ie4LqOwtyJHGvT\\\\Fb;SnLtmyLs_G[HqxeIngN\u0081KrU\\TuSqs8QUxNKlt?]Zxz\\UGq]lpoSJp{OwpiUY9nNqo8JUtPC^^Hd3KpKI3hOQ[mb\u0082IrhoO\u007fjsV{hGxgPS7yelV|gpSxeTor^oGlin57jYJvQH\\DbOxulvkwX\u007f7PC_6pdHPlQHnmTK_JeYRwnCH;Y\\C:S[tTGhoK_pPvktWnPSDwmv^nMpj8W9@}_H7:TGC9X:A~`I8:SVvuX_WxLtn5LIvo[lNsfk<6h}p9KVuQgT4MJksuapjsWNt\u007fSqngSW7lUHn7HipLjKSydmZgSVH4S5<y[Dx0Y`XyMuo6MJwpfGGlin59k\u0081|OL^5ocQOuPGmvSJ^IdXQvm\\C@TWHzM_xNKlsOmNV|gpSjVYK7_\\O\u0082KMaKg6NsQol{LJIxL^^Hd3KpNvoqNvZB`Mv}jNslS|F0Y`XyMuw<O\u00808QD`7qeIQmRIonKL`KfZIxeTEBVYJ}PX{QDolRfGO\u007fjsVmY\\D:b_R{NLKzN``Jf5MrPngvQEN}QYcMi8PkSqnpMuYK_Lu|iMrkR{E9X_WxLtv;X\u007f7PC_6pdHPlQHnmTK_JeYRwnSDAUXI}PX{QDolRfGO\u007fjsVmY\\D:b_R{NLKzN``Jf5MrPnkzKMaKg6NsQohtQoSEcPovmQloL\u007fI3RY[rPnp5Ry1TGY:thLTpKLrqNOcNi]L{hWH;Y\\C7PX{QDolRfGO\u007fjsVmY\\D:b_R{NLKzN``Jf5MrPngvQI]Gc<JoMurtQoSEcPovmQloL\u007fI3RY[rPnp5Ry1TGY:thLTpKLrqNOcNi]L{hWH;Y\\C8QY|REpmSgHPvktWnPSE;c`S|OML{OaaKg6NsQol{LJIxL^^Hd3KpNvoqNvZB`Mv}jNslS|F0Y`XyMuw<O\u00808QD`7qeIQmRIonKL`KfZIxeTEBVYJ6OazPCnkQeFN~irUlX[C9a^QzMOcMi8PkSqjyJHGvT\\\\Fb;SnLtqsPnRDbOxulPknK~H2QXZqOwy4Qx0SFX9sgKSoJKqpMNbMh\\KzgVG:X[B9RZsSFgnJhIQwluXoQTF2ZWT}PH\\Fb;SnLtqvQI]Gc<JoMunpMuYK_Lu|iMrkR{E9X_WxLtv;X\u007f7PC_5QDo1TGYSGc<JoMuo6MK5j`M@Xb_|sh6ZsQohwRJVJf5MrMJslk9UmkN]sT{3LI[KIe4LqOwy4KI3h^K>V`]zqf4X{OwtyJLXLh7OtOLunc;WocPUuV}5NnQ1T";
    }        
    
    @Override
    public String getFragmentShader() 
    {
        return "I5onZGWtONlU]3W[DvJ}_\\Ppe3m\u007finBz\\Y[qgZ1\u0080QH\\ui7K5Ryplb_:sfYbSGRr5enlui8PtOQOqeYKxZXQzTGCtirJxZTwTh[6t`s>{eTFz[X9~hK[zOtWnbu@ti7Z7HpX}fYc\u007fjs5ji7KydGymlrNMPGyq]5k7T{s6fomvj9QuPHPhfZBy[YR{UHD~js[zdGG6SzqQDvbpeomycvkndm_oNqEvY;B\u007faKxNKs_mlvtvjshkkt\\lUnB6U7>{]GtQenFyfYu|^}G3[XU5LNRFb;SnO\u0080wTh[6t`s>{eTFpdnQhfYBq]WzMk^9wcvA~hWIpdG:pfEK~_]Uui\u007fzPCnp4\\YV\u0080QHLy[X=l\\IoobPRnbqk9a^Q{LMLyJL`r]}Ri^mu>Epny[Y[2cv<geXN<KLKxYro8Iq3LIq]oZzOp[nxljsWKg5{ydkQ2cv<oenVpO\u0082BnLIE;c`S}NORri|sObqDANOWz[X9~QHKxIK_q\\|QpNrE\u0081TW~mmv^nM\u0080oyMpmyPwxJgpX8j^N}NO:pgFgrQT8zMJk\u007fSl9oLYBoLYtyJHC|O]vSiVuRfoWqPyCpdGW|^JRlkt\\nbqk9a^Q{LMLyJL`r]}Ri^mu>Epny[Y[2cv<gNLKzKH2gNKl\u0080TmJxIJIsNKtmTHGvQD8mbqnpM[tQgTsPdmBvbKGu`]ovSFkRgzqMkt\\lU~H2b:UlX[C7_]k7i]MsRmZo[oKmk^Y|MNbLh7OtQT9\u0080b:Q8Ijr6^[N8OPN~js[zO\\C@MO[mnHT5foV\u007fYLnsfYmxdC~mmNV|gpSsT{rNlu]mWJFjh7_qflQhTWI3[Yq3eYSoNsVuir=qf4WzKMQEk:RmUsm>M[tQD``r]}Vmb:A7_]L\u0080QE9ndGW;mQW\u0080b\\LKPG6zcaUqOLH{T6=z\\E>8j\u007fr;LmxJhK>lQE9nYv\u0080thqURc`jukN^yLNZva\u0080\u007fndm_oN\u0081pwVZY9SFAzO]X{LI7~S|oqRypLjM@nIG1p[nxljsWKg5{ydkQ2cv<oeH;sQDJ6^[N\u0082KH68TGxgOsl\u0080TGB{RFAuRVyLIjr6^[N\u0082IKW{fEJ=JL`r]}RqPS7uV}tPdG2wUsNoQTF0b`n0l`PlUpSrf5]odm\u0081qhW~mmv^nMpjpd3[mlrIxcr{jjM@nLtOyLY>{RypLjM8}QncpRUG1cao1maQmVqTsg6^penxhiX\u007fndm_oNqkqe4\\ncsJy[zyhhK>lTqfrO\\7sT{rNlO:\u007fSpKlX[C7_]k7i]MsRmZoc<Zlkt~neT{jjs[kTmqmk:btioFu`oxggJ=kSpKuRU:qRypLjM@nIG1pdWs9RJV|]|{jjM8}QDJnb;cujpGvaZovVol?FgnvT7W}^}F9PESvb_:sY<BnY;u7jYq3c;VyJKSyenV\u007fTW<y[3JwRGKxZW<k[4\\ncv\u0080pgV}la9@6^\\K}QnEzNr]sT{rOL]onKL7{]JYpRV6kTWs<CnkQenVpO\u0082B6f4O\u0081RF0oenVpO\u0082g{Oro8IjqMkNAoN[6}NL6kkN^8jN^}_YSHMNA7_]Mz[YtyJL`r]}Nwb:A7_]L\u007fSqLyJLX~_~;\u0082KXszekzMJUq3c;V~RodgSVH2ZXp2dXRnMrUth7_qfoyijY\u0080oenVpOrlrf5]odjO~`\u007f~mmP9qOvkwTW<nO\u0080wSFXZva\u0081N}^mJ=JLXtkO[2cv]|VIk}irZycPF5OLH4\\YV\u007fRIQwmv^}Rk<iQDJ4d2M|]lsuSpK<CnoKHZZla\u0081VmmP9qPiF9PH\\nY\u0083NwVY=qRypLI[SyZzKzejG:QIUqhLX9jsZySFhzfoW\u0080jMM<LIE;c`S|OPN~js[zO\u00825|PCI3c;V{fkrtRpK<CnkQeH;sRk<nIG1pfIY=eIY\u0082ZTNMRI<2ZXRu`^otOQ[mb\u0082Ir]5<2ZXQ{OvkzKMY\u007f`\u007f<nKXsz\\|wTGRn0j8S|PmRiUXJ4\\Zh4fZJpOtWvj9ashq{kl[xggpXrQjnjh7_qflUz[j}llOBpNuPpMZ5lW~uREZl8h6QhTWIwj^kvlOBpOr{jjM@nMZwpenF0i\\:xO\u0080wSi\\X{f4Wna^]rfYBq]VG:X[B\u007fRZsPCXt6fZAlX[CpdGW|^JRlkt\\nbqk7g5PsNOW}irZyNq8\u007fa9PpQxoKHZZla\u0081VmmP9qPSDANO:xeDp2b:UxIKW{fE\u0080oZ299a_N\u0081UrIsT{rNKX@zfoWqPyC7g5PxIG1pSpznbuYYlOOsfZR7PHTz[zyh]5<2ZXQzNKGDjM]xZFNrgpXthm\u0080oZ299a_N\u0081UrIsT{rOLWs5eYJkWZBocPV{]IQkjs[mkpj6f4O|MNV|hqY\u0082M\u0080=z\\4KuV}tPC__q\\|QhhK>lUnA>KL7ulKm9i7RuPHTxcL}la9@6^\\K\u007fSpGqRypLIV>xdm_oN\u0081K5e3N\u0081RF0oRoymktXXkNNreY[6OQSyZyxg\\4;;caPzNKGDjM]xZFNrgpXthm\u0080oZ299a_N\u0082LsJtU|sOL^V|]|EBOP1yfEq3c;V\u007fSFB6f4O\u0081UHD\u0081b`Xxb\u0081t=DomBIjuQ[3ygUsOq]3O\u007fiL?|PnJr]pGhTWI5]ZM7PHTz[z7~`8O|MKJyLZsPfSrA";
    }
    
    @Override
    public void initDefaultUniforms(Object[] uv) {
    	// The base class fills its defaults first; the lines after overwrite only the slots this
    	// effect needs.
    	super.initDefaultUniforms(uv);
    	uv[4] = 1;
    	uv[5] = 2;
    	// The field and slot 6 are set together, so the index range that setFrame reads matches
    	// the mode value the shader gets.
    	mode = 2;
    	uv[6] = mode;
        uv[9] = 3;
        // Picks the first image pair and a ratio of 0, so the uniforms have valid values before
        // any frame is drawn.
        setFrame(0);
    }    
    
    @Override
    public BaseOverlay[] createOverlays(Context ctx) {
		// The overlay array is built once and cached; later calls return the same toggle.
		if (selectors == null) {
			final int size = 1;
			selectors = new BaseOverlay[size];
			
			BitmapToggleControl bt = new BitmapToggleControl(ctx);
			// Frame 0 of the toggle is the mode-2 image and frame 1 is the mode-1 image, matching
			// the index test in onChanged.
			Bitmap[] bms = {BitmapFactory.decodeResource(ctx.getResources(), R.drawable.camera_rainbow_selector1),
							BitmapFactory.decodeResource(ctx.getResources(), R.drawable.camera_rainbow_selector2)};
			bt.setFrames(bms);
			
			bt.setListener(new BitmapToggleControl.ToggleListener() {
				
				@Override
				public void onChanged(int idx) {
					// Clearing both indices makes setFrame(0) pick a fresh pair inside the new
					// mode's range, instead of keeping indices from the old range.
					firstIndex = -1;
					secondIndex = -1;
					if (idx == 0) {
						mode = 2;
					} else {
						mode = 1;
					}
					shaderUniformValues[6] = mode;
					setFrame(0);
				}
			});
			
			selectors[0] = bt;
		}
    	return selectors;
    }
    
    /**
     * Mode 1 uses four images (indices 0..3); mode 2 uses five images, sent to the shader as 4..8.
     */
    private int mode = 2;
    private BaseOverlay[] selectors;
 
	private Random rand;
	
	   
    /**
     * Hold -1 until a pick is made; setFrame treats any negative value as "choose now".
     */
    private int firstIndex = -1;
    private int secondIndex = -1;
	
    // random index in [0, range_size) that avoids not1 and not2 where possible
    private int pickIndex(int range_size, int not1, int not2) {
		if (rand == null) {
			rand = new Random();
		}
		// The bound is (n-1)·n·(n-2), so one draw can be reduced mod n, mod n-1 and mod n-2.
		// range_size must be at least 3, or the bound is not positive and nextInt throws. With n=5
		// the draw is in [0,60).
		int val = rand.nextInt((range_size-1) * range_size * (range_size-2));
		int ret = val % range_size;
		if (ret == not1 || ret == not2) {
			final int adj = val % (range_size-1);
			// Maps a value in [0, n-1) onto [0, n) while skipping the first rejected value.
			// Example: n=5, val=47 gives ret=2. If 2 is excluded, adj=47%4=3, which moves up to 4.
			ret = (adj >= ret) ? (adj+1) : adj;
			if (ret == not1 || ret == not2) {
				final int adj2 = val % (range_size-2);
				ret = adj2;
				// Last fallback: a value in [0, n-2) is moved past both excluded values in
				// ascending order. Continuing the example with not1=2 and not2=4: adj2=47%3=2,
				// which is ≥2 so it becomes 3; 3 is below 4, so 3 is returned.
				if (ret >= Math.min(not1, not2)) ret++;
				if (ret >= Math.max(not1, not2)) ret++;
			} 
		}
		
		return ret;		
	}
	   
	@Override
    public void setFrame(final int frame) {
    	// pick a new pair of rainbow selections every 40 frames
    	super.setFrame(frame);
    	// cycleFrame runs 0..39; the pair changes only when it wraps to 0.
    	int cycleFrame = frame % 40;
    	
    	// The range follows the mode field, so the field must be updated before this runs after a
    	// mode change.
    	int range = (mode == 1) ? 4 : 5;
    	// After a reset both indices are -1. Example: first=pickIndex(5,-1,-1) gives some value,
    	// then second is picked to differ from first.
    	if (firstIndex < 0) {
    		firstIndex = pickIndex(range, secondIndex, -1);
    	} 
    	if (secondIndex < 0) {
    		secondIndex = pickIndex(range, firstIndex, -1);
    	} 
    	// At each wrap, the old first index becomes the second and a new first is chosen away from
    	// both old ones. The shader therefore gets (new, previous) pairs that share one image from
    	// cycle to cycle. This also runs right after a reset, since a reset always calls
    	// setFrame(0).
    	if (cycleFrame == 0) {
    		final int oldSecond = secondIndex;
    		final int oldFirst = firstIndex;
    		firstIndex = pickIndex(range, oldFirst, oldSecond);
    		secondIndex = oldFirst;
    	}
    	if (range == 4) {
        	shaderUniformValues[7] = new Veci2(firstIndex, secondIndex);    		
    	} else {
    		// Mode 2's five images sit after mode 1's four, so its indices are shifted by 4.
    		// Example: a pair (2,0) is sent as (6,4).
    		shaderUniformValues[7] = new Veci2(firstIndex+4, secondIndex+4);
    	}
    	// Fraction through the cycle, from 0 up to 0.975 (39/40); it never reaches 1 because
    	// cycleFrame wraps first.
    	shaderUniformValues[8] = cycleFrame * 1.0 / 40.0;
    }    


    @Override
    public Object getValue() {
        // Exposes the mode uniform (slot 6) as the effect's value.
        return shaderUniformValues[6];
    }


    @Override
    public void setValue(Object val) {
        // Only slot 6 is written here; the mode field that setFrame uses for its index range is
        // left unchanged.
        shaderUniformValues[6] = val;
    }
    
    @Override
    public Drawable getIcon() {
    	// Both the icon and the display name come from app-wide resources, not from a passed
    	// Context.
    	return VidaApp.getAppResources().getDrawable(R.drawable.cf_rainbow);
    }

    @Override
    public String getDisplayName() {
    	return VidaApp.getAppResources().getString(R.string.cf_rainbow);
    }
    
    @Override
    public String getName() {
    	// A fixed internal name, separate from the localized display name below.
    	return "Rainbow";
    }
    @Override
    public int getEffectId() {
        // The numeric id comes from the shared EffectType enum.
        return EffectType.RAINBOW.value;
    }
}
