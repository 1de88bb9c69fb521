/*
 * Feeds a bitmap from a CameraWeather view into the shader as a dynamic texture, and shows or
 * hides that view as the effect is activated, deactivated, paused and resumed. getBitmaps hands
 * out a new bitmap, and bindBitmap stores a texture only for that same bitmap, in the slot after
 * the static textures. Uniform slot 4 holds exposure, slot 5 a weather draw mode and slot 6 an
 * overlay flag. getValue and setValue shift exposure by 0.5, so a value of 0.5 means zero
 * exposure.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.callarel.camera.CameraWeather;
import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public class WeatherEffect extends Effect {
    BaseOverlay[] overlays = new BaseOverlay[1];
    CameraWeather weatherView;

    public WeatherEffect(CameraWeather view) {
        // The uniform order fixes the indices used by initDefaultUniforms, getValue, setValue,
        // activate and deactivate. There is one asset file, no raw buffers and one dynamic
        // texture.
        super(new String[] { "frame",
                "fDir",
                "fAdj",
                "tAdj",
                "exposure",
                "weather",
                "needoverlay", },
                new String[] { "res/raw/weather_retrieving.png", },
                new char[][] { }, 1);

        weatherView = view;
        // The view stays hidden until activate runs while the effect is paused.
        weatherView.setVisibility(View.INVISIBLE);
    }

    @Override
    public Drawable getIcon() {

        return VidaApp.getAppResources().getDrawable(R.drawable.cf_weather);
    }

    @Override
    public String getDisplayName() {

        return VidaApp.getAppResources().getString(R.string.cf_weather);
    }

    @Override
    public int getEffectId() {

        return Effect.EffectType.WEATHER.value;
    }

    @Override
    public String getFragmentShader() {

        return "I5onZGWtONlU]3W[DvJ}_\\Ppe3m\u007finBz\\Y[qgZ1\u0080QH\\ui7K5Ryplb_:sfYbSFnZhgqoqencpfoWqPiGnQ3:\u0081cMzMktL\u007fl_qxZyC9a^QzKMYMi8PkV}tQeX=q]p;\u0082b[C\u0081b_6{eHX\u0081VqTkauQigZU<Cu]xa^^zen0od2FtiL~rgmSHKMks^\\Ts_]L=Doq4dmuth7O}NOc|f4H2IJZ4eH;\u0083eYSoPwy2busrf5M{LMazd2F0QH7q]ZRxdm_~hKK:W~uRfo:xZCIwb_qxKHmpgzmTGYcu`\u0080UllOBpKI3hhK[5gK[z\\VPETK_~_\\3mUHDuX:A~`InujsinO\u0080wSgpXrREK8h6QhTWI3[Yq3eYSoNsVuk9]kkNpncr{jjKSydmZpQxoOLmu7g5PgSVHvi]jukNAoMJF0j8SjQzDtkOK{f5Y\u0082ZSziiL?mTX{NKVuQeH;sNL6ki\\n4MO[wb\u0081\u0080oe3:rPnJr]l\u007fnb_qxKMk}^}:pNKGvb_[lj9ashq{kl[lxO\u0080wpKHCnDYxJ^6|jXvRj`6RxbOB\u007fSqMu`sJkWZB8`]P0SKW}^}:\u0081c;RuPDM|O]vSiVCD";
    }

    @Override
    public void initDefaultUniforms(Object[] values) {

        super.initDefaultUniforms(values);
        // exposure
        values[4] = 0.0f;
        //weather code
        values[5] = 1;
        //needoverlay
        values[6] = 0.0f;
    }

    @Override
    public Object getValue() {
        // Example: a stored exposure of -0.2 reads back as about 0.3, and setValue(0.3f) stores
        // about -0.2.
        return (Float)shaderUniformValues[4] + 0.5f;
    }

    @Override
    public void setValue(Object value) {
        shaderUniformValues[4] = (Float)value - 0.5f;
    }

    @Override
    public BaseOverlay[] createOverlays(Context context) {
        // The bar comes from a static factory and is pointed at this effect on every call. The
        // same one-element array is reused and overwritten each time.
        InteractiveBarOverlay filterBar = InteractiveBarOverlay.getInteractiveInstance(context);
        filterBar.setFilter(this);
        overlays[0] = filterBar;
        return overlays;
    }

    @Override
    public String getName() {
        return "Weather";
    }

    Bitmap lastBitmap;

    /**
     * Returns the CameraWeather view's pending bitmap if it differs
     * from the one handed out last time, else null.
     */
    @Override
    public Bitmap[] getBitmaps() {

        Bitmap[] newBitmaps = null;
        Bitmap pendingBitmap = weatherView.getPendingBitmap();

        if ( pendingBitmap != null ) {

            // Compares references, so each Bitmap object is handed out only once. Later calls
            // return null until the view supplies a different object.
            if ( lastBitmap == null || pendingBitmap != lastBitmap ) {

                lastBitmap = pendingBitmap;
                newBitmaps = new Bitmap[] { pendingBitmap };
            }
        }
        return newBitmaps;
    }

    int texId;
    @Override
    public void bindBitmap(Bitmap bitmap, int textureId) {
        //only bind the texture of the bitmap handed out last
        if ( bitmap != null && bitmap == lastBitmap ) {
            texId = textureId;
            // deactivate checks this slot to decide whether a weather texture has been bound.
            textureIds[getTextureCount()] = textureId;
        }
    }

    @Override
    public void activate() {

        // The view is shown only when activate runs while the effect is paused; otherwise its
        // visibility is left as it was.
        if (isPaused()){
            //do any activation of UI stuff on UI thread
            weatherView.post(new Runnable() {
                public void run() {
                    weatherView.setVisibility(View.VISIBLE);
                }
            });
        }
        state = 0;
        //normal weather draw
        shaderUniformValues[5] = 1;
        //no overlay draw
        shaderUniformValues[6] = 0.0f;

    }

    @Override
    public void deactivate() {

        //hide the overlay View
        weatherView.post(new Runnable() {
            public void run() {
                weatherView.setVisibility(View.INVISIBLE);
            }
        });
        state = 1;
        // Mode 2 is chosen only once a texture id has been bound into the dynamic slot; otherwise
        // slot 5 keeps its previous value.
        if ( textureIds[getTextureCount()] != 0 ) {
            shaderUniformValues[5] = 2;
        }
        //needoverlay -> 1
        shaderUniformValues[6] = 1.0f;

    }

    @Override
    public void pause() {
        super.pause();
        // Each pause starts a new weather request on the view.
        weatherView.requestWeather();
    }

    @Override
    public void resume() {
        super.resume();
        // Resume hides the view again. In this class, only activate makes it visible, and only
        // while the effect is paused.
        weatherView.post(new Runnable() {
            public void run() {
                weatherView.setVisibility(View.INVISIBLE);
            }
        });
    }
}
