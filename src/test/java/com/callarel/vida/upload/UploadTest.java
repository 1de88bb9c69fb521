package com.callarel.vida.upload;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.vida.NormalPrefs;
import com.callarel.vida.R;
import com.callarel.vida.media.FileStorage;
import com.callarel.vida.v2.activities.GalleryActivity;
import com.callarel.vida.v2.activities.MainActivity;
import com.callarel.vida.v2.activities.UploadActivity;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.ApiRequestTask;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.auth.AuthUtil;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.PhotoDraft;
import com.callarel.vida.v2.view.GalleryTileView;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.v2.view.UploadItemView;
import com.callarel.vida.web.UriRouter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Making a story in UploadActivity and sending it through the upload queue, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class UploadTest {

    /**
     * Stops the server after each test, since every test starts its own.
     */
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void twoGalleryPhotosWithANameAndAPlaceBecomeOneStoryInTheProfile() throws Exception {
        // Signs up before anything else, so the story belongs to a signed-in account.
        startServerAndSignUp();
        // The business sits at the same coordinates as the gallery photos, so it is the one place
        // listed near the first photo.
        Store.Business cafe = new Store.Business();
        cafe.name = "Bund Cafe";
        cafe.category = "美食";
        cafe.lat = 31.2;
        cafe.lng = 121.4;
        Store.addBusiness(cafe);
        // The two photos were taken 60,000 ms apart and have the same location.
        addToGallery("a.jpg", 1700000060000L);
        addToGallery("b.jpg", 1700000000000L);

        Activity upload = open(route("vida://moment_create"));

        // photos: the add button's second choice opens the gallery
        click(upload, R.id.v2_upload_footer_add);
        // Item 1 of the add menu is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        // A gallery recreated with its album picker open (the phone turned) comes back with it closed.
        org.robolectric.android.controller.ActivityController<? extends Activity> turned =
                Robolectric.buildActivity(GalleryActivity.class, pick.intent).setup();
        // Opening the album picker shows its list, and recreate() is then expected to close it.
        click(turned.get(), R.id.v2_gallery_album);
        assertNotNull(turned.get().findViewById(R.id.v2_gallery_album_list));
        turned.recreate();
        assertNull(turned.get().findViewById(R.id.v2_gallery_album_list));
        // The selection is made in a new gallery built from the same intent.
        Activity gallery = open(pick.intent);
        // Both gallery photos must be shown as tiles before they are selected.
        waitFor(() -> find(gallery, GalleryTileView.class).size() == 2);
        for (GalleryTileView tile : find(gallery, GalleryTileView.class)) tile.performClick();
        click(gallery, R.id.v2_gallery_right);
        // The gallery has finished with its selection as the result, and the result is fed back to
        // the upload screen.
        answer(upload, pick, gallery);

        // name: a new story named in the name screen's dialog
        click(upload, R.id.v2_upload_header_name);
        IntentForResult naming = shadowOf(upload).getNextStartedActivityForResult();
        FragmentActivity names = (FragmentActivity) open(naming.intent);
        // The right navigation button on the name screen opens the dialog for a new story.
        click(names, R.id.v2_create_name_navi_right);
        View dialog = ((DialogFragment) names.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        ((EditText) dialog.findViewById(R.id.v2_upload_name_edit_name)).setText("Weekend");
        dialog.findViewById(R.id.v2_upload_name_edit_confirm).performClick();
        answer(upload, naming, names);
        // The new story's id comes from the name screen's result, and it is used later to track
        // the upload.
        String momentId = shadowOf(names).getResultIntent().getStringExtra("create_moment_id");

        // place: the first photo's place row lists the businesses near it
        waitFor(() -> !find(upload, UploadItemView.class).isEmpty());
        find(upload, UploadItemView.class).get(0).findViewById(R.id.v2_upload_item_poi).performClick();
        IntentForResult placing = shadowOf(upload).getNextStartedActivityForResult();
        Activity places = open(placing.intent);
        ListView businesses = (ListView) places.findViewById(R.id.v2_upload_poi_list);
        // Only the business added above is near the photo.
        waitFor(() -> businesses.getAdapter().getCount() == 1);
        shadowOf(businesses).performItemClick(0);
        answer(upload, placing, places);

        // Saving finishes the screen, and the story goes to the upload queue.
        click(upload, R.id.v2_upload_navi_right);
        // The test needs both the finished screen and an upload that UploadManager reports
        // complete.
        waitFor(() -> upload.isFinishing() && UploadManager.getInstance().isUploaded(momentId));

        // The profile tab lists the signed-in user's stories.
        Activity main = openProfile();
        List<FeedItem> stories = new ArrayList<>();
        waitFor(() -> !profileStories(main, stories).isEmpty());
        assertEquals(1, stories.size());
        assertEquals("Weekend", stories.get(0).momentName);
        assertEquals(2, stories.get(0).activityCount);
        // The first photo's place became the story's first place.
        assertEquals("Bund Cafe", stories.get(0).pois.get(0).name);
    }

    /**
     * Saves a story while no server is running, then starts one, signs up and retries the upload
     * from the upload list.
     */
    @Test
    public void anUploadStartedWithTheServerStoppedStaysPendingAndIsSentWhenRetried() throws Exception {
        // Credentials are stored so the app treats the session as signed in while no server runs.
        SessionStore.saveCredentials("gone", "gone");
        Activity upload = openWithCameraPhoto(ExifInterface.ORIENTATION_ROTATE_90);
        // The EXIF orientation code becomes the quarter turn the photo is shown and saved with.
        assertEquals(90, ((PhotoDraft) ((ListView) upload.findViewById(R.id.v2_upload_list)).getAdapter().getItem(1)).orientation);
        // The save fails because there is no server to answer.
        String momentId = save(upload);
        waitFor(() -> UploadManager.getInstance().isFailed(momentId));

        // The server starts only now; sign-up replaces the credentials saved above.
        startServerAndSignUp();
        Activity manager = open(route("vida://uploading_list"));
        ListView rows = (ListView) manager.findViewById(R.id.upload_list);
        waitFor(() -> rows.getChildCount() == 1);
        // The single row shows the failure status.
        assertEquals(context().getString(R.string.upload_status_upload_failure),
                ((TextView) rows.getChildAt(0).findViewById(R.id.upload_section_title)).getText().toString());
        // The row's button retries the upload.
        rows.getChildAt(0).findViewById(R.id.upload_section_button).performClick();
        waitFor(() -> UploadManager.getInstance().isUploaded(momentId));

        Intent status = null;
        // Keeps the last broadcast with the upload_status action, which is the one sent when the
        // retried upload completes.
        for (Intent sent : shadowOf(context()).getBroadcastIntents())
            if ("com.callarel.vida.upload_status".equals(sent.getAction())) status = sent;
        assertEquals(momentId, status.getStringExtra("id"));
        // The broadcast asks listeners to refresh.
        assertTrue(status.getBooleanExtra("refresh", false));
        assertEquals(1, storyCount());
    }

    /**
     * With upload mode on, a saved story is not sent over a mobile network and is sent once Wi-Fi
     * connects.
     */
    @Test
    public void inUploadModeSavedStoriesWaitForWifi() throws Exception {
        startServerAndSignUp();
        // Upload mode is switched on before the save, so the story is held back.
        NormalPrefs.setUploadMode(true);
        String momentId = save(openWithCameraPhoto(ExifInterface.ORIENTATION_NORMAL));
        // Straight after the save, nothing is sending.
        assertFalse(UploadManager.getInstance().isUploading(momentId));

        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        // Reports a connected mobile network and broadcasts the connectivity change.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The mobile network does not start the upload.
        assertFalse(UploadManager.getInstance().isUploading(momentId));

        // The profile is opened before Wi-Fi arrives, so the broadcast refreshes a screen that is
        // already open.
        Activity main = openProfile();
        List<FeedItem> stories = new ArrayList<>();
        // Reporting a connected Wi-Fi network starts the upload.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> UploadManager.getInstance().isUploaded(momentId));
        assertEquals(1, storyCount());
        // The upload's broadcast reloads the profile that is already open.
        waitFor(() -> profileStories(main, stories).size() == 1);
    }

    // ---- the app's own steps

    /** UploadActivity with a photo handed over by the camera (PostCaptureBar's upload mode). */
    private Activity openWithCameraPhoto(int exifOrientation) throws Exception {
        // The photo arrives as the intent's data URI, a 1280 by 960 JPEG carrying the given EXIF
        // orientation.
        Intent fromCamera = new Intent(context(), UploadActivity.class)
                .setData(Uri.fromFile(jpeg("shot.jpg", 1280, 960, exifOrientation)));
        Activity upload = open(fromCamera);
        // The right navigation button becomes visible once the screen is ready to save.
        waitFor(() -> upload.findViewById(R.id.v2_upload_navi_right).getVisibility() == View.VISIBLE);
        return upload;
    }

    /** Saves the story: it goes to the upload library, and to the queue unless in upload mode. */
    private String save(Activity upload) {
        click(upload, R.id.v2_upload_navi_right);
        waitFor(upload::isFinishing);
        // Each test saves one story, so the library's first entry is that story; its name is the
        // moment id.
        return FileStorage.getDirectory("upload_library").list()[0];
    }

    private void startServerAndSignUp() throws Exception {
        StubServer.start();
        RequestParams params = new RequestParams();
        params.add("name", "ann");
        // The uuid is fixed, since each test starts its own server.
        params.add("uuid", "device-ann");
        boolean[] done = { false };
        RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.Signup, params, new ResponseHandler() {
            @Override
            public void onSuccess(int status, String content) {
                AuthUtil.saveUser(JsonHelper.getObject(JsonHelper.parseObject(content), "data"));
                // done is set only on success, so a failed sign-up ends in the waitFor timeout.
                done[0] = true;
            }
        }, null);
        waitFor(() -> done[0]);
    }

    private static Activity openProfile() {
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup().get();
        // The profile tab is clicked, then the looper is idled.
        click(main, R.id.main_tab_profile);
        return main;
    }

    /** The stories the shown profile tab lists. */
    private static List<FeedItem> profileStories(Activity main, List<FeedItem> stories) {
        // The caller's list is cleared and refilled, so a lambda can test it and the test can read
        // it afterwards.
        stories.clear();
        // Only lists that are shown count, and only the FeedItem entries in them.
        for (PTRListView list : find(main, PTRListView.class))
            for (int i = 0; list.isShown() && i < list.getListView().getAdapter().getCount(); i++)
                if (list.getListView().getAdapter().getItem(i) instanceof FeedItem)
                    stories.add((FeedItem) list.getListView().getAdapter().getItem(i));
        return stories;
    }

    /** The signed-in user's stories as the profile requests them. */
    private int storyCount() {
        // The count stays -1 until the response arrives, so the wait ends on the answer.
        int[] count = { -1 };
        RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.HomeStory, null, new ResponseHandler() {
            @Override
            public void onSuccess(int status, String content) {
                JSONObject data = JsonHelper.getObject(JsonHelper.parseObject(content), "data");
                // Counts the "moments" array of the response's "data".
                count[0] = JsonHelper.getObjectList(data, "moments").size();
            }
        }, ApiRequestTask.CachePolicy.NoCache, null, SessionStore.getUserId());
        // This wait ends only on success, because onSuccess is the only place the count is set.
        waitFor(() -> count[0] >= 0);
        return count[0];
    }

    private static android.app.Application context() {
        // The application of the Robolectric runtime serves as the context for files, broadcasts
        // and system services.
        return RuntimeEnvironment.getApplication();
    }

    private static File jpeg(String name, int width, int height, int exifOrientation) throws Exception {
        File file = new File(context().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // The JPEG is written and the stream closed before ExifInterface opens the file.
            writeJpeg(out, width, height);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation tag is stored as the decimal string of the EXIF code.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    /** A located camera photo in MediaStore's image table, where the gallery looks for them. */
    private static void addToGallery(String name, long takenAt) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, takenAt);
        values.put("latitude", 31.2);
        values.put("longitude", 121.4);
        values.put("orientation", 0);
        values.put("bucket_display_name", "Camera");
        // The insert only makes the row; the image file is written below to the path stored in the
        // row's _data column.
        Uri uri = context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (android.database.Cursor row = context().getContentResolver().query(uri, new String[] { "_data" }, null, null, null)) {
            row.moveToFirst();
            // The parent folder may not exist yet, so it is created before writing.
            File file = new File(row.getString(0));
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                writeJpeg(out, 800, 600);
            }
        }
    }

    private static void writeJpeg(OutputStream out, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills the bitmap with one colour and compresses it to JPEG at quality 90.
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    /** The screen a vida:// link opens, as the app's pages route it. */
    private static Intent route(String url) {
        // Routes from a bare activity and returns the intent that the router started.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UriRouter.route(url, page);
        return shadowOf(page).getNextStartedActivity();
    }

    private static Activity open(Intent intent) throws Exception {
        // The class to build is taken from the intent's component name, so the intent must name
        // its target.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the lifecycle up to resume, and the looper is then idled.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void answer(Activity caller, IntentForResult request, Activity callee) {
        // Only a finished screen has a final result to hand back.
        assertTrue(callee.isFinishing());
        // Passes the result code and intent that the callee set to the caller's onActivityResult.
        shadowOf(caller).receiveResult(request.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static <T extends View> List<T> find(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Searches depth-first from the decor view, so views are listed in layout order.
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** Runs the main looper, frames included. */
    private static void idle() {
        // idleFor moves the clock on by 20 ms and runs what falls due, including frame callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Background tasks and requests post back to the main looper: run it until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // A 20-second wall-clock deadline, checked before each sleep.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeps before idling, so results posted by background threads are run on the next
            // idle.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle();
        }
    }
}
