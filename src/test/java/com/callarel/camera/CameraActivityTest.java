/*
 * Drives the camera screen end to end under Robolectric: each test opens CameraActivity the way
 * the app does, through CameraLauncher, the camera button broadcast or an intent with a photo,
 * then clicks and touches its views and checks the phase, views, chosen filter, saved preferences
 * and the result or upload intent. setUp gives every test the same signed-in user, two cameras and
 * an empty activity-filter list, because the session, preferences and ActivityFilterManager
 * singleton outlive a single test. Helpers build photos and touch events, wait on the stub server,
 * and draw single GL frames by hand, since several steps only finish once a frame has been drawn.
 */
package com.callarel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.app.DeviceInfo;
import com.callarel.camera.CameraTransform.Rotation;
import com.callarel.camera.filter.Effect;
import com.callarel.camera.filter.Effect.EffectType;
import com.callarel.camera.filter.ActivityFilter;
import com.callarel.camera.filter.LomoFilter;
import com.callarel.camera.filter.SketchFilter;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.media.ActivityFilterManager;
import com.callarel.vida.media.PhotoExporter;
import com.callarel.vida.v2.activities.UploadActivity;
import com.callarel.vida.v2.config.SessionStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The camera screen as the app opens it. The camera is Robolectric's; the host runs no GL thread,
 * so where a job waits for a frame the test draws it on the renderer the GL view was given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    /**
     * The application context, used for system services, the cache directory and string resources.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The user name saved here is what filterIntentConfirmWritesJpegWithExifAndReturnsIt later
        // expects in the EXIF artist tag.
        SessionStore.saveCredentials("token", "secret");
        SessionStore.saveUserName("ana");
        // Camera 0 faces back and camera 1 faces front; the tests expect 0 at launch and 1 after
        // the switch button is pressed.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // a device with OpenGL ES 2.0, which the launcher requires for the app's own camera
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles2);
        // DeviceInfo.isTablet is a static field, so it is set from this test's context rather than
        // left to whatever ran before.
        DeviceInfo.isTablet = DeviceInfo.isTablet(app);
        CameraPrefs.setShouldShowGuide(false);
        // Resets the remembered filter to the original effect so a test's launch does not pick up
        // the filter chosen by the one before.
        CameraPrefs.setLastFilter(EffectType.ORIGINAL.value);
        // The manager is a singleton, so filters added by one test would otherwise show up in the
        // bars of the next.
        ActivityFilterManager.getInstance().filters.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void launcherWithFilterOpensPreviewWithFilterBar() {
        // A filter name passed to the launcher is expected to select that filter and to mark the
        // shot as one that must be uploaded.
        CameraActivity camera = launch(1234, "Lomo");

        assertEquals(CameraPhase.CAMERA_PREVIEW, camera.getState());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_filters).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_bar).getVisibility());
        assertTrue(camera.filterController.currentFilter instanceof LomoFilter);
        assertTrue(camera.requireUpload);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void cameraButtonOpensCameraOnLastFilter() {
        CameraPrefs.setLastFilter(EffectType.HOLGA.value);
        // The camera button is sent as an ordered broadcast, and the looper is idled so the
        // receiver runs before the started activity is read.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is expected because the activity is started from a broadcast receiver's
        // context, not from an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        CameraActivity camera = open(started);

        assertEquals(CameraPhase.CAMERA_PREVIEW, camera.getState());
        assertEquals(EffectType.HOLGA.value, camera.filterController.currentFilter.getEffectId());
    }

    @Test
    public void previewControlsSwitchCameraFlashZoomAndFilter() {
        CameraActivity camera = launch(2061, null);
        ViewGroup controls = camera.controlView;
        // The preview's control view holds the flash button at child 0 and the camera switch at
        // child 1.
        View flash = controls.getChildAt(0), switcher = controls.getChildAt(1);

        switcher.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // the icon turns on only once the camera has taken the flash mode
        flash.performClick();
        assertEquals(R.drawable.camera_flash_on, imageRes(flash));

        // a first touch shows the controls, a press at the zoom bar's right end zooms in
        int w = controls.getWidth(), h = controls.getHeight();
        touch(controls, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        touch(controls, MotionEvent.ACTION_UP, w / 2, h / 2);
        float x = w - DeviceUtils.dpToPxAdjusted(47), y = h - DeviceUtils.dpToPxAdjusted(26);
        touch(controls, MotionEvent.ACTION_DOWN, x, y);
        // Idling between press and release runs whatever the press posted, so the release is
        // handled as the end of a held press.
        shadowOf(Looper.getMainLooper()).idle();
        touch(controls, MotionEvent.ACTION_UP, x, y);
        assertEquals(1f / 9, camera.previewController.getZoom(), 1e-6);

        CameraFilterBar bar = (CameraFilterBar) camera.findViewById(R.id.camera_filters);
        // Every button whose filter is a SketchFilter gets clicked; the asserts expect that choice
        // to become current and to be remembered.
        for (CameraFilterButton button : bar.filterButtons) {
            if (button.getCameraFilter() instanceof SketchFilter) {
                button.iconButton.performClick();
            }
        }
        assertTrue(camera.filterController.currentFilter instanceof SketchFilter);
        assertEquals(EffectType.SKETCH.value, CameraPrefs.getLastFilter());
    }

    @Test
    public void shotGoesToEditBar() {
        CameraActivity camera = launch(2061, null);
        // Before the preview runs, a shot is not taken and the shutter stays usable.
        camera.findViewById(R.id.take_btn).performClick();
        assertEquals(CameraPhase.CAMERA_PREVIEW, camera.getState());
        assertTrue(camera.findViewById(R.id.take_btn).isEnabled());
        // Drawing one frame starts the preview, after which the same click is expected to take the
        // shot.
        drawFrame(camera);

        camera.findViewById(R.id.take_btn).performClick();

        assertEquals(CameraPhase.CAMERA_POST, camera.getState());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.post_camera_bar).getVisibility());
        // INVISIBLE rather than GONE: the camera bar keeps its space while the edit bar is shown.
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.camera_bar).getVisibility());
        assertTrue(PhotoExporter.currentPhotoFile.exists());
    }

    @Test
    public void galleryPhotoEditBarTogglesTiltShiftHdrReflectAndRotate() throws Exception {
        CameraActivity camera = launch(2061, null);
        pickFromGallery(camera, photoWithExif());
        assertEquals(CameraPhase.CAMERA_POST, camera.getState());

        // the edit bar's buttons, in the order the bar attaches them
        ViewGroup controls = camera.controlView;
        // In the edit phase the same control view holds tilt-shift, HDR, reflect and rotate, in
        // that order.
        View tilt = controls.getChildAt(0), hdr = controls.getChildAt(1);
        View reflect = controls.getChildAt(2), rotate = controls.getChildAt(3);
        CaptureRenderer capture = camera.glView.renderer.captureRenderer;

        // Tilt-shift cycles through three states, circle, line and off, one per click, so three
        // clicks bring it back to off.
        tilt.performClick();
        assertEquals(R.drawable.compoments_tiltshift_circle, imageRes(tilt));
        tilt.performClick();
        assertEquals(R.drawable.compoments_tiltshift_line, imageRes(tilt));
        tilt.performClick();
        assertEquals(R.drawable.compoments_tiltshift_off, imageRes(tilt));

        hdr.performClick();
        assertEquals(R.drawable.compoments_hdr_on, imageRes(hdr));
        hdr.performClick();
        assertEquals(R.drawable.compoments_hdr_off, imageRes(hdr));

        // The capture renderer's texture map is compared with Rotation arithmetic: reflect mirrors
        // it, and rotate then turns the mirrored map by one quarter.
        Rotation before = capture.textureMap;
        reflect.performClick();
        assertEquals(before.mirrored(), capture.textureMap);
        rotate.performClick();
        assertEquals(before.mirrored().rotated(1), capture.textureMap);
    }

    @Test
    public void filterIntentConfirmWritesJpegWithExifAndReturnsIt() throws Exception {
        // as UploadActivity.openFilterCamera opens it, on a photo of the upload
        CameraActivity camera = open(new Intent(app, CameraActivity.class)
                .setData(Uri.fromFile(photoWithExif()))
                .putExtra("filterName", app.getString(R.string.cf_original)));
        // An intent that carries a photo URI is expected to open straight into the edit phase,
        // with no preview.
        assertEquals(CameraPhase.CAMERA_POST, camera.getState());

        camera.findViewById(R.id.post_confirm_btn).performClick();
        // The save waits for a frame, so one is drawn after the confirm click before the result is
        // read.
        drawFrame(camera);

        ShadowActivity shadow = shadowOf(camera);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        File saved = new File(shadow.getResultIntent().getData().getPath());
        JpegImageMetadata exif = (JpegImageMetadata) Sanselan.getMetadata(saved);
        assertEquals("VIDA Android " + DeviceInfo.versionName, text(exif, TiffTagConstants.TIFF_TAG_SOFTWARE));
        assertEquals("Original", text(exif, ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION));
        assertEquals("ana", text(exif, TiffTagConstants.TIFF_TAG_ARTIST));
        // 64 is the width of the bitmap photoWithExif builds, so the saved file is expected to
        // keep the source photo's size.
        assertEquals(64, exif.findEXIFValue(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH).getIntValue());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void activityFilterFromLinkGoesWithThePhotoToUploadActivity() throws Exception {
        ActivityFilterManager filters = ActivityFilterManager.getInstance();
        // Two filters share id 7; the size of 3 and the name "Sea" at index 1 show the later one
        // is dropped and the first kept.
        filters.addFilter(activityFilter(7, "Sea", 3, false, "Sea trip"));
        filters.addFilter(activityFilter(8, "Sun", 5, false, null));
        filters.addFilter(activityFilter(9, "Pin", 1, true, null));
        filters.addFilter(activityFilter(7, "Sea again", 4, false, null));
        // Sun, with order 5, is expected ahead of Sea, with order 3.
        assertEquals("Sun", filters.filters.get(0).getDisplayName());
        assertEquals("Sea", filters.filters.get(1).getDisplayName());
        assertEquals(3, filters.filters.size());

        CameraActivity camera = launch(1234, "Sea");
        CameraFilterBar bar = (CameraFilterBar) camera.findViewById(R.id.camera_filters);
        // Bar index 2 is expected to hold the button for the activity filters, and the sticky Pin
        // filter the button after it.
        assertTrue(bar.filterButtons.get(2) instanceof CameraActivityFilterButton);
        assertEquals("Pin", bar.filterButtons.get(3).getFilterName());
        assertEquals("Sea", camera.filterController.currentFilter.getDisplayName());
        // The activity filter with id 7 is expected to be remembered as -7.
        assertEquals(-7, CameraPrefs.getLastFilter());

        // a sticky filter's button shows its description; the activity button opens the chooser
        bar.filterButtons.get(3).iconButton.performClick();
        assertEquals(View.VISIBLE, camera.messageView.getVisibility());
        bar.filterButtons.get(2).iconButton.performClick();
        assertEquals(View.VISIBLE, camera.activityView.getVisibility());
        camera.activityView.filterButtons.get(1).iconButton.performClick();
        assertEquals(View.INVISIBLE, camera.activityView.getVisibility());
        assertEquals("Sea", camera.filterController.currentFilter.getDisplayName());

        pickFromGallery(camera, photoWithExif());
        camera.findViewById(R.id.post_confirm_btn).performClick();
        drawFrame(camera);

        ShadowActivity.IntentForResult upload = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(UploadActivity.class.getName(), upload.intent.getComponent().getClassName());
        // The upload intent is expected to carry the menu text given to filter 7, "Sea trip", as
        // its name, and the EXIF description is expected to read "Activity/" followed by the
        // filter's name.
        assertEquals(3, upload.requestCode);
        assertEquals("Sea trip", upload.intent.getStringExtra("extra_name"));
        assertEquals(1, upload.intent.getIntExtra("unique", 0));
        File saved = new File(upload.intent.getStringExtra("extra_file"));
        assertEquals("Activity/Sea", text((JpegImageMetadata) Sanselan.getMetadata(saved),
                ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION));
    }

    @Test
    public void aTouchOnTheLaidOutPreviewFocusesThere() {
        CameraActivity camera = launch(2061, null);
        drawFrame(camera); // the GL thread's first frame starts the preview
        // The host runs the filter bar's show animation before the screen's first layout, and its
        // listener gives the control view the height 0 - 0; a phone runs it at the first draw,
        // after the layout. Hiding and showing the bar with its button runs it on the laid-out screen.
        camera.findViewById(R.id.filter_btn).performClick();
        // Each idle of one second lets the bar's hide or show animation and its listener run to
        // the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        camera.findViewById(R.id.filter_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup controls = camera.controlView;
        assertTrue(controls.getHeight() > 0);

        touch(controls, MotionEvent.ACTION_DOWN, controls.getWidth() * 0.3f, controls.getHeight() * 0.4f);

        // The camera controller is a private field of the preview controller, so it is read by
        // reflection.
        CameraController presenter = ReflectionHelpers.getField(camera.previewController, "cameraController");
        assertTrue(shadowOf(presenter.camera).hasRequestedAutoFocus());
        // The touch was at 0.4 of the control view's height, and the focus point is expected to
        // follow it as that same fraction.
        assertEquals(0.4f, presenter.focusY, 0.01f);
    }

    @Test
    public void theWeatherFilterDrawsTheCardOfThePlace() throws Exception {
        StubServer.start();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        VidaApp.getLocationTracker().setLastLocation(here);
        CameraActivity camera = launch(2061, null);
        // The bitmap shown while the weather is being fetched; the wait below ends once a
        // different bitmap has replaced it.
        Bitmap retrieving = camera.weatherView.getPendingBitmap();

        // Index 1 of the activity's filter list is the filter this test treats as the weather one.
        pick(camera, camera.getFilters().get(1));
        waitFor(() -> camera.weatherView.getPendingBitmap() != retrieving);

        // In white on the card (540 units drawn 640 wide): the temperature, the place's name after
        // the day, and the wind's force.
        Bitmap card = camera.weatherView.getPendingBitmap();
        // Each check only needs at least one pure white pixel in the region where that text is
        // drawn.
        assertTrue(white(card, 300, 700, 500, 780) > 0);
        assertTrue(white(card, 159 + 200, 825, 640, 867) > 0);
        assertTrue(white(card, 227 + 40, 945, 480, 979) > 0);
    }

    @Test
    public void anActivityFilterSetUpOnTheServerJoinsTheBarAndDraws() throws Exception {
        StubServer.start();
        // The stub server is stopped in finally so a failed assertion does not leave it running.
        try {
            Store.ActivityFilter tide = new Store.ActivityFilter();
            tide.name = "Tide";
            tide.order = 2;
            tide.sticky = 1;
            tide.description = "Sea blue";
            // The vertex shader passes positions and texture coordinates through; the fragment
            // shader blends the activity texture over the frame by its alpha.
            tide.vshader = "attribute vec4 position; attribute vec2 coord; varying vec2 uv;"
                    + " void main() { uv = coord; gl_Position = position; }";
            tide.fshader = "precision mediump float; varying vec2 uv; uniform sampler2D frame; uniform sampler2D activity;"
                    + " void main() { vec4 mask = texture2D(activity, uv); gl_FragColor = mix(texture2D(frame, uv), mask, mask.a); }";
            // An opaque blue image and a translucent blue mask, each an 8 by 8 PNG.
            Store.addActivityFilter(tide, png(Color.BLUE), png(Color.argb(80, 0, 60, 200)));
            // as VidaApp.onCreate loads them at the app's start
            ActivityFilterManager.getInstance().loadFilters();
            // Loading is asynchronous, so the test polls until the manager has at least one
            // filter.
            waitFor(() -> !ActivityFilterManager.getInstance().filters.isEmpty());

            CameraActivity camera = launch(2061, null);
            CameraFilterBar bar = (CameraFilterBar) camera.findViewById(R.id.camera_filters);
            assertEquals("Tide", bar.filterButtons.get(2).getFilterName());
            pickFromGallery(camera, photoWithExif());
            pick(camera, bar.filterButtons.get(2).getCameraFilter());
            ActivityFilter picked = (ActivityFilter) camera.filterController.currentFilter;
            assertEquals(tide.fshader, picked.getFragmentShader());

            drawFrame(camera);
            // Drawing a frame with the filter current is expected to build its shader program,
            // which then has a positive id.
            assertTrue(picked.getProgramId() > 0);
        } finally {
            StubServer.stop();
        }
    }

    @Test
    public void aVoiceNoteTooShortToKeepIsNotHandedOn() throws Exception {
        CameraActivity camera = open(new Intent(app, CameraActivity.class).setData(Uri.fromFile(photoWithExif())));
        View voice = camera.findViewById(R.id.post_voice_btn);
        touch(voice, MotionEvent.ACTION_DOWN, 1, 1);
        // A press and an immediate release record a voice note too short to keep, so no audio
        // extra is expected on the result.
        touch(voice, MotionEvent.ACTION_UP, 1, 1);

        camera.findViewById(R.id.post_confirm_btn).performClick();
        drawFrame(camera);

        assertFalse(shadowOf(camera).getResultIntent().hasExtra("audio_file"));
    }

    @Test
    public void rotationsTurnInQuartersAndMirrorBack() {
        // For every value: four quarter turns and two mirrors both come back to the start, a
        // quarter turn keeps bit 4 of the code, and a mirror flips it.
        for (Rotation r : Rotation.values()) {
            assertEquals(r, r.rotated(4));
            assertEquals(r, r.mirrored().mirrored());
            assertEquals(r.code & 4, r.rotated(1).code & 4);
            assertEquals(4, (r.code & 4) ^ (r.mirrored().code & 4));
        }
        assertEquals(Rotation.FLIP270, Rotation.N90.mirrored());
        assertEquals(Rotation.NORMAL, Rotation.N270.rotated(1));
        assertEquals(Rotation.FLIP180, Rotation.FLIP270.rotated(-3).rotated(1));
        assertEquals(Rotation.NORMAL, Rotation.fromCode(12));
    }

    /** Opened as CameraLauncher opens it, from the screen that asks for a photo. */
    private CameraActivity launch(int requestCode, String filter) {
        // A plain activity stands in as the caller, so the intent CameraLauncher starts for a
        // result can be read from its shadow and checked.
        Activity caller = Robolectric.setupActivity(Activity.class);
        CameraLauncher.launch(caller, requestCode, filter);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return open(started.intent);
    }

    private CameraActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume, and idling then runs the
        // tasks those steps posted.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    /** A tap on the filter's button in the bar. */
    private static void pick(CameraActivity camera, Effect filter) {
        for (CameraFilterButton button : ((CameraFilterBar) camera.findViewById(R.id.camera_filters)).filterButtons) {
            // Buttons are matched by identity with the given Effect object, so it must come from
            // the activity's own filter list or bar.
            if (button.getCameraFilter() == filter) button.iconButton.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The white pixels in the rectangle. */
    private static int white(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        // right and bottom are exclusive, and only pixels exactly equal to opaque white are
        // counted.
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (bitmap.getPixel(x, y) == Color.WHITE) count++;
            }
        }
        return count;
    }

    private static byte[] png(int color) {
        // An 8 by 8 image filled with one colour, returned as PNG bytes for the stub server to
        // serve.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 400 rounds of 25 ms each, so about ten seconds, idling the main looper after
        // each so callbacks posted from the server's threads run.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more so a timeout fails with the message instead of going on with the
        // condition unmet.
        assertTrue("timed out", condition.call());
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The gallery the camera asks for answers with the photo. */
    private static void pickFromGallery(CameraActivity camera, File photo) {
        camera.findViewById(R.id.gallery_btn).performClick();
        // The gallery button is expected to ask for content; the shadow then hands back a result
        // carrying the photo's file URI, as a picker would.
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One frame, as the GL thread draws it once the surface has its size. onSurfaceCreated is left
     * out: it asks GL for its texture limit, which a host without GL answers with 0.
     */
    private static void drawFrame(CameraActivity camera) {
        CameraRenderer renderer = camera.glView.renderer;
        // 480 by 640 is the surface size the renderer is told about before its single frame is
        // drawn.
        renderer.onSurfaceChanged(null, 480, 640);
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File photoWithExif() throws Exception {
        // A 64 by 48 image filled with one orange colour, first written as a plain JPEG.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 90, 40));
        File plain = new File(app.getCacheDir(), "plain.jpg");
        try (OutputStream out = new FileOutputStream(plain)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An EXIF set holding only the camera make tag, written into a second file without
        // re-encoding the image, so the photo arrives with EXIF already present.
        TiffOutputSet set = new TiffOutputSet();
        set.getOrCreateRootDirectory().add(
                TiffOutputField.create(TiffTagConstants.TIFF_TAG_MAKE, set.byteOrder, "Maker"));
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            new ExifRewriter().updateExifMetadataLossless(plain, out, set);
        }
        return photo;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; the event is recycled once
        // dispatched, since the view does not keep it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String text(JpegImageMetadata exif, TagInfo tag) throws Exception {
        // Trimmed because EXIF strings can carry padding or a trailing terminator.
        return exif.findEXIFValue(tag).getStringValue().trim();
    }

    private static ActivityFilter activityFilter(int id, String name, int order, boolean sticky,
            String menu) {
        // Each filter gets a 4 by 4 blank bitmap and the description name followed by " filter";
        // menu is what UploadActivity later gets as the name.
        return new ActivityFilter(id, name, "", "", order, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
                "mask.png", 1, menu, new String[0], name + " filter", sticky);
    }

    private static int imageRes(View image) {
        // Reads the resource id the shown drawable was created from, so the test can tell which
        // icon state a button is in.
        return shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
