/*
 * Robolectric tests for profiles, follows, friend lists, notifications, push, settings and sign-in
 * with vendor accounts. The stub server starts once for the whole class, so accounts pile up
 * across tests, and signUp gives each one a distinct name. Requests go through the app's own
 * RequestExecutor in call, so they carry whatever credentials SessionStore holds at that moment.
 * signIn switches those credentials, so whichever account is signed in when a screen is built or a
 * call is made is the one that acts. await idles the main looper until a condition holds, which is
 * how the tests wait both for screens' asynchronous loads and for server state.
 */
package com.callarel.vida.profile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.v2.activities.FollowInviteActivity;
import com.callarel.vida.v2.activities.FriendsListActivity;
import com.callarel.vida.v2.activities.InviteActivity;
import com.callarel.vida.v2.activities.LoginFragment;
import com.callarel.vida.v2.activities.MainActivity;
import com.callarel.vida.v2.activities.NotificationActivity;
import com.callarel.vida.v2.activities.ProfileDialog;
import com.callarel.vida.v2.activities.SettingsActivity;
import com.callarel.vida.v2.activities.UserProfileFragment;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.Notice;
import com.callarel.vida.v2.model.TypedUserRef;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.v2.view.PinnedHeaderPTRListView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, follows, friends, notifications, push and settings against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSocialTest {
    /**
     * Counts signups and vendor phones across the class; together with nanoTime it keeps names
     * distinct even when tests reuse a prefix.
     */
    private static int serial;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** A signed-up account: its id, name and credentials. */
    static class Account {
        /**
         * Holds just what the tests need from the signup answer; signIn copies these values into
         * SessionStore.
         */
        int id;
        String name, token, secret;
    }

    /**
     * Ten-second deadline. Each round idles the looper so that answers posted to it are handled,
     * then sleeps 20 ms.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the condition holds runs whatever the last answer queued behind the
        // state that the condition saw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a request through the app's executor and waits for its answer's data. */
    static JSONObject call(ApiType api, RequestParams params, Object... args) throws Exception {
        // The handler stores the body. A null body or an error becomes "{}", so the caller gets
        // whatever JsonHelper returns for a missing data field instead of an exception. NoCache
        // makes each poll reach the server, and args go on to requestApi; the tests pass the
        // target user's id through them.
        final AtomicReference<String> body = new AtomicReference<String>();
        RequestExecutor.getInstance().requestApi(api, params, new ResponseHandler() {
            @Override
            public void onSuccess(int status, String content) {
                body.set(content == null ? "{}" : content);
            }

            @Override
            public void onError(int status) {
                body.set("{}");
            }
        }, com.callarel.vida.v2.api.ApiRequestTask.CachePolicy.NoCache, null, args);
        await(() -> body.get() != null);
        return JsonHelper.getObject(JsonHelper.parseObject(body.get()), "data");
    }

    static Account signUp(String prefix) throws Exception {
        Account a = new Account();
        // For example, prefix "ann", serial 1 and a nanoTime ending in 4321 give "ann14321".
        a.name = prefix + (++serial) + System.nanoTime() % 10000;
        RequestParams p = new RequestParams();
        p.add("name", a.name);
        p.add("uuid", "device-" + a.name);
        JSONObject data = call(ApiType.Signup, p);
        a.id = JsonHelper.getInt(data, "id");
        a.token = JsonHelper.getString(data, "token");
        a.secret = JsonHelper.getString(data, "secret");
        // A failed signup leaves the id at 0 and stops the test here.
        assertTrue(a.id > 0);
        return a;
    }

    /**
     * Stores the account as the current session; every later call and screen acts as it until the
     * next signIn.
     */
    static void signIn(Account a) {
        SessionStore.saveCredentials(a.token, a.secret);
        SessionStore.saveUserId(a.id);
        SessionStore.saveUserName(a.name);
    }

    /** Uploads one photo as the upload task does and makes it a story; returns the story's id. */
    static int postStory(String name) throws Exception {
        // Goes through the app's upload path (multipart builder, auth header, HTTP manager) rather
        // than call, then groups the photo into a story.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // The 8×8 bitmap is PNG-encoded even though its part is labelled image/jpeg. The client id
        // "photo-" + name links the photo to the story.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        List<org.apache.http.NameValuePair> fields = new ArrayList<org.apache.http.NameValuePair>();
        fields.add(new org.apache.http.message.BasicNameValuePair("id", "photo-" + name));
        org.apache.http.client.methods.HttpPost post = com.callarel.vida.net.MultipartRequests.buildPost(
                com.callarel.api.ApiConfig.getUrl(com.callarel.api.ApiConfig.Endpoint.ActivityAdd), "",
                java.util.Collections.singletonList(png.toByteArray()), java.util.Collections.singletonList("photo"),
                java.util.Collections.singletonList("image"), java.util.Collections.singletonList("image/jpeg"), fields);
        com.callarel.vida.upload.BasicAuthHelper.addAuthHeader(post);
        org.apache.http.HttpResponse response = com.callarel.vida.net.HttpManager.getInstance().execute(post);
        assertEquals(200, response.getStatusLine().getStatusCode());
        RequestParams story = new RequestParams();
        story.add("id", "story-" + name);
        story.add("name", name);
        story.add("activity_ids", "photo-" + name);
        // The returned id is the server's numeric story id, not the "story-" client id.
        return JsonHelper.getInt(call(ApiType.MomentUpdate, story), "id");
    }

    /**
     * Returns the first UserProfileFragment in the activity's fragment manager. Failing with
     * AssertionError makes a missing profile show up as a test failure.
     */
    static UserProfileFragment profileOf(android.support.v4.app.FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserProfileFragment) return (UserProfileFragment) f;
        }
        throw new AssertionError("no profile fragment");
    }

    /** The fragment's own view, under the frame that the support library puts around it. */
    static PTRListView ptr(Fragment f) {
        return (PTRListView) ((android.view.ViewGroup) f.getView()).getChildAt(0);
    }

    static Adapter listOf(UserProfileFragment f) {
        return listOf(ptr(f));
    }

    /**
     * Keeps only TypedUserRef rows, so header or section rows in the adapter are skipped.
     */
    static List<String> namesIn(Adapter a) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof TypedUserRef) names.add(((TypedUserRef) a.getItem(i)).name);
        }
        return names;
    }

    /**
     * Header fields are read as text for the polls that follow.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void followingFromAUsersPageShowsOnTheirFollowersTabAndUnfollowTakesItBack() throws Exception {
        // Both accounts exist before the first one signs in and opens the second one's page.
        Account ann = signUp("ann"), bob = signUp("bob");
        signIn(ann);
        UserActivity page = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("id", bob.id)).setup().get();
        await(() -> text(page, R.id.v2_home_header_name).equals(bob.name));
        // The follow button's label turns into the cancel text once the follow has gone through.
        page.findViewById(R.id.v2_home_header_follow).performClick();
        await(() -> text(page, R.id.v2_home_header_follow).equals(page.getString(R.string.follow_follow_cancel)));

        // Bob's own profile: Ann is among his followers.
        signIn(bob);
        // The second account now views its own page; its followers tab is the one whose id says
        // followed.
        UserActivity own = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("id", bob.id)).setup().get();
        UserProfileFragment profile = profileOf(own);
        own.findViewById(R.id.v2_home_header_tab_followed).performClick();
        await(() -> namesIn(listOf(profile)).contains(ann.name));

        // Ann unfollows from her following tab; Bob's followers no longer hold her.
        signIn(ann);
        UserActivity mine = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("id", ann.id)).setup().get();
        UserProfileFragment annProfile = profileOf(mine);
        mine.findViewById(R.id.v2_home_header_tab_following).performClick();
        await(() -> namesIn(listOf(annProfile)).contains(bob.name));
        // updateRelation drops the row from the list at once, as the assert right after it checks,
        // while the server's followers list is polled until the name is gone.
        annProfile.updateRelation(bob.id, "unfollow");
        assertFalse(namesIn(listOf(annProfile)).contains(bob.name));
        RequestParams page1 = new RequestParams();
        page1.add("page", 1);
        await(() -> !String.valueOf(get(ApiType.UserFollowed, page1, bob.id)).contains(ann.name));
    }

    /**
     * Turns call's checked exceptions into AssertionError so that BooleanSupplier lambdas can use
     * it.
     */
    static JSONObject get(ApiType api, RequestParams params, Object... args) {
        try {
            return call(api, params, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theStoriesAndLikesAndCommentsTabsShowWhatTheUserPostedAndSaid() throws Exception {
        Account pat = signUp("pat"), quin = signUp("quin");
        signIn(pat);
        // The story is posted as the first account, and then the second account comments on it.
        int story = postStory("pat's day");
        signIn(quin);
        RequestParams comment = new RequestParams();
        comment.add("type", "moment");
        comment.add("type_id", story);
        comment.add("content", "great day");
        call(ApiType.CommentAdd, comment);

        // Still signed in as the commenter, who opens the poster's page; the tab shown first lists
        // the one story.
        UserActivity patPage = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("id", pat.id)).setup().get();
        UserProfileFragment patProfile = profileOf(patPage);
        await(() -> listOf(patProfile).getCount() == 1);
        assertEquals(story, ((com.callarel.vida.v2.model.FeedItem) listOf(patProfile).getItem(0)).momentId);

        UserActivity quinPage = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("id", quin.id)).setup().get();
        UserProfileFragment quinProfile = profileOf(quinPage);
        // The commenter's operation tab lists the comment as one feed item: its summary is the
        // comment text and its first activity points at the story.
        quinPage.findViewById(R.id.v2_home_header_tab_operation).performClick();
        await(() -> listOf(quinProfile).getCount() == 1);
        com.callarel.vida.v2.model.FeedItem said = (com.callarel.vida.v2.model.FeedItem) listOf(quinProfile).getItem(0);
        assertEquals("great day", said.summary);
        assertEquals(story, said.activities.get(0).momentId);
    }

    @Test
    public void theFollowersTabPagesTwentyAtATimeUntilAllAreLoaded() throws Exception {
        Account star = signUp("star");
        RequestParams follow = new RequestParams();
        follow.add("status", "follow");
        // Twenty-one accounts, each signed in in turn to follow, which is one more than the first
        // page shows.
        for (int i = 0; i < 21; i++) {
            signIn(signUp("fan"));
            call(ApiType.UserSet, follow, star.id);
        }
        signIn(star);
        UserActivity own = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("id", star.id)).setup().get();
        UserProfileFragment profile = profileOf(own);
        own.findViewById(R.id.v2_home_header_tab_followed).performClick();
        // The first page holds twenty followers.
        await(() -> namesIn(listOf(profile)).size() == 20);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) ptr(profile).getListView().getAdapter();
        // The last row of the full adapter is the load-more footer. Its first child has
        // WRAP_CONTENT height while more pages remain and is set to height 0 once everything is
        // loaded.
        android.view.ViewGroup more = (android.view.ViewGroup) rows.getView(rows.getCount() - 1, null, ptr(profile).getListView());
        assertEquals(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, more.getChildAt(0).getLayoutParams().height);
        // Clicking the footer fetches the next page, which holds the 21st follower.
        more.performClick();
        await(() -> namesIn(listOf(profile)).size() == 21);
        // All 21 followers are in: the footer folds away.
        assertEquals(0, more.getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void aLimitedAccountAcceptsOneFollowRequestAndRejectsAnother() throws Exception {
        Account max = signUp("max"), ned = signUp("ned"), oli = signUp("oli");
        signIn(max);
        RequestParams limited = new RequestParams();
        // With following_limited set on the account, the follows that come after it arrive as
        // requests and show as rows of type 3.
        limited.add("following_limited", 1);
        call(ApiType.UserProfile, limited, max.id);
        RequestParams follow = new RequestParams();
        follow.add("status", "follow");
        for (Account a : new Account[] { ned, oli }) {
            signIn(a);
            call(ApiType.UserSet, follow, max.id);
        }

        signIn(max);
        UserActivity own = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("id", max.id)).setup().get();
        UserProfileFragment profile = profileOf(own);
        own.findViewById(R.id.v2_home_header_tab_followed).performClick();
        await(() -> namesIn(listOf(profile)).size() == 2);
        Adapter rows = listOf(profile);
        // The views are built before any click, because each accept or reject removes a row and
        // shifts the positions.
        List<android.view.View> views = new ArrayList<android.view.View>();
        for (int i = 0; i < 2; i++) {
            assertEquals(3, ((TypedUserRef) rows.getItem(i)).type);
            views.add(rows.getView(i, null, ptr(profile).getListView()));
        }
        // Each request row: accept Ned, reject Oli.
        for (int i = 0; i < 2; i++) {
            boolean isNed = ((TextView) views.get(i).findViewById(R.id.new_home_follow_item_name)).getText().toString().equals(ned.name);
            // The row for ned gets the left (accept) button and the other row the right (reject)
            // button.
            views.get(i).findViewById(isNed ? R.id.new_home_follow_item_left_btn : R.id.new_home_follow_item_btn).performClick();
        }
        // After both clicks one row remains, and its type is now 1.
        assertEquals(1, namesIn(rows).size());
        assertEquals(ned.name, ((TypedUserRef) rows.getItem(0)).name);
        assertEquals(1, ((TypedUserRef) rows.getItem(0)).type);
        RequestParams page1 = new RequestParams();
        page1.add("page", 1);
        // On the server no request is pending, ned is among the followers, and oli appears nowhere
        // in the answer.
        await(() -> {
            JSONObject followers = get(ApiType.UserFollowed, page1, max.id);
            return JsonHelper.getObjectList(followers, "pending").isEmpty()
                    && String.valueOf(JsonHelper.getObjectList(followers, "users")).contains(ned.name)
                    && !String.valueOf(followers).contains(oli.name);
        });
    }

    @Test
    public void aPickedPictureBecomesTheCoverOnTheServer() throws Exception {
        Account liz = signUp("liz");
        signIn(liz);
        // A 40×20 PNG in the cache dir is the picked picture.
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.png");
        java.io.FileOutputStream out = new java.io.FileOutputStream(picture);
        android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        UserActivity own = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("id", liz.id)).setup().get();
        // The gallery's answer to the cover dialog's request (3).
        profileOf(own).onActivityResult(3, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        await(() -> SessionStore.getUserCover() != null && !SessionStore.getUserCover().isEmpty());
        // The stored cover matches the cover_file the server now reports.
        assertEquals(SessionStore.getUserCover(), JsonHelper.getString(get(ApiType.UserDetail, null, liz.id), "cover_file"));
    }

    @Test
    public void aFollowReachesTheNotificationListAndReadAllClearsTheCount() throws Exception {
        Account cat = signUp("cat"), dan = signUp("dan");
        signIn(dan);
        // The poster has a story; the other account then follows them and comments on it, which
        // produces two notices.
        int story = postStory("dan's trip");
        signIn(cat);
        RequestParams follow = new RequestParams();
        follow.add("status", "follow");
        call(ApiType.UserSet, follow, dan.id);
        RequestParams comment = new RequestParams();
        comment.add("type", "moment");
        comment.add("type_id", story);
        comment.add("content", "lovely");
        call(ApiType.CommentAdd, comment);

        signIn(dan);
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        PTRListView listView = (PTRListView) list.findViewById(R.id.activity_notification_listview);
        // Two rows: the comment notice comes first, then the follow notice.
        await(() -> listOf(listView).getCount() == 2);
        Notice notice = (Notice) listOf(listView).getItem(0);
        assertEquals(cat.name + " commented: lovely", notice.message);
        assertTrue(((Notice) listOf(listView).getItem(1)).message.contains("followed you"));
        // The list is open but nothing has been read yet, so both the stored count and the
        // formatted title show 2.
        assertFalse(notice.read);
        assertEquals(2, SessionStore.getMessageCount());
        assertEquals(String.format(list.getString(R.string.notification_title), 2), text(list, R.id.notification_navi_title));
        // Two notices are less than a page: no footer to load older ones.
        HeaderViewListAdapter rows = (HeaderViewListAdapter) listView.getListView().getAdapter();
        android.view.ViewGroup more = (android.view.ViewGroup) rows.getView(rows.getCount() - 1, null, listView.getListView());
        // Two notices fill less than a page, so the footer's first child has height 0.
        assertEquals(0, more.getChildAt(0).getLayoutParams().height);

        // Read-all marks the notice as read and zeroes the count at once; the server's
        // unread_count is polled afterwards.
        list.findViewById(R.id.notification_navi_right).performClick();
        assertTrue(notice.read);
        assertEquals(0, SessionStore.getMessageCount());
        // The server took the read-all: a new list starts with no unread notice.
        await(() -> JsonHelper.getInt(get(ApiType.Notifications, new RequestParams()), "unread_count") == 0);
    }

    /**
     * Unwraps header and footer rows, so counts and items cover data rows only.
     */
    static Adapter listOf(PTRListView view) {
        ListAdapter a = view.getListView().getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    @Test
    public void aPushStoresTheCountAndItsNotificationOpensTheList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A push broadcast whose JSON extra gives nc (the count), silent, str (the title text) and
        // id.
        Intent push = new Intent("com.callarel.vida.push");
        push.putExtra("com.parse.Data", "{\"nc\":3,\"silent\":0,\"str\":\"eve commented\",\"id\":\"7\"}");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        // nc is stored as the message count.
        assertEquals(3, SessionStore.getMessageCount());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id the app posts it under; its content title is the
        // str field.
        Notification n = shadowOf(nm).getNotification(1234567);
        assertNotNull(n);
        assertEquals("eve commented", shadowOf(n).getContentTitle().toString());
        // Firing its PendingIntent opens the notification list.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void logOutFromTheProfileSettingsUnbindsThePhoneAndReturnsToTheLogInTab() throws Exception {
        Account fay = signUp("fay");
        signIn(fay);
        // Binds the phone to the signed-in account before the logout.
        VidaApp.getInstance().bindDevice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UserProfileFragment profile = profileOf(main);
        // The settings button starts SettingsActivity for a result.
        profile.getView().findViewById(R.id.v2_home_header_setting).performClick();
        ShadowActivity.IntentForResult settingsIntent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent.intent).setup().get();
        settings.findViewById(R.id.settings_logout).performClick();
        // Logging out finishes the settings screen with RESULT_OK and clears the stored
        // credentials.
        await(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertFalse(SessionStore.hasCredentials());
        // The unbind went out as Fay: her phone is no longer bound to her account.
        signIn(fay);
        // Signs back in only so that the next unbind carries credentials; the "no change" answer
        // shows that the phone was already unbound.
        AtomicReference<String> unbind = new AtomicReference<String>();
        VidaApp.getInstance().unbindDevice(new com.callarel.api.ApiCallback() {
            @Override
            public void onSuccess(com.callarel.api.ApiConfig.Endpoint api, com.callarel.api.JsonResponse respond) {
                unbind.set(respond.optString("message"));
            }

            @Override
            public void onStatusResponse(com.callarel.api.ApiConfig.Endpoint api, int statusCode, com.callarel.api.JsonResponse respond) {
                unbind.set("status " + statusCode);
            }

            @Override
            public void onError(com.callarel.api.ApiConfig.Endpoint api, String error) {
                unbind.set(error);
            }
        });
        await(() -> unbind.get() != null);
        assertEquals("no change", unbind.get());
        // Clears the session again so the restarted main screen finds no account.
        SessionStore.clearSession();

        // Returning RESULT_OK to the main screen makes it start itself anew, and the new instance
        // shows the log-in fragment.
        shadowOf(main).receiveResult(settingsIntent.intent, Activity.RESULT_OK, null);
        Intent restart = shadowOf(main).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        boolean login = false;
        for (Fragment f : again.getSupportFragmentManager().getFragments()) login |= f instanceof LoginFragment;
        assertTrue(login);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked picture is decoded for real
    public void theProfileDialogRenamesTheUserAndSendsThePickedAvatar() throws Exception {
        StubServer.start();
        Account gus = signUp("gus");
        signIn(gus);
        // The own profile's avatar opens the dialog (request 1).
        UserActivity own = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("id", gus.id)).setup().get();
        await(() -> text(own, R.id.v2_home_header_name).equals(gus.name));
        // Tapping the own avatar starts ProfileDialog for a result; i is kept so the result can be
        // fed back to the profile later.
        own.findViewById(R.id.v2_home_header_avatar).performClick();
        Intent i = shadowOf(own).getNextStartedActivityForResult().intent;
        assertEquals(ProfileDialog.class.getName(), i.getComponent().getClassName());
        ProfileDialog dialog = Robolectric.buildActivity(ProfileDialog.class, i).setup().get();
        assertEquals(gus.name, ((EditText) dialog.findViewById(R.id.profile_dialog_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.profile_dialog_name)).setText("  Gus Renamed ");
        // The avatar asks for a picture, which goes out with the name.
        dialog.findViewById(R.id.profile_dialog_avatar).performClick();
        // The avatar starts ACTION_GET_CONTENT for any image type.
        ShadowActivity.IntentForResult pick = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A 400×300 JPEG written to the cache dir is returned as the picked content.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(dialog).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Saving sends the name trimmed of its spaces, together with the picture. The dialog
        // finishes with RESULT_OK, and the new name is stored both locally and on the server, with
        // an avatar file ending in .jpg.
        dialog.findViewById(R.id.profile_dialog_save).performClick();
        await(dialog::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals("Gus Renamed", SessionStore.getUserName());
        JSONObject saved = call(ApiType.UserDetail, null, gus.id);
        assertEquals("Gus Renamed", JsonHelper.getString(saved, "name"));
        String avatar = JsonHelper.getString(saved, "avatar_file");
        assertTrue(avatar, avatar.endsWith(".jpg"));
        // Back on the profile, the header reloads with the new name and avatar, which it hands on.
        shadowOf(own).receiveResult(i, Activity.RESULT_OK, null);
        // After the result the header reloads the name, and the next avatar tap passes the new
        // avatar file in the "avatar" extra.
        await(() -> text(own, R.id.v2_home_header_name).equals("Gus Renamed"));
        own.findViewById(R.id.v2_home_header_avatar).performClick();
        assertEquals(avatar, shadowOf(own).getNextStartedActivityForResult().intent.getStringExtra("avatar"));

        // An empty name sends nothing and keeps the dialog open.
        ProfileDialog empty = Robolectric.buildActivity(ProfileDialog.class, i).setup().get();
        ((EditText) empty.findViewById(R.id.profile_dialog_name)).setText(" ");
        // A name made only of a space counts as empty, so save does not finish the dialog.
        empty.findViewById(R.id.profile_dialog_save).performClick();
        assertFalse(empty.isFinishing());
    }

    @Test
    public void accountsSignedInWithWeiboOrQqFindEachOtherInTheirTabAndFollow() throws Exception {
        // Each pair holds a login button and the follow screen's tab index for that vendor: 2 for
        // the first vendor, 3 for the second.
        int[][] vendors = {{R.id.v2_login_weibo, 2}, {R.id.v2_login_qq, 3}};
        for (int[] vendor : vendors) {
            String phone = "phone" + (++serial) + System.nanoTime() % 10000;
            // Two phones, a and b, get two vendor accounts. Still signed in as b's account, the
            // test follows a's account from the vendor tab.
            int first = vendorSignIn(vendor[0], phone + "a"), second = vendorSignIn(vendor[0], phone + "b");
            followFromTab(vendor[1], first);
            // Signing in on phone a again returns the same account, which then follows b's
            // account.
            assertEquals(first, vendorSignIn(vendor[0], phone + "a"));
            followFromTab(vendor[1], second);
        }
    }

    /** A phone with this ANDROID_ID (and so its own vendor account) signs in with the vendor's button. */
    static int vendorSignIn(int button, String phone) throws Exception {
        // Clears the session and marks sign-in as done before the main screen is built. The
        // ANDROID_ID picks the vendor account, and deleting the database drops friends cached by
        // the previous phone. Returns the user id that the sign-in stored.
        Context app = RuntimeEnvironment.getApplication();
        SessionStore.clearSession();
        SessionStore.markSigninDone();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, phone);
        app.deleteDatabase("vida_europa"); // the friends that the other phone cached
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        guest.findViewById(button).performClick();
        await(guest::isFinishing);
        return SessionStore.getUserId();
    }

    /** Follows the user from the follow screen's tab, where the vendor's friends who use the app are listed. */
    static void followFromTab(int tab, int userId) throws Exception {
        // Moves the pager to the tab and idles so that its fragment gets created; the fragment at
        // that index in the manager's list is taken to be the tab's.
        FollowInviteActivity screen = Robolectric.buildActivity(FollowInviteActivity.class).setup().get();
        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.v2_followinvite_viewpager)).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        PTRListView list = ptr(screen.getSupportFragmentManager().getFragments().get(tab));
        int[] row = {-1};
        // Polls until a row's item id matches the user's id; the one-element array lets the lambda
        // record the position.
        await(() -> {
            for (int i = 0; i < listOf(list).getCount(); i++) if (listOf(list).getItemId(i) == userId) row[0] = i;
            return row[0] >= 0;
        });
        // Taps that row's button, then polls the signed-in user's following list until the user
        // appears in it.
        listOf(list).getView(row[0], null, list.getListView()).findViewById(R.id.view_buddy_item_button).performClick();
        await(() -> {
            for (JSONObject u : JsonHelper.getObjectList(get(ApiType.UserFollow, null, SessionStore.getUserId()), "users")) {
                if (JsonHelper.getInt(u, "id") == userId) return true;
            }
            return false;
        });
    }

    @Test
    public void followAllOnTheRecommendationsTabFollowsEveryListedUser() throws Exception {
        // A second account, so the recommendations tab has someone to show.
        signUp("hal");
        Account ivy = signUp("ivy");
        signIn(ivy);
        // A screen closed before its contacts are read takes them without failing.
        List<Runnable> reads = new ArrayList<Runnable>();
        // Capturing the async tasks in a list lets the screen be destroyed before they run.
        // Running them afterwards checks that late contact reads do not fail.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        Robolectric.buildActivity(FollowInviteActivity.class).setup().pause().stop().destroy();
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable read : reads) read.run();
        shadowOf(Looper.getMainLooper()).idle();
        FollowInviteActivity screen = Robolectric.buildActivity(FollowInviteActivity.class).setup().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) screen.findViewById(R.id.v2_followinvite_viewpager);
        // Tab 1 lists the recommendations; their item ids are noted before follow-all.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tab = screen.getSupportFragmentManager().getFragments().get(1);
        PTRListView list = ptr(tab);
        await(() -> listOf(list).getCount() > 0);
        List<Integer> listed = new ArrayList<Integer>();
        for (int i = 0; i < listOf(list).getCount(); i++) listed.add((int) listOf(list).getItemId(i));
        // Follow-all empties the list at once; the server then recommends none of those users.
        list.findViewById(R.id.v2_followinvite_header_followall).performClick();
        assertEquals(0, listOf(list).getCount());

        // Once followed (or asked), none of them is recommended any more.
        await(() -> {
            for (JSONObject u : JsonHelper.getObjectList(get(ApiType.FriendsRecommendation, null), "users")) {
                if (listed.contains(JsonHelper.getInt(u, "id"))) return false;
            }
            return true;
        });

        // Inviting Weibo friends takes an account bound to Weibo.
        Intent invite = new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class)
                .putExtra("type", 2).putExtra("content", "join me");
        // A type 2 invite needs a bound Weibo account. Without one, a toast asks the user to bind
        // and the screen stays open.
        InviteActivity unbound = Robolectric.buildActivity(InviteActivity.class, invite).setup().get();
        unbound.findViewById(R.id.invite_send).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("bind weiboer"));
        assertFalse(unbound.isFinishing());
        // Binding a weiboer vendor id to the account lets the second invite screen send and finish
        // with RESULT_OK.
        RequestParams weibo = new RequestParams();
        weibo.add("vendor", "weiboer");
        weibo.add("user_id", "weibo-" + ivy.id);
        call(ApiType.SignupWithVendors, weibo);
        InviteActivity bound = Robolectric.buildActivity(InviteActivity.class, invite).setup().get();
        bound.findViewById(R.id.invite_send).performClick();
        await(bound::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bound).getResultCode());
    }

    @Test
    public void theMentionPickerSyncsFriendsFromTheServerAndReturnsTheMention() throws Exception {
        Account jo = signUp("jo"), kim = signUp("kim");
        // The second account is followed, so the picker's friend sync from the server has someone
        // to list.
        signIn(jo);
        RequestParams follow = new RequestParams();
        follow.add("status", "follow");
        call(ApiType.UserSet, follow, kim.id);

        FriendsListActivity picker = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
        // Calling onRefresh starts the sync directly.
        PinnedHeaderPTRListView list = (PinnedHeaderPTRListView) picker.findViewById(R.id.v2_friends_list_content);
        ((com.callarel.vida.v2.view.PinnedHeaderPTRListView.OnRefreshListener) picker).onRefresh();
        // Waits for more than one row in the full list view.
        await(() -> list.getListView().getCount() > 1);
        ListAdapter adapter = list.getListView().getAdapter();
        int row = -1;
        // Rows are matched by the string form of their item against the followed user's id;
        // positions are in the full adapter, headers included.
        for (int i = 0; i < adapter.getCount() && row < 0; i++) {
            if (adapter.getItem(i) != null && String.valueOf(adapter.getItem(i)).equals(String.valueOf(kim.id))) row = i;
        }
        assertTrue(row >= 0);
        // Tapping the row finishes the picker with a content extra shaped "@vida|name(id)".
        list.getListView().performItemClick(null, row, row);
        assertTrue(picker.isFinishing());
        assertEquals("@vida|" + kim.name + "(" + kim.id + ")", shadowOf(picker).getResultIntent().getStringExtra("content"));
    }
}
