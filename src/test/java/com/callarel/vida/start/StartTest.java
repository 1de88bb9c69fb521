/*
 * Robolectric tests that drive the app's start flow, from the launcher through the user guide,
 * log-in and sign-up to the main screen's tabs. Each test starts from a cleared session and
 * preferences with StubServer running. It then builds each activity in turn from the intent the
 * previous screen started. The helper next takes started intents from the application's queue, so
 * each test must take them in the order they were started. The helpers open, shown and waitFor run
 * the main looper so that posted work and answers from other threads land before the asserts.
 */
package com.callarel.vida.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.callarel.vida.NormalPrefs;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.FeedsFragment;
import com.callarel.vida.v2.activities.LoginFragment;
import com.callarel.vida.v2.activities.MainActivity;
import com.callarel.vida.v2.activities.SignupActivity;
import com.callarel.vida.v2.activities.SplashActivity;
import com.callarel.vida.v2.activities.UserGuideActivity;
import com.callarel.vida.v2.activities.UserProfileFragment;
import com.callarel.vida.v2.config.SessionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the launcher to the main screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs before every test so that each one sees a fresh install; commit writes the cleared
     * preferences synchronously, before any activity reads them.
     */
    @Before
    public void freshInstall() throws Exception {
        SessionStore.clearSession();
        NormalPrefs.getPrefs().edit().clear().commit();
        StubServer.start();
    }

    @Test
    public void firstStartShowsTheGuideThenTheLoginTab() {
        // With no sign-in marked done, the splash finishes during setup, having already started
        // the guide.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        assertTrue(splash.isFinishing());
        Intent guide = next(UserGuideActivity.class);
        UserGuideActivity guideScreen = Robolectric.buildActivity(UserGuideActivity.class, guide).setup().get();
        guideScreen.findViewById(R.id.user_guide_start).performClick();
        // Pressing start on the guide marks the first sign-in as done, which is what lets the next
        // test's splash skip the guide.
        assertFalse(SessionStore.isFirstSignin());

        MainActivity main = open(next(MainActivity.class));
        assertTrue(shown(main) instanceof LoginFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.v2_login_vida).getVisibility());
        // The profile tab of a guest is the log-in tab too.
        main.findViewById(R.id.main_tab_profile).performClick();
        assertTrue(shown(main) instanceof LoginFragment);
    }

    @Test
    public void aSecondStartSkipsTheGuide() {
        // Marking the first sign-in as done sends the splash down its delayed path instead.
        SessionStore.markSigninDone();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        assertFalse(splash.isFinishing());
        // Nothing is started yet because the start is posted to the main looper; advancing that
        // looper's clock by 800 ms lets it run.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        next(MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signingUpWithANicknameReachesTheHomeFeed() throws Exception {
        SessionStore.markSigninDone();
        // The session was cleared, so this MainActivity opens as a guest with the log-in tab.
        MainActivity guest = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        guest.findViewById(R.id.v2_login_vida).performClick();
        Intent signupIntent = next(SignupActivity.class);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, signupIntent).setup().get();
        ((EditText) signup.findViewById(R.id.signup_nickname)).setText("  Mona ");
        signup.findViewById(R.id.signup_create).performClick();
        // The sign-up request is answered on another thread, so the test polls until the screen
        // closes.
        waitFor(signup::isFinishing);
        assertEquals(1122, shadowOf(signup).getResultCode());
        assertEquals("Mona", SessionStore.getUserName());
        assertTrue(SessionStore.hasCredentials());

        // Returning the same result code to the guest screen makes it finish and start a fresh
        // MainActivity, which next then takes.
        shadowOf(guest).receiveResult(signupIntent, 1122, null);
        assertTrue(guest.isFinishing());
        MainActivity home = open(next(MainActivity.class));
        assertTrue(shown(home) instanceof FeedsFragment);
        // Tapping the shown tab again brings it back to its top instead of switching.
        home.findViewById(R.id.main_tab_feeds).performClick();
        assertTrue(shown(home) instanceof FeedsFragment);
        home.findViewById(R.id.main_tab_profile).performClick();
        assertTrue(shown(home) instanceof UserProfileFragment);
    }

    @Test
    public void anEmptyNicknameIsRefused() {
        // Built without an intent, because only the empty-nickname check on the button is
        // exercised.
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) signup.findViewById(R.id.signup_nickname)).setText("   ");
        signup.findViewById(R.id.signup_create).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nickname_error),
                ShadowToast.getTextOfLatestToast());
        assertFalse(signup.isFinishing());
        assertFalse(SessionStore.hasCredentials());
    }

    @Test
    public void aVendorSignInSignsUpThroughTheServerAndRestartsTheHome() throws Exception {
        SessionStore.markSigninDone();
        MainActivity guest = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        guest.findViewById(R.id.v2_login_qq).performClick();
        // The vendor sign-in goes through the server on another thread, hence the wait before
        // checking the stored credentials.
        waitFor(guest::isFinishing);
        assertTrue(SessionStore.hasCredentials());
        assertTrue(SessionStore.hasVendor("qq-weibo"));
        assertNotNull(SessionStore.getTencentToken());
        assertTrue(shown(open(next(MainActivity.class))) instanceof FeedsFragment);
    }

    @Test
    public void theFollowersActionOpensTheProfileTab() throws Exception {
        // Saved credentials make the user signed in for the tab checks below.
        SessionStore.saveCredentials("t", "s");
        // The action extra 1211 asks MainActivity to open on the profile tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("action", 1211);
        assertTrue(shown(open(intent)) instanceof UserProfileFragment);
    }

    static Intent launcher() {
        // This is the same intent the home screen sends, so the splash starts as it would on a
        // real launch.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    static MainActivity open(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs fragment work posted during setup before the caller inspects the tabs.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The started activity after the ones already taken, which must be of the given class. */
    static Intent next(Class<?> cls) {
        // getNextStartedActivity removes the intent it returns and gives null once none is left,
        // so each call takes the next start in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The tab fragment that shows. */
    static Fragment shown(FragmentActivity activity) {
        // Pending transactions are run first so that a just-committed tab is visible; the method
        // returns null if no fragment is visible.
        activity.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (the app's requests answer on other threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 25 ms, about five seconds, idling the main looper each round so that
        // callbacks posted by the other threads run.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop so that running out of rounds fails
        // with "timed out".
        assertTrue("timed out", condition.call());
    }
}
