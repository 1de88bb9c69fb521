/*
 * Covers in-app links, web pages, the account-binding page, the app update prompt and the debug
 * screen, each from a freshly cleared session and preferences with the stub server running. Link
 * tests call UriRouter.route and read the intents an activity started through its shadow. Web page
 * tests open WebViewActivity and call its WebViewClient and its "commonHook" JavaScript interface
 * directly. Work that finishes off the main thread is awaited with waitFor, which sleeps and idles
 * the main looper in turns. Static settings such as DeviceInfo.isTablet, DeviceInfo.debugMode and
 * ApiConfig's host fields are changed for single steps and set back afterwards.
 */
package com.callarel.vida.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.callarel.api.ApiConfig;
import com.callarel.camera.CameraActivity;
import com.callarel.app.DeviceInfo;
import com.callarel.cache.CacheManager;
import com.callarel.debug.DebugActivity;
import com.callarel.vida.NormalPrefs;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.MainActivity;
import com.callarel.vida.v2.activities.SignupActivity;
import com.callarel.vida.v2.activities.StoryShowActivity;
import com.callarel.vida.v2.config.SessionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pages, the link router, the debug screen and the app update. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * Runs before each test, so no session, preference or server state carries over between tests.
     */
    @Before
    public void freshInstall() throws Exception {
        SessionStore.clearSession();
        // commit rather than apply, so the clear has been written before the test starts.
        NormalPrefs.getPrefs().edit().clear().commit();
        StubServer.start();
    }

    @Test
    public void eachVidaLinkOpensItsScreenWithItsIds() {
        // The links below are routed with a saved session.
        SessionStore.saveCredentials("t", "s");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row holds a link, the expected activity class relative to com.callarel.vida, then
        // key/value pairs of expected extras.
        String[][] links = {
                {"vida://notifications", "v2.activities.NotificationActivity"},
                {"vida://settings", "v2.activities.SettingsActivity"},
                {"vida://featured-users", "v2.activities.FeaturedUserActivity"},
                {"vida://uploading_list", "activity.UploadManagerActivity"},
                {"vida://user_show?id=7", "activity.UserActivity", "id", "7"},
                {"vida://user_followers?id=7", "v2.activities.MainActivity", "action", "1211"},
                {"vida://user_friends?id=7", "v2.activities.MainActivity", "action", "1211"},
                {"vida://moment_create?name=Trip&name_unique=1", "v2.activities.UploadActivity", "extra_name", "Trip", "unique", "1"},
                {"vida://moment_show?id=3&activity_id=9", "v2.activities.StoryShowActivity", "story_id", "3", "photo_id", "9"},
                {"mt://moment?id=3&activity_id=9", "v2.activities.StoryShowActivity", "story_id", "3", "photo_id", "9"},
                {"vida://moment_search?query=sea", "v2.activities.TaskActivity", "q", "sea"},
                {"vida://moment_comment_list?id=5", "v2.activities.CommentListActivity", "commentableId", "5", "commentableType", "Moment"},
                {"vida://activity_comment_list?id=6", "v2.activities.CommentListActivity", "commentableId", "6", "commentableType", "Activity"},
                {"mt-http://app.example/a", "web.WebViewActivity", "url", "http://app.example/a"},
                {"vida-https://app.example/b", "web.WebViewActivity", "url", "https://app.example/b"},
        };
        for (String[] link : links) {
            UriRouter.route(link[0], from);
            // getNextStartedActivity takes the intent off the queue, so each check sees only what
            // its own route started.
            Intent intent = shadowOf(from).getNextStartedActivity();
            assertNotNull(link[0], intent);
            assertEquals(link[0], "com.callarel.vida." + link[1], intent.getComponent().getClassName());
            // Walks the pairs. The moment_show row has six entries, so i takes the values 2 and 4.
            for (int i = 2; i < link.length; i += 2) {
                // Compares through String.valueOf, so int and String extras both match their text.
                assertEquals(link[0], link[i + 1], String.valueOf(intent.getExtras().get(link[i])));
            }
        }
        // A plain http link and one with the sys- prefix both go out as ACTION_VIEW, with the
        // prefix removed.
        String[][] outside = {{"http://app.example/c", "http://app.example/c"}, {"sys-https://app.example/d", "https://app.example/d"}};
        for (String[] link : outside) {
            UriRouter.route(link[0], from);
            Intent intent = shadowOf(from).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
        // The tablet flag is set only around this one route.
        DeviceInfo.isTablet = true;
        UriRouter.route("vida://camera", from);
        DeviceInfo.isTablet = false;
        assertEquals(CameraActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        // Links with a missing id, and unknown links, open nothing.
        UriRouter.route("vida://user_show", from);
        UriRouter.route("vida://nowhere?id=1", from);
        // One check covers both routes: neither added anything to the queue.
        assertNull(shadowOf(from).getNextStartedActivity());
        // The log-in screen's terms link opens the web screen, which other apps and browsers can't.
        Intent terms = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("vida-http://api2.example:15097/terms"));
        // Resolves the custom scheme through the package manager, as a link from another app would
        // be resolved.
        android.content.pm.ActivityInfo web = from.getPackageManager().resolveActivity(terms, 0).activityInfo;
        assertEquals(WebViewActivity.class.getName(), web.name);
        assertFalse(web.exported);
    }

    @Test
    public void aPageOfTheApiHostGetsTheSessionsAuthAndOthersDont() {
        SessionStore.saveCredentials("tok", "sec");
        // The relative url is loaded on ApiConfig.baseUrl.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "/terms");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.webview_content);
        assertEquals(ApiConfig.baseUrl + "/terms", shadowOf(webView).getLastLoadedUrl());

        // Holds what the handler received: user and password, or "cancelled".
        String[] given = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                given[0] = user;
                given[1] = password;
            }

            @Override
            public void cancel() {
                given[0] = "cancelled";
            }
        };
        // A host equal to ApiConfig.host gets the saved token and secret.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, ApiConfig.host, "vida");
        assertEquals("tok", given[0]);
        assertEquals("sec", given[1]);
        // A host that only ends with the API host's name is cancelled.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "evil" + ApiConfig.host, "vida");
        assertEquals("cancelled", given[0]);

        // The page of the API host draws its own top bar; its title comes through the JS bridge.
        String url = shadowOf(webView).getLastLoadedUrl();
        // Starting and then finishing the API host's page hides the native top bar.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, page.findViewById(R.id.webview_top).getVisibility());
        ((WebViewCommonHook) shadowOf(webView).getJavascriptInterface("commonHook")).setTitle("Terms");
        // The bridge's title change runs on the main thread, so idling is needed before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Terms", ((TextView) page.findViewById(R.id.webview_navibar_title)).getText().toString());
    }

    @Test
    public void aPagesStoryLinkOpensTheStory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "/terms");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.webview_content);
        ((WebViewCommonHook) shadowOf(webView).getJavascriptInterface("commonHook")).gotoMoment("{\"id\":42}");
        Intent story = shadowOf(page).getNextStartedActivity();
        assertEquals(StoryShowActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(42, story.getIntExtra("story_id", 0));
    }

    @Test
    public void leavingTheAccountBindingPageRefreshesTheUsersBrief() throws Exception {
        // Creates an account first, so the binding page has a user. The signup finishes off the
        // main thread.
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) signup.findViewById(R.id.signup_nickname)).setText("Lin");
        signup.findViewById(R.id.signup_create).performClick();
        waitFor(signup::isFinishing);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SyncWebViewActivity.class).putExtra("url", "/account/sync_settings");
        SyncWebViewActivity page = Robolectric.buildActivity(SyncWebViewActivity.class, intent).setup().get();
        // Back does not finish at once: the page finishes only after the user's brief is
        // refreshed, and then with RESULT_OK.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        waitFor(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void aNewerVersionOffersTheUpdateAndADismissedOneDoesNotComeBack() throws Exception {
        // One above the installed version, so the release counts as newer.
        int version = DeviceInfo.versionCode + 1;
        // The 3 is the minimum version that is later awaited in the preferences.
        Store.publishRelease(version, "9.9", "Faster", 3, new byte[] {1, 2, 3});
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(app, MainActivity.class);

        // External storage must be mounted for the download to start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The APK is handed to the download manager under the name taken from its URL.
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // Taking the update queues exactly one download request.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(CacheManager.getString("com.callarel.vida.Download.FileName.path").endsWith("/vida-" + version + ".apk"));
        long id = Long.parseLong(CacheManager.getString("com.callarel.vida.Download.task.id"));
        // Fetches the queued URI from the stub server to check that it serves the published bytes.
        HttpURLConnection apk = (HttpURLConnection) new URL(shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString()).openConnection();
        assertEquals(200, apk.getResponseCode());
        assertArrayEquals(new byte[] {1, 2, 3}, apk.getInputStream().readAllBytes());

        // Taking the update records nothing: the next start offers it again; "later" dismisses it.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button saves the offered version as dismissed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(version, NormalPrefs.getDismissVersion());

        ShadowAlertDialog.reset();
        // With the pref removed, its return with the value 3 shows that the version check has
        // finished, so the missing dialog can be checked.
        NormalPrefs.getPrefs().edit().remove("pref.version.minumum.version").commit();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        waitFor(() -> NormalPrefs.getPrefs().getInt("pref.version.minumum.version", 0) == 3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theDebugScreenOpensFromTheTabsInADebugBuild() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without debug mode, the long-click opens nothing.
        main.findViewById(R.id.main_tab_profile).performLongClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Reset in the finally block, so a failed check does not leave debug mode on for later
        // tests.
        DeviceInfo.debugMode = true;
        try {
            main.findViewById(R.id.main_tab_profile).performLongClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(DebugActivity.class.getName(), intent.getComponent().getClassName());
            DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
            String shown = ((TextView) debug.findViewById(R.id.debug_output)).getText().toString();
            // The debug output must include both the native memory and the ApiManager sections.
            assertTrue(shown, shown.contains("Native Memory") && shown.contains("ApiManager: size"));
        } finally {
            DeviceInfo.debugMode = false;
        }
    }

    @Test
    public void theDebugScreensServerAddressTakesTheTypedOne() {
        // Saved so the finally block can put the host, host name and base URL back.
        String hostPort = ApiConfig.hostPort;
        try {
            DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
            debug.findViewById(R.id.debug_server_switch).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog's view is the address field, filled with the current hostPort.
            EditText address = (EditText) shadowOf(dialog).getView();
            assertEquals(hostPort, address.getText().toString());
            address.setText("app.example:15097");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The endpoint is now built on the typed address, with 7 filled into its format.
            assertEquals("http://app.example:15097/user/show/7?", String.format(ApiConfig.getUrl(ApiConfig.Endpoint.UserShow), 7));
        } finally {
            ApiConfig.hostPort = hostPort;
            ApiConfig.host = hostPort.split(":")[0];
            ApiConfig.baseUrl = "http://" + hostPort;
        }
    }

    /**
     * Polls up to 200 times at 25ms intervals, about 5 seconds. Idling after each sleep runs what
     * background work posted back to the main thread. The final check fails with "timed out".
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }
}
