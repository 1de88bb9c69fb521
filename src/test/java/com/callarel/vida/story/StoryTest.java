/*
 * Drives the story screens under Robolectric against a StubServer that is started once for the
 * whole class. Each test signs up a new account through the app's RequestExecutor and uploads
 * photos as multipart posts through HttpManager. It then builds the activity from the intent
 * extras the app itself sends, and checks both the screen and a new server read made through
 * readStory. Requests answer on the main looper, so waitFor polls a condition while idling that
 * looper and fails after 30 seconds. SlideShowManager is a shared singleton, so it is reset before
 * every test.
 */
package com.callarel.vida.story;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.api.ApiConfig.Endpoint;
import com.callarel.vida.R;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.net.HttpManager;
import com.callarel.vida.net.MultipartRequests;
import com.callarel.vida.upload.BasicAuthHelper;
import com.callarel.vida.v2.activities.CommentListActivity;
import com.callarel.vida.v2.activities.InputActivity;
import com.callarel.vida.v2.activities.LikeListActivity;
import com.callarel.vida.v2.activities.StoryDetailActivity;
import com.callarel.vida.v2.activities.StoryGridActivity;
import com.callarel.vida.v2.activities.StoryShowActivity;
import com.callarel.vida.v2.activities.UploadNameEditFragment;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.auth.AuthUtil;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.Photo;
import com.callarel.vida.v2.model.Story;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.Painter;
import com.callarel.vida.view.slideshow.core.StateMachine;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The story screens, opened by their intents as the app opens them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {

    /**
     * The server is started once for the class and never stopped here. Tests therefore keep apart
     * by signing up new accounts, whose uuid carries System.nanoTime, rather than by starting from
     * an empty server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * Runs before each test. The media info gives every source a 2000 ms duration and no
     * preparation delay, so the voice note in the slide-show test ends after two simulated
     * seconds.
     */
    @Before
    public void clearSlideShow() {
        // The manager is a process-wide singleton that the app resets only when the player finishes.
        SlideShowManager.getInstance().reset();
        // The host's media player plays any source it is given: the music, voice notes and videos.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * Plays a three-photo story whose second photo has a voice note, and expects the player to
     * open the detail screen for result when the show ends.
     */
    @Test
    public void aStoryOfSeveralPhotosPlaysThroughToItsEnd() throws Exception {
        signUp("player");
        // The upload returns {story id, photo 1, photo 2, photo 3}, and the third argument gives
        // photo 2 the voice note.
        int storyId = upload("Trip", 3, 2)[0];

        org.robolectric.android.controller.ActivityController<StoryShowActivity> player = Robolectric.buildActivity(
                StoryShowActivity.class, new Intent().putExtra("story_id", storyId)).setup();
        // setup() has already taken the activity through create, start and resume, so the show
        // begins with the story id alone and no photo id.
        StoryShowActivity show = player.get();
        // The engine's render thread needs a real surface; its loop is run here instead. Like the
        // engine, it draws nothing while a voice note plays, and the host's clock moves on.
        Painter.getInstance().setCanvas(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        // Counts the polling rounds that end with the voice note still playing; an array lets the
        // lambda change it.
        final int[] voiced = {0};
        waitFor("the end of the slide show", () -> {
            // Each round renders up to 20 frames and stops early once a voice note starts, since
            // nothing is drawn while one plays.
            for (int i = 0; i < 20 && !SlideShowManager.getInstance().isAudioPlaying(); i++) {
                StateMachine.getInstance().render(Painter.getInstance());
            }
            // A round is counted only if audio is still playing after the rendering, which is the
            // state that holds the show.
            voiced[0] += SlideShowManager.getInstance().isAudioPlaying() ? 1 : 0;
            // Moves Robolectric's clock on by 100 ms, so the 2000 ms note finishes after about
            // twenty rounds and the show's timers run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The loop ends once the player has started an activity for result, which is how the
            // end of the show is handed on.
            return shadowOf(show).peekNextStartedActivityForResult() != null;
        });
        // The 2 s voice note held the show for about twenty rounds of 100 ms.
        assertTrue(voiced[0] >= 15);
        // When the show has ended, the voice note must no longer be playing.
        assertFalse(SlideShowManager.getInstance().isAudioPlaying());

        // get... consumes the intent that peek... only looked at in the loop above.
        Intent end = shadowOf(show).getNextStartedActivityForResult().intent;
        assertEquals(StoryDetailActivity.class.getName(), end.getComponent().getClassName());
        // The detail screen is told, through this extra, that it was reached from the end of the
        // show.
        assertTrue(end.getBooleanExtra("slide_show_end", false));
        // The cover, one date and the three photos, each photo shown from its downloaded bitmap.
        List<SlideItem> items = SlideShowManager.getInstance().getItems();
        assertEquals(5, items.size());
        // subList(2, 5) takes indices 2, 3 and 4, which are the three photos after the cover at 0
        // and the date at 1.
        for (SlideItem item : items.subList(2, 5)) {
            assertNotNull(SlideShowManager.getInstance().getBitmap(item.getPictureUrl()));
        }
        // The photo list is still shown after the show has ended.
        assertEquals(View.VISIBLE, show.findViewById(R.id.v2_story_show_photo_list).getVisibility());

        // Leaving the player releases its voice-note player.
        android.media.MediaPlayer voice = ReflectionHelpers.getField(ReflectionHelpers.getField(show, "audioPlayer"), "player");
        // The media player is read before the lifecycle ends, so its state can be checked after
        // destroy. finish() and then pause, stop and destroy mimic leaving the screen.
        show.finish();
        player.pause().stop().destroy();
        // END is the state MediaPlayer enters after release(), so this proves that destroy
        // released it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
    }

    /**
     * Likes the first photo twice and expects the second like to be refused, with both the screen
     * and the server left at one.
     */
    @Test
    public void aLikeRaisesTheCountAndASecondIsRefused() throws Exception {
        signUp("liker");
        int[] ids = upload("Likes", 2);
        // Opens story ids[0] on its first photo ids[1], which is the photo the like applies to.
        StoryShowActivity show = openPhoto(ids[0], ids[1]);

        show.findViewById(R.id.v2_story_show_like).performClick();
        // The count is checked straight after the click with no waiting, so the screen raises it
        // locally before the server answers.
        assertEquals("1", ((TextView) show.findViewById(R.id.v2_story_show_like_count)).getText().toString());
        // The server read is polled because the like request runs asynchronously.
        waitFor("the like on the server", () -> readStory(ids[0]).photos.get(0).likesCount == 1);

        // The second click shows the liked_error toast, and the read below proves the server still
        // counts one.
        show.findViewById(R.id.v2_story_show_like).performClick();
        assertEquals(show.getString(R.string.liked_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, readStory(ids[0]).photos.get(0).likesCount);
    }

    /**
     * Uses two accounts: the author uploads a story and a second account, the fan, likes it.
     */
    @Test
    public void theLikeListShowsWhoLikedTheStoryAndOpensTheirProfile() throws Exception {
        signUp("author");
        int storyId = upload("Liked", 1)[0];
        signUp("fan");
        // The second sign-up replaced the session, so SessionStore now holds the fan's id.
        int fan = SessionStore.getUserId();
        // A story is liked from its feed entry, as the album row sends it.
        final boolean[] done = {false};
        // The like targets the story itself (type "moment" with the story id) rather than a photo.
        RequestParams params = new RequestParams();
        params.add("type", "moment");
        params.add("type_id", storyId);
        RequestExecutor.getInstance().requestApi(ApiType.LikeAdd, params, new ResponseHandler() {
            @Override
            public void onComplete() {
                done[0] = true;
            }
        }, CachePolicy.Normal, null);
        // onComplete sets the flag, so the wait ends whether the request succeeds or fails.
        waitFor("the like", () -> done[0]);

        // The player's like count opens the list with these extras.
        LikeListActivity likes = Robolectric.buildActivity(LikeListActivity.class, new Intent()
                .putExtra("type", "Moment").putExtra("id", storyId)).setup().visible().get();
        // The extras give the type as "Moment", capitalised unlike the request above, together
        // with the story id.
        ListView list = (ListView) likes.findViewById(R.id.v2_like_list);
        // Waits for the adapter count and for a laid-out child row, because the row view is read
        // next.
        waitFor("the likes", () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        assertEquals("fan", ((TextView) list.getChildAt(0).findViewById(R.id.v2_comment_item_name)).getText().toString());

        // Tapping the fan's row starts UserActivity with the fan's id in the "id" extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent profile = shadowOf(likes).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(fan, profile.getIntExtra("id", 0));
    }

    /**
     * Deletes the first of two photos and expects the manager's current photo and the server's
     * story to keep only the second one.
     */
    @Test
    public void aDeletedPhotoLeavesTheStory() throws Exception {
        signUp("remover");
        int[] ids = upload("Cut", 2);
        StoryShowActivity show = openPhoto(ids[0], ids[1]);

        show.findViewById(R.id.v2_story_show_remove_btn).performClick();
        // The delete asks for confirmation, and the positive button is the choice that goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls the manager's story rather than the server, since the app updates it once the
        // delete request answers.
        waitFor("the photo to go", () -> SlideShowManager.getInstance().getStory().photos.size() == 1);

        // itemsCount falls along with the photo list.
        assertEquals(1, SlideShowManager.getInstance().getStory().itemsCount);
        // The current slide moves to the remaining photo, ids[2].
        assertEquals(ids[2], SlideShowManager.getInstance().getCurrent().getPhoto().photoId);
        Story read = readStory(ids[0]);
        assertEquals(1, read.photos.size());
        assertEquals(ids[2], read.photos.get(0).photoId);
    }

    /**
     * Edits the photo description in the player's editor and expects the screen and the server to
     * show the new text.
     */
    @Test
    public void anEditedDescriptionShowsOnTheNextRead() throws Exception {
        signUp("editor");
        int[] ids = upload("Words", 1);
        StoryShowActivity show = openPhoto(ids[0], ids[1]);

        show.findViewById(R.id.v2_story_show_edit_btn).performClick();
        // Lets the main looper open the editor before its views are looked up.
        idle();
        // The editor opens on the voice note; its icon switches to typing.
        show.findViewById(R.id.v2_photo_edit_txt_icon).performClick();
        ((EditText) show.findViewById(R.id.v2_photo_edit_input)).setText("Morning swim");
        // Saving sends the text, and the description view is polled until it shows the new text.
        show.findViewById(R.id.v2_photo_edit_save).performClick();
        TextView desc = (TextView) show.findViewById(R.id.v2_story_show_desc);
        waitFor("the new description", () -> desc.getText().toString().equals("Morning swim"));

        // The server read confirms the change was stored and not only shown.
        assertEquals("Morning swim", readStory(ids[0]).photos.get(0).description);
    }

    /**
     * Shares a story to the single network bound to the account, with text added to the prefilled
     * text.
     */
    @Test
    public void aStoryIsSharedToABoundNetworkWithTheTextTyped() throws Exception {
        // Signing up through a vendor binds the account to the "weiboer" network, and
        // System.nanoTime keeps the vendor user id unique.
        RequestParams vendor = new RequestParams();
        vendor.add("vendor", "weiboer");
        vendor.add("user_id", "w" + System.nanoTime());
        vendor.add("name", "sharer");
        account(ApiType.SignupWithVendors, vendor);
        int[] ids = upload("Shore", 1);
        StoryShowActivity show = openPhoto(ids[0], ids[1]);

        show.findViewById(R.id.v2_story_show_share_btn).performClick();
        // Sina Weibo is the one network bound; WeChat isn't on the phone.
        AlertDialog networks = ShadowAlertDialog.getLatestAlertDialog();
        // Only one network is listed, so item 0 is the bound one.
        assertEquals(1, networks.getListView().getAdapter().getCount());
        shadowOf(networks).clickOnItem(0);
        // Choosing the network opens InputActivity for result, with the text prefilled.
        Intent open = shadowOf(show).getNextStartedActivityForResult().intent;
        InputActivity input = Robolectric.buildActivity(InputActivity.class, open).setup().get();
        EditText text = (EditText) input.findViewById(R.id.v2_input_edit);
        // The prefilled text starts with the story name between hash marks, followed by a space.
        assertTrue(text.getText().toString().startsWith("#Shore# "));
        text.append(" Come along");
        // The right navigation button confirms the text and sets InputActivity's result.
        input.findViewById(R.id.v2_input_navi_right).performClick();

        // The built InputActivity is separate from the player, so its result is delivered to the
        // player by hand.
        shadowOf(show).receiveResult(open, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        // The toast names the story and the vendor once the share request has succeeded.
        waitFor("the share", () -> "Shared \"Shore\" to weiboer".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Checks the empty-comment refusal, adding and deleting one's own comment, and a second
     * account opening the writer's profile from the comment.
     */
    @Test
    public void aCommentAddedShowsInTheListAndCanBeRemovedButAnEmptyOneIsRefused() throws Exception {
        signUp("talker");
        // The talker's id is kept because a later step signs up a different account.
        int talker = SessionStore.getUserId();
        // Index 1 of the upload result is the only photo's id, and comments attach to that photo.
        int photoId = upload("Talk", 1)[1];
        CommentListActivity comments = openComments(photoId);
        ListView list = ((PTRListView) comments.findViewById(R.id.v2_comment_list)).getListView();
        EditText edit = (EditText) comments.findViewById(R.id.v2_comment_edit);
        View send = comments.findViewById(R.id.v2_comment_confirm);

        // Sending with nothing typed shows comment_no_content and sends nothing.
        send.performClick();
        assertEquals(comments.getString(R.string.comment_no_content), ShadowToast.getTextOfLatestToast());

        edit.setText("Lovely light");
        send.performClick();
        waitFor("the comment in the list", () -> list.getAdapter().getCount() == 1);
        // The input is cleared after a successful send.
        assertEquals("", edit.getText().toString());
        // The result intent carries the new comment count and the photo id, so the screen that
        // opened the list can update.
        Intent result = shadowOf(comments).getResultIntent();
        assertEquals(1, result.getIntExtra("comment_count", 0));
        assertEquals(photoId, result.getIntExtra("activity_id", 0));

        // One's own comment offers "Delete" as the second choice.
        list.performItemClick(null, 0, 0);
        // Item 1 of one's own comment's menu is Delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("the comment to go", () -> list.getAdapter().getCount() == 0);
        // The default of -1 tells a missing extra apart from a real count of 0.
        assertEquals(0, shadowOf(comments).getResultIntent().getIntExtra("comment_count", -1));

        // Someone else's comment offers its writer's profile instead.
        edit.setText("See you there");
        send.performClick();
        waitFor("the second comment", () -> list.getAdapter().getCount() == 1);
        // Signing up as reader switches the session, so the comment now belongs to someone else.
        signUp("reader");
        CommentListActivity other = openComments(photoId);
        ListView otherList = ((PTRListView) other.findViewById(R.id.v2_comment_list)).getListView();
        waitFor("the comments", () -> otherList.getAdapter().getCount() == 1);
        otherList.performItemClick(null, 0, 0);
        // For someone else's comment, item 1 opens the writer's profile.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent profile = shadowOf(other).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        // The profile opened is the talker's, the account that wrote the comment.
        assertEquals(talker, profile.getIntExtra("id", 0));
    }

    /**
     * Renames the story in the detail screen's dialog and expects the new name and description on
     * the server.
     */
    @Test
    public void aRenameShowsOnTheNextRead() throws Exception {
        signUp("namer");
        int[] ids = upload("Old name", 2);
        StoryDetailActivity detail = openDetail(ids[0], ids[1]);

        detail.findViewById(R.id.v2_story_detail_edit_name).performClick();
        // Lets the fragment transaction run, so the dialog's view exists.
        idle();
        // The name dialog is found by its "dialog" tag.
        UploadNameEditFragment dialog = (UploadNameEditFragment) detail.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getView().findViewById(R.id.v2_upload_name_edit_name)).setText("   ");
        // A name made only of spaces counts as empty and brings up the empty-name toast, so
        // nothing is sent.
        dialog.getView().findViewById(R.id.v2_upload_name_edit_confirm).performClick();
        assertEquals(detail.getString(R.string.v2_story_detail_edit_name_empty_hint), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.getView().findViewById(R.id.v2_upload_name_edit_name)).setText("Lakeside");
        ((EditText) dialog.getView().findViewById(R.id.v2_upload_name_edit_desc)).setText("Two days by the water");
        dialog.getView().findViewById(R.id.v2_upload_name_edit_confirm).performClick();
        TextView name = (TextView) detail.findViewById(R.id.v2_story_detail_name);
        // The detail screen's name view is polled until the update has been applied.
        waitFor("the new name", () -> name.getText().toString().equals("Lakeside"));

        Story read = readStory(ids[0]);
        assertEquals("Lakeside", read.name);
        assertEquals("Two days by the water", read.description);
    }

    /**
     * Drags the first photo onto the third cell of the grid and expects the server to store the
     * order p2, p3, p1.
     */
    @Test
    public void aReorderShowsOnTheNextRead() throws Exception {
        signUp("sorter");
        // ids is {story, p1, p2, p3}.
        int[] ids = upload("Order", 3);
        StoryDetailActivity detail = openDetail(ids[0], ids[1]);

        detail.findViewById(R.id.v2_story_detail_grid_btn).performClick();
        Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The grid is built from the intent that the detail screen started for result.
        StoryGridActivity grid = Robolectric.buildActivity(StoryGridActivity.class, open).setup().visible().get();
        View gridView = grid.findViewById(R.id.v2_story_detail_grid_view);
        // Advances the clock 100 ms so that the grid lays out its cells before their positions are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // A long press on the first photo, then a drag to the third cell.
        View first = ((android.view.ViewGroup) gridView).getChildAt(0);
        // Both cells are direct children of the grid view, so their bounds are in the grid's own
        // coordinates, as touch needs.
        View third = ((android.view.ViewGroup) gridView).getChildAt(2);
        // The press lands at the centre of the first cell.
        touch(gridView, MotionEvent.ACTION_DOWN, first);
        // Holding for one second runs past the platform's long-press timeout, which turns the
        // press into a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(gridView, MotionEvent.ACTION_MOVE, third);
        // Releasing over the third cell drops the first photo there.
        touch(gridView, MotionEvent.ACTION_UP, third);

        grid.findViewById(R.id.v2_story_detail_grid_done).performClick();
        // The grid finishes only after the done button's save, so waiting for isFinishing waits
        // for the order to be sent.
        waitFor("the order to be saved", grid::isFinishing);

        List<Integer> order = new ArrayList<>();
        for (Photo p : readStory(ids[0]).photos) {
            order.add(p.photoId);
        }
        // The first photo moved to the end, behind the other two.
        assertEquals(Arrays.asList(ids[2], ids[3], ids[1]), order);
    }

    // ---- the app as the user reaches it

    /** Opens the player on one photo, as a tap on a photo in a feed does (the pager, no slide show). */
    private StoryShowActivity openPhoto(int storyId, int photoId) throws Exception {
        // Both extras are given, which opens one photo in the pager rather than starting the slide
        // show.
        StoryShowActivity show = Robolectric.buildActivity(StoryShowActivity.class,
                new Intent().putExtra("story_id", storyId).putExtra("photo_id", photoId)).setup().get();
        // Waits until the manager has loaded the story while the activity is still open.
        waitFor("the story", () -> SlideShowManager.getInstance().getStory() != null && !show.isFinishing());
        return show;
    }

    private CommentListActivity openComments(int photoId) {
        // Photos are addressed as the "Activity" type of commentable, and their ids go in the
        // commentableId extra.
        return Robolectric.buildActivity(CommentListActivity.class, new Intent()
                .putExtra("commentableId", photoId).putExtra("commentableType", "Activity")).setup().get();
    }

    /** The detail screen as the player's detail button opens it. */
    private StoryDetailActivity openDetail(int storyId, int photoId) throws Exception {
        StoryShowActivity show = openPhoto(storyId, photoId);
        // The detail button starts the detail screen for result, and that intent is replayed here
        // to build it.
        show.findViewById(R.id.v2_story_show_detail_btn).performClick();
        Intent open = shadowOf(show).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(StoryDetailActivity.class, open).setup().get();
    }

    private static void touch(View target, int action, View at) {
        // The centre of at, in the coordinates of its parent; a 100 by 100 cell at left 100, top 0
        // gives (150, 50).
        float x = at.getLeft() + at.getWidth() / 2f, y = at.getTop() + at.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        // The event is recycled after dispatch because it came from the obtain pool.
        event.recycle();
    }

    // ---- the server stand-in, reached through the app's own request classes

    private static void signUp(String name) throws Exception {
        RequestParams params = new RequestParams();
        params.add("name", name);
        // The uuid adds System.nanoTime to the name, so each call registers a new device even when
        // a name repeats.
        params.add("uuid", name + System.nanoTime());
        // Signs up through the same path as account, which also saves the session.
        account(ApiType.Signup, params);
    }

    /** Signs in as the sign-up screens do, keeping the account that the server returns. */
    private static void account(ApiType type, RequestParams params) throws Exception {
        // Set only in onComplete, so the wait ends on failure too; the assertion below then
        // reports the failure.
        final boolean[] done = {false};
        RequestExecutor.getInstance().requestApi(type, params, new ResponseHandler() {
            @Override
            public void onSuccess(int status, String content) {
                // The "data" object of the response is the account that the app stores as the
                // signed-in user.
                AuthUtil.saveUser(JsonHelper.getObject(JsonHelper.parseObject(content), "data"));
            }

            @Override
            public void onComplete() {
                done[0] = true;
            }
        }, null);
        waitFor("the sign-in", () -> done[0]);
        // Without stored credentials, the requests that follow would go out unauthenticated.
        assertTrue(SessionStore.hasCredentials());
    }

    private static int[] upload(String storyName, int photos) throws Exception {
        // A voiced value of 0 gives no voice note, because photo numbering starts at 1.
        return upload(storyName, photos, 0);
    }

    /**
     * Uploads photos as the upload task does, the one numbered voiced with a voice note, and joins
     * them in a story: {story id, photo ids...}.
     */
    private static int[] upload(String storyName, int photos, int voiced) throws Exception {
        // Index 0 holds the story id and indices 1 to photos hold the photo ids, in upload order.
        int[] ids = new int[photos + 1];
        List<String> photoIds = new ArrayList<>();
        for (int i = 1; i <= photos; i++) {
            List<NameValuePair> form = new ArrayList<>();
            form.add(new BasicNameValuePair("description", ""));
            // The lists are mutable because the audio part may be appended to them.
            List<byte[]> parts = new ArrayList<>(Collections.singletonList(png(i)));
            List<String> names = new ArrayList<>(Collections.singletonList("photo"));
            if (i == voiced) {
                // The voiced photo also sends a 1.5 s duration field and a 2048-byte audio part
                // under the name "audio".
                form.add(new BasicNameValuePair("audio_duration", "1.5"));
                parts.add(new byte[2048]);
                names.add("audio");
            }
            // The file-name and type lists always carry two entries, one for each possible part,
            // and the audio entry's type is null.
            HttpPost post = MultipartRequests.buildPost(com.callarel.api.ApiConfig.getUrl(Endpoint.ActivityAdd), "",
                    parts, names, Arrays.asList("image", "record.m4a"), Arrays.asList("image/png", null), form);
            // Each photo is posted on its own, and its id is read from the response's "data".
            ids[i] = send(post).getInt("id");
            photoIds.add(String.valueOf(ids[i]));
        }
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("name", storyName));
        // The photo ids are joined with commas in upload order, for example "11,12,13".
        form.add(new BasicNameValuePair("activity_ids", String.join(",", photoIds)));
        // A MomentUpdate with a name and the photo list joins the photos into a story and returns
        // its id.
        ids[0] = send(MultipartRequests.buildPost(com.callarel.api.ApiConfig.getUrl(Endpoint.MomentUpdate), "", form)).getInt("id");
        return ids;
    }

    private static JSONObject send(HttpPost post) throws Exception {
        // The auth header comes from the stored session, so a sign-up must have happened first.
        BasicAuthHelper.addAuthHeader(post);
        // The request runs on the test thread, with no looper involved, and any status other than
        // 200 fails the test.
        HttpResponse response = HttpManager.getInstance().execute(post);
        assertEquals(200, response.getStatusLine().getStatusCode());
        return JsonHelper.getObject(JsonHelper.parseObject(EntityUtils.toString(response.getEntity())), "data");
    }

    /** A plain coloured picture, a different colour for each photo. */
    private static byte[] png(int n) throws Exception {
        // Builds a 64 by 48 picture filled with one colour.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                // Every pixel gets the same value; n of 1, 2 and 3 gives 0x402000, 0x804000 and
                // 0xC06000.
                image.setRGB(x, y, 0x402000 * n);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The story as the server gives it now, read through MomentShow. */
    private static Story readStory(int storyId) throws Exception {
        final Story[] story = {null};
        final boolean[] done = {false};
        // The story id goes as a trailing argument rather than as a request parameter, with the
        // ForceRefresh policy.
        RequestExecutor.getInstance().requestApi(ApiType.MomentShow, new RequestParams(), new ResponseHandler() {
            @Override
            public void onSuccess(int status, String content) {
                // The response's "data" object is parsed into a Story.
                story[0] = Story.fromJson(JsonHelper.getObject(JsonHelper.parseObject(content), "data"));
            }

            @Override
            public void onComplete() {
                done[0] = true;
            }
        }, CachePolicy.ForceRefresh, null, storyId);
        waitFor("the story read", () -> done[0]);
        // A null story means onSuccess never ran, so the failure shows here and not later.
        assertNotNull(story[0]);
        return story[0];
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // The deadline uses the wall clock, because background requests take real time.
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            // The short sleep gives background threads time to post their answers.
            Thread.sleep(10);
        }
    }
}
