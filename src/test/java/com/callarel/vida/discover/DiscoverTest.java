/*
 * Robolectric tests that drive the discover tab and the tag, task, place, nearby and featured-user
 * screens against a stub HTTP server, which is started before each test. Each test first seeds
 * data over HTTP with the helpers at the bottom: signup, a multipart photo upload, then
 * /moment/update to group photos into a story. It then builds the screen and polls with waitFor,
 * which idles the main looper until the screen's asynchronous loads have landed. The random word
 * and coordinates keep one test's tags, names and places apart from other data on the server.
 * Requests sent with a null account use the credentials that signIn stored in SessionStore.
 */
package com.callarel.vida.discover;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.v2.activities.DiscoverFragment;
import com.callarel.vida.v2.activities.FeaturedUserActivity;
import com.callarel.vida.v2.activities.MainActivity;
import com.callarel.vida.v2.activities.NearbyActivity;
import com.callarel.vida.v2.activities.PoiActivity;
import com.callarel.vida.v2.activities.PoiListActivity;
import com.callarel.vida.v2.activities.SubscribeActivity;
import com.callarel.vida.v2.activities.TagActivity;
import com.callarel.vida.v2.activities.TaskActivity;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.model.MomentEntry;
import com.callarel.vida.v2.model.Poi;
import com.callarel.vida.v2.model.Section;
import com.callarel.vida.v2.model.Tag;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.v2.view.PinnedHeaderPTRListView;
import com.callarel.vida.v2.widget.RecommentUserView;
import com.callarel.vida.v2.widget.StarUserView;
import com.callarel.vida.view.LoadMoreView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discover tab and the screens it leads to, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    private static final String SERVER = "http://api2.photoapp.example:15097";
    /**
     * Separates the parts of every multipart body that send writes; no field value or photo may
     * contain it, or the server would end the part early at that point.
     */
    private static final String BOUNDARY = "discover-test-boundary";

    /** Somewhere no other test puts its stories, so that "near" means near these ones only. */
    private final double lat = -60 + Math.random() * 10, lng = 100 + Math.random() * 10;
    /**
     * Eight hex digits of a random UUID after "w", e.g. "w3f9a0c12". It is used as a tag name and
     * as the suffix of account and story names, so a search for it matches only this instance's
     * data.
     */
    private final String word = "w" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * The Robolectric application, set in signIn and used for resource strings, intents and the
     * location service.
     */
    private Context app;

    /**
     * Runs before every test. It starts the stub server and signs up a fresh account whose token,
     * secret and id go to SessionStore, so auth(null) and the screens built in the test act as
     * that account.
     */
    @Before
    public void signIn() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        JSONObject me = signup("me" + word);
        SessionStore.saveCredentials(me.getString("token"), me.getString("secret"));
        SessionStore.saveUserId(me.getInt("id"));
    }

    @Test
    public void discoverShowsSubscriptionsTasksAndHotTagsPageByPage() throws Exception {
        // The author is a separate account; its story carries one photo tagged with word and the
        // category that the task section is expected to show.
        JSONObject author = signup("a" + word);
        post(author, "/moment/update", "id", "k" + word, "name", "Story " + word, "category", "Task " + word,
                "activity_ids", photo(author, word, lat, lng, 0, null, null));
        // Sent with null, so the subscription belongs to the signed-in account whose discover tab
        // is checked below.
        post(null, "/subscription/add", "tag_id", String.valueOf(tagId(word)));
        // Eleven tags used twice each rank above the new one, which so comes on a later page.
        StringBuilder busier = new StringBuilder();
        // Builds "busy0<word>,busy1<word>,…,busy10<word>"; the i == 0 check keeps a comma off the
        // front.
        for (int i = 0; i < 11; i++) busier.append(i == 0 ? "" : ",").append("busy").append(i).append(word);
        // Both photos carry all eleven busy tags, so each busy tag has two uses against the single
        // use of word, which pushes word off the first page of hot tags.
        post(author, "/moment/update", "id", "b" + word, "name", "Busy " + word, "activity_ids",
                photo(author, busier.toString(), lat, lng, 0, null, null) + "," + photo(author, busier.toString(), lat, lng, 0, null, null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // The tab switch adds the fragment through a transaction; executePendingTransactions
        // commits it now, so the loop below can find it.
        main.findViewById(R.id.main_tab_discover).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        DiscoverFragment discover = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiscoverFragment) discover = (DiscoverFragment) f;
        }
        // The list is the first child of the fragment's root view.
        final PTRListView list = (PTRListView) ((ViewGroup) discover.getView()).getChildAt(0);
        // Waits until the first section has a title, which means the first page has been laid out.
        waitFor(() -> sections(list).size() > 0 && sections(list).get(0).title != null);
        List<Section> sections = sections(list);
        // The first page starts with the subscription header, followed by a row that holds the
        // subscribed tag.
        assertEquals(app.getString(R.string.v2_discover_sub_header), sections.get(0).title);
        assertEquals(word, sections.get(1).tags.get(0).name);
        List<String> titles = new ArrayList<String>();
        for (Section s : sections) titles.add(s.title);
        // The section right after the task header holds the category from the author's story, and
        // the hot tags header comes after it.
        int tasks = titles.indexOf(app.getString(R.string.v2_discover_task_header));
        assertEquals("Task " + word, sections.get(tasks + 1).categories.get(0).name);
        assertTrue(titles.indexOf(app.getString(R.string.v2_discover_hot_header)) > tasks);

        // Each further page adds hot tags below, under the one header, until the new tag shows.
        final LoadMoreView more = (LoadMoreView) footer(list);
        assertFalse(hotTags(list).contains(word));
        // Loads at most 50 more pages. Each click starts a load, and the wait lasts until the
        // footer stops reporting loading before the check runs again.
        for (int i = 0; i < 50 && !hotTags(list).contains(word); i++) {
            more.performClick();
            waitFor(() -> !more.isLoading());
        }
        assertTrue(hotTags(list).contains(word));
        // Exactly three sections carry a title (subscriptions, tasks, hot tags), so later pages
        // append untitled rows under the existing hot header instead of repeating it.
        int headers = 0;
        for (Section s : sections(list)) if (s.title != null) headers++;
        assertEquals(3, headers);
    }

    @Test
    public void featuredUsersLeadWithTheStarWhomOneFollowsFromTheList() throws Exception {
        // Eight other accounts like the author's story, which the test expects to make the author
        // the starred user.
        JSONObject author = signup("a" + word);
        JSONObject story = post(author, "/moment/update", "id", "k" + word, "name", "Story " + word,
                "activity_ids", photo(author, word, lat, lng, 0, null, null)).getJSONObject("data");
        for (int i = 0; i < 8; i++) {
            post(signup("fan" + i + word), "/like/add", "type", "moment", "type_id", story.getString("id"));
        }

        // The screen loads as the account that signIn stored.
        FeaturedUserActivity featured = Robolectric.buildActivity(FeaturedUserActivity.class).setup().get();
        final PinnedHeaderPTRListView list = featured.findViewById(R.id.v2_featureduser_listview);
        final ListAdapter adapter = ((HeaderViewListAdapter) list.getListView().getAdapter()).getWrappedAdapter();
        // Row 0 of the wrapped adapter is the star section's header, so the star itself is row 1.
        final int starRow = 1;
        waitFor(() -> adapter.getCount() > starRow && adapter.getView(starRow, null, list.getListView()) instanceof StarUserView);
        StarUserView star = (StarUserView) adapter.getView(starRow, null, list.getListView());
        assertEquals("a" + word, star.nameView.getText().toString());

        // Tapping the avatar starts the user's profile screen with the author's id in the "id"
        // extra.
        star.image.performClick();
        Intent profile = shadowOf(featured).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(author.getInt("id"), profile.getIntExtra("id", 0));

        // The follow is checked on the server: the poll reads the signed-in user's following list
        // until the author's id appears. While that read has no body, get returns an empty object,
        // optJSONObject gives null, and the loop guard stops on it.
        star.followView.performClick();
        final String following = "/users/" + SessionStore.getUserId() + "/following";
        waitFor(() -> {
            JSONObject data = get(following).optJSONObject("data");
            for (int i = 0; data != null && i < data.getJSONArray("users").length(); i++) {
                if (data.getJSONArray("users").getJSONObject(i).getInt("id") == author.getInt("id")) return true;
            }
            return false;
        });
    }

    @Test
    public void theLastOfAnOddNumberOfRecommendedUsersHasARowOfItsOwn() throws Exception {
        // After the restart the account from signIn is no longer on the server, so a new one is
        // signed up and stored.
        StubServer.stop();
        StubServer.start(); // a server with these accounts alone
        JSONObject me = signup("me" + word);
        SessionStore.saveCredentials(me.getString("token"), me.getString("secret"));
        // Four users besides the viewer; per the comment, u0 becomes the star.
        for (int i = 0; i < 4; i++) signup("u" + i + word); // the first is the star

        FeaturedUserActivity featured = Robolectric.buildActivity(FeaturedUserActivity.class).setup().get();
        final PinnedHeaderPTRListView list = featured.findViewById(R.id.v2_featureduser_listview);
        final ListAdapter adapter = ((HeaderViewListAdapter) list.getListView().getAdapter()).getWrappedAdapter();
        // the star's header and row, the recommended header, then rows of two
        waitFor(() -> adapter.getCount() == 5);
        RecommentUserView last = (RecommentUserView) adapter.getView(4, null, list.getListView());
        assertEquals("u3" + word, last.firstName.getText().toString());
        // The empty second slot is hidden with INVISIBLE rather than GONE, so it still takes up
        // its space in the row.
        assertEquals(View.INVISIBLE, ((View) last.secondImage.getParent()).getVisibility());
    }

    @Test
    public void aTaskSearchThatFindsNothingShowsAnEmptyTask() throws Exception {
        // The query matches no story, so the task screen hides its header table and leaves the
        // list empty.
        Intent intent = new Intent(app, TaskActivity.class).putExtra("q", "nothing " + word);
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        waitFor(() -> task.findViewById(R.id.v2_task_header_table).getVisibility() == View.GONE);
        // wrapped counts only data rows, so 0 means no story rows even though a header and footer
        // are present.
        assertEquals(0, wrapped(task.findViewById(R.id.v2_task_listview)).getCount());
    }

    @Test
    public void subscribingOnTheTagScreenShowsOnTheNextReadAndAnUnknownTagFindsNothing() throws Exception {
        JSONObject author = signup("a" + word);
        post(author, "/moment/update", "id", "k" + word, "name", "Story " + word,
                "activity_ids", photo(author, word, lat, lng, 0, null, null));
        // The tag screen gets both the id, looked up by searching for word, and the name.
        Intent intent = new Intent(app, TagActivity.class).putExtra("tag_id", tagId(word)).putExtra("tag_name", word);
        // A last known location is set before the screen is built.
        locate(lat, lng);

        final TagActivity tag = Robolectric.buildActivity(TagActivity.class, intent).setup().get();
        final TextView button = tag.findViewById(R.id.v2_tag_navi_right);
        // The subscribe button becomes visible only once the tag's state has loaded; its label
        // then reads as subscribe.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.v2_sub_dosub), button.getText().toString());
        // The label flips at once on the click, before any answer comes back, as the assert right
        // after it shows.
        button.performClick();
        assertEquals(app.getString(R.string.v2_sub_unsub), button.getText().toString());

        // A second screen for the same tag reads the state again from the server, so its
        // unsubscribe label shows that the subscription was stored there.
        final TagActivity again = Robolectric.buildActivity(TagActivity.class, intent).setup().get();
        final TextView next = again.findViewById(R.id.v2_tag_navi_right);
        waitFor(() -> next.getVisibility() == View.VISIBLE
                && app.getString(R.string.v2_sub_unsub).equals(next.getText().toString()));

        // The subscription list then holds the tag as subscribed.
        final SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        final PTRListView list = subscribe.findViewById(R.id.v2_sub_list);
        // Waits for the initial subscription list before searching.
        waitFor(() -> wrapped(list).getCount() > 0);
        // A search finds the tag, subscribed; one for a tag nobody used finds nothing.
        EditText input = subscribe.findViewById(R.id.v2_sub_search_input);
        // A touch first, then the text, then an Enter key press, which starts the search.
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        input.setText(word);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The search yields exactly the tag, marked as subscribed by the earlier click.
        waitFor(() -> wrapped(list).getCount() == 1);
        Tag found = (Tag) wrapped(list).getItem(0);
        assertEquals(word, found.name);
        assertTrue(found.subscribed);
        // A word that no photo was tagged with returns no tags, which empties the list.
        input.setText("nothing" + word);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> wrapped(list).getCount() == 0);
    }

    @Test
    public void tagTabsListStoriesWithinTheirScopeAndItsPlaces() throws Exception {
        JSONObject author = signup("a" + word);
        // A place id between 900000 and 989999, chosen at random so it does not clash with places
        // from other tests.
        int remote = 900000 + (int) (Math.random() * 90000);
        // 0.001° of latitude is about 111 m, inside 1 km; the far photo is a whole degree (about
        // 111 km) north. Only the near photo names a place.
        String near = photo(author, word, lat + 0.001, lng, remote, "Cafe " + word, "美食");
        String far = photo(author, word, lat + 1, lng, 0, null, null);
        post(author, "/moment/update", "id", "n" + word, "name", "Near " + word, "activity_ids", near);
        post(author, "/moment/update", "id", "f" + word, "name", "Far " + word, "activity_ids", far);
        locate(lat, lng);

        Intent intent = new Intent(app, TagActivity.class).putExtra("tag_id", tagId(word)).putExtra("tag_name", word);
        TagActivity tag = Robolectric.buildActivity(TagActivity.class, intent).setup().get();
        ViewPager pager = tag.findViewById(R.id.v2_tag_viewpager);
        // Four scope tabs: item 0 lists everything for the tag, and item 3 is the 1 km scope.
        assertEquals(4, pager.getAdapter().getCount());
        TagActivity.TagFragment all = (TagActivity.TagFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        TagActivity.TagFragment within1km = (TagActivity.TagFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(3);
        final PTRListView allList = all.getView().findViewById(R.id.v2_list_page_list);
        final PTRListView nearList = within1km.getView().findViewById(R.id.v2_list_page_list);
        // The all tab holds both stories; the 1 km tab holds only the near one.
        waitFor(() -> wrapped(allList).getCount() == 2 && wrapped(nearList).getCount() == 1);
        assertEquals("Near " + word, ((FeedItem) wrapped(nearList).getItem(0)).momentName);

        // On the scoped tab the places button is visible, and it opens the places list with that
        // tab's scope, the string "1000", as the SCOPE extra.
        View places = within1km.getView().findViewById(R.id.v2_tag_pois);
        assertEquals(View.VISIBLE, places.getVisibility());
        places.performClick();
        Intent poiList = shadowOf(tag).getNextStartedActivity();
        assertEquals(PoiListActivity.class.getName(), poiList.getComponent().getClassName());
        assertEquals("1000", poiList.getStringExtra("SCOPE"));

        PoiListActivity placesScreen = Robolectric.buildActivity(PoiListActivity.class, poiList).setup().get();
        final PTRListView list = placesScreen.findViewById(R.id.v2_poi_list_listview);
        // The single place is the café from the near photo.
        waitFor(() -> wrapped(list).getCount() == 1);
        assertEquals("Cafe " + word, ((Poi) wrapped(list).getItem(0)).name);
        // A place opens its own screen.
        list.getListView().getChildAt(list.getListView().getHeaderViewsCount()).performClick();
        Intent poi = shadowOf(placesScreen).getNextStartedActivity();
        assertEquals(PoiActivity.class.getName(), poi.getComponent().getClassName());
        assertEquals(remote, poi.getIntExtra(PoiActivity.EXTRA_REMOTE_ID, 0));
    }

    @Test
    public void aTaskListsTheStoriesItFinds() throws Exception {
        JSONObject author = signup("a" + word);
        // The photo's tag is "sea", so the story can be found only through its name or
        // description.
        post(author, "/moment/update", "id", "k" + word, "name", "Trip " + word, "description", "about " + word,
                "activity_ids", photo(author, "sea", lat, lng, 0, null, null));
        // The story's name contains both words of the query, while its description contains only
        // one of them.
        Intent intent = new Intent(app, TaskActivity.class).putExtra("q", "trip " + word);
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        final PTRListView list = task.findViewById(R.id.v2_task_listview);
        waitFor(() -> wrapped(list).getCount() == 1);
        assertEquals("Trip " + word, ((FeedItem) wrapped(list).getItem(0)).momentName);
    }

    @Test
    public void aPlaceShowsItsBusinessItsStoriesAndCallsOrLinksOut() throws Exception {
        // The business goes straight into the stub server's store, which returns the remote id
        // that the photo's place refers to.
        Store.Business cafe = new Store.Business();
        cafe.name = "Cafe " + word;
        cafe.address = "1 Harbour Road";
        cafe.telephone = "010-1234";
        cafe.category = "美食";
        cafe.lat = lat;
        cafe.lng = lng;
        cafe.rating = 4;
        int remote = Store.addBusiness(cafe);
        JSONObject author = signup("a" + word);
        post(author, "/moment/update", "id", "k" + word, "name", "Lunch " + word,
                "activity_ids", photo(author, word, lat, lng, remote, cafe.name, cafe.category));
        // The place's own id is separate from the remote one; it is read from the place list
        // filtered by the tag, whose first entry is the café.
        int poiId = get("/poi/list?tag_id=" + tagId(word)).getJSONObject("data").getJSONArray("pois").getJSONObject(0).getInt("id");

        // The screen gets both ids.
        Intent intent = new Intent(app, PoiActivity.class).putExtra("poi_id", poiId)
                .putExtra(PoiActivity.EXTRA_REMOTE_ID, remote);
        PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, intent).setup().get();
        final PTRListView list = poi.findViewById(R.id.v2_poi_listview);
        final TextView name = poi.findViewById(R.id.v2_poi_header_name);
        // Waits until both the story row and the header name have arrived.
        waitFor(() -> wrapped(list).getCount() == 1 && cafe.name.equals(name.getText().toString()));
        assertEquals("Lunch " + word, ((FeedItem) wrapped(list).getItem(0)).momentName);
        assertEquals(cafe.address, ((TextView) poi.findViewById(R.id.v2_poi_header_address_text)).getText().toString());

        // The phone row first asks in a dialog. Its positive button then starts ACTION_CALL after
        // an idle, with the number's dash removed in the tel: URI.
        poi.findViewById(R.id.v2_poi_header_phone).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(poi).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0101234", call.getDataString());

        // The other header link starts ACTION_VIEW; the test checks only that the intent carries a
        // URI.
        poi.findViewById(R.id.v2_poi_header_dianping).performClick();
        Intent link = shadowOf(poi).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertNotNull(link.getData());
    }

    @Test
    public void nearbyListsTheStoriesNearTheDeviceByPlaceType() throws Exception {
        JSONObject author = signup("a" + word);
        // A random remote place id, as in the tag test.
        int remote = 900000 + (int) (Math.random() * 90000);
        // Eat is 0.01° north (about 1.1 km) and has a typed place. Walk is 0.01° east, less than
        // that distance at this latitude, and has no place. Away is 3° north.
        post(author, "/moment/update", "id", "e" + word, "name", "Eat " + word,
                "activity_ids", photo(author, word, lat + 0.01, lng, remote, "Noodles " + word, "美食"));
        post(author, "/moment/update", "id", "w" + word, "name", "Walk " + word,
                "activity_ids", photo(author, word, lat, lng + 0.01, 0, null, null));
        post(author, "/moment/update", "id", "x" + word, "name", "Away " + word,
                "activity_ids", photo(author, word, lat + 3, lng, 0, null, null));
        locate(lat, lng);

        NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        ViewPager pager = nearby.findViewById(R.id.v2_nearby_viewpager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        // Five pages: page 0 lists all nearby stories, and page 1 lists only those whose place has
        // the type given to Eat.
        assertEquals(5, pages.getCount());
        final PTRListView all = pages.getItem(0).getView().findViewById(R.id.v2_nearby_listview);
        final PTRListView food = pages.getItem(1).getView().findViewById(R.id.v2_nearby_listview);
        // Away is outside the nearby range, so the all page holds just the two close stories.
        waitFor(() -> wrapped(all).getCount() == 2 && wrapped(food).getCount() == 1);
        assertEquals("Eat " + word, ((MomentEntry) wrapped(food).getItem(0)).title);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 2; i++) names.add(((MomentEntry) wrapped(all).getItem(i)).title);
        assertTrue(names.contains("Walk " + word));
        assertFalse(names.contains("Away " + word));
    }

    // ---- the screens' lists

    static ListAdapter wrapped(PTRListView list) {
        // Unwraps a HeaderViewListAdapter so that counts and positions cover data rows only; a
        // plain adapter is returned as it is.
        ListAdapter adapter = list.getListView().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /**
     * Collects every data row as a Section; a row of any other type would throw
     * ClassCastException.
     */
    static List<Section> sections(PTRListView list) {
        List<Section> out = new ArrayList<Section>();
        for (int i = 0; i < wrapped(list).getCount(); i++) out.add((Section) wrapped(list).getItem(i));
        return out;
    }

    /** The names of the tags below the hot tags header. */
    List<String> hotTags(PTRListView list) {
        // Walks the sections in order. Each titled section turns collecting on if it is the hot
        // header and off otherwise, and untitled sections add their tag names while collecting is
        // on. With titles [subs, null, tasks, null, hot, null, null], only the last two rows' tags
        // are collected.
        List<String> out = new ArrayList<String>();
        boolean hot = false;
        for (Section s : sections(list)) {
            if (s.title != null) hot = s.title.equals(app.getString(R.string.v2_discover_hot_header));
            else if (hot && s.tags != null) for (Tag t : s.tags) out.add(t.name);
        }
        return out;
    }

    /**
     * Positions in the full adapter run past the wrapped data, so the last position is the footer,
     * and getView there returns the footer view.
     */
    static View footer(PTRListView list) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getListView().getAdapter();
        return list.getListView().getAdapter().getView(adapter.getCount() - 1, null, list.getListView());
    }

    /**
     * Enables the GPS provider on the shadow manager and hands a GPS fix to the app's location
     * tracker; the tests call it before building the screen that reads the location.
     */
    Location locate(double lat, double lng) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        VidaApp.getLocationTracker().setLastLocation(here);
        return here;
    }

    /** Runs the main looper until the condition holds (the app's requests answer on other threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of a 25 ms sleep plus a main-looper idle, so roughly five seconds of
        // waiting before the final check fails with "timed out".
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    // ---- stories on the server stand-in, put there as the app's upload puts them

    static JSONObject signup(String name) throws Exception {
        // The name also serves as the device uuid. The answer's data object holds the id, token
        // and secret that auth and the tests read.
        return post(null, "/account/signup", "name", name, "uuid", name).getJSONObject("data");
    }

    /** Uploads a photo with a tag, where it was taken and optionally a place; returns its id. */
    static String photo(JSONObject who, String tag, double lat, double lng, int poi, String poiName, String poiType) throws Exception {
        // A blank 8×6 image, encoded to PNG in memory, is enough content for an upload.
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Fields alternate between name and value; a fresh UUID is the photo's client id.
        List<String> fields = new ArrayList<String>(Arrays.asList("id", UUID.randomUUID().toString(), "tags", tag,
                "lat", String.valueOf(lat), "lng", String.valueOf(lng)));
        // A poi of 0 or less means no place; otherwise the place gets the photo's own coordinates
        // along with the given name and type.
        if (poi > 0) {
            fields.addAll(Arrays.asList("poi_id", String.valueOf(poi), "poi_name", poiName, "poi_type", poiType,
                    "poi_lat", String.valueOf(lat), "poi_lng", String.valueOf(lng)));
        }
        // Returns the server's numeric id as a string, ready for activity_ids; two such ids are
        // joined with a comma.
        return String.valueOf(send(who, "/activities/add", png.toByteArray(), fields.toArray(new String[0]))
                .getJSONObject("data").getInt("id"));
    }

    /**
     * Takes the first tag the search returns; getJSONObject(0) throws if there is none.
     */
    static int tagId(String name) throws Exception {
        return get("/tag/search?q=" + name).getJSONObject("data").getJSONArray("tags").getJSONObject(0).getInt("id");
    }

    /** A read as the signed-in user; an answer with no body (204) reads as an empty object. */
    static JSONObject get(String path) throws Exception {
        // Reads as the signed-in account, since auth(null) takes the credentials from
        // SessionStore.
        HttpURLConnection http = (HttpURLConnection) new URL(SERVER + path).openConnection();
        http.setRequestProperty("Authorization", auth(null));
        return http.getResponseCode() == 204 ? new JSONObject() : new JSONObject(read(http));
    }

    /**
     * Every write goes out as a multipart form, even when there is no photo.
     */
    static JSONObject post(JSONObject who, String path, String... fields) throws Exception {
        return send(who, path, null, fields);
    }

    /** A multipart form, as the app's uploads send, with the photo when one is given. */
    static JSONObject send(JSONObject who, String path, byte[] photo, String... fields) throws Exception {
        // Opens the connection with the given account's Basic credentials and a multipart content
        // type carrying BOUNDARY.
        HttpURLConnection http = (HttpURLConnection) new URL(SERVER + path).openConnection();
        http.setRequestProperty("Authorization", auth(who));
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            // Each pair of entries becomes one part; an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < fields.length; i += 2) {
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                        + fields[i + 1] + "\r\n").getBytes("UTF-8"));
            }
            // The photo part follows the fields, with a file name and PNG type, and needs its own
            // closing CRLF before the next delimiter.
            if (photo != null) {
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"p.png\"\r\n"
                        + "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
                out.write(photo);
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The final delimiter carries the trailing "--" that ends the body.
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        }
        return new JSONObject(read(http));
    }

    static String read(HttpURLConnection http) throws Exception {
        // For status 400 and above the body is read from the error stream, because getInputStream
        // throws for those codes, so error answers still parse.
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static String auth(JSONObject who) throws Exception {
        // A null account means the signed-in one. Either way the header is Basic over
        // "token:secret".
        String token = who != null ? who.getString("token") + ":" + who.getString("secret")
                : SessionStore.getToken() + ":" + SessionStore.getSecret();
        return "Basic " + Base64.getEncoder().encodeToString(token.getBytes("UTF-8"));
    }
}
