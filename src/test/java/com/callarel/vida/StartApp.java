/*
 * Drives the app through its first screens in one test: it starts the stub server, builds the
 * first intent from system properties, then for each hop sets up that activity, runs the main
 * looper for two seconds, prints its visible texts and takes the next activity the app asked to
 * start. The last screen shown is then laid out at a fixed size and drawn to a PNG.
 */
package com.callarel.vida;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (see the README): Robolectric creates the Application that the
 * manifest names, then this opens the launcher activity (or -Dstart.activity=CLASS with
 * -Dstart.extras=key=value,key=i:123,...) with the API server stand-in running, follows the screens it starts (-Dstart.hops, 3), prints
 * the texts each shows and writes a PNG of the last (-Dstart.png, target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before the first activity is built, so it is already running while each screen
        // is set up and idled.
        stubserver.StubServer.start();
        // The host's media player plays any source it is given (music, voice notes, videos).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent intent;
        String activity = System.getProperty("start.activity", "");
        // If the package has no launcher activity this intent is null, and the loop below then
        // runs no hop.
        if (activity.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            // The property must be a fully qualified class name; the component is put in the app's
            // own package.
            intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), activity));
        }
        // For -Dstart.extras=id=5,n=i:12 this adds the string extra id="5" and the int extra n=12;
        // the empty default splits to one empty entry, which has no "=" and is skipped.
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            // The limit of 2 keeps any later "=" in the value: "q=a=b" gives q="a=b".
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                if (kv[1].startsWith("i:")) {
                    // A value after "i:" that is not a whole number throws NumberFormatException
                    // and fails the test.
                    intent.putExtra(kv[0], Integer.parseInt(kv[1].substring(2)));
                } else {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
        }
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity shown = null;
        // Falls back to 3 when the property is unset or not a number.
        int hops = Integer.getInteger("start.hops", 3);
        for (int i = 0; i < hops && intent != null; i++) {
            // The named class must extend Activity; setup() takes it through create, start, resume
            // and visible.
            ActivityController<Activity> controller = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            // Advances the paused main looper's clock by two seconds and runs what falls due, so
            // work a screen posts with a short delay, such as starting the next screen, happens
            // now.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            shown = controller.get();
            System.out.println("Screen: " + shown.getClass().getName());
            print(shown.getWindow().getDecorView(), "  ");
            // Takes the oldest intent still waiting; if a screen started several, the later ones
            // are taken on later hops.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent with no component is implicit and is left for another app to resolve, so
            // the chain stops here.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("It asks another app for: " + intent);
                intent = null;
            }
        }
        View root = shown.getWindow().getDecorView();
        // Exact 480 by 800 specs make the picture's size the same whatever display Robolectric
        // reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/start.png");
        // The directory of the path must already exist; the stream is closed even if compressing
        // throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    private static void print(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text is printed; empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The same indent is passed down, so the output is one flat list, not nested by
                // depth.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
