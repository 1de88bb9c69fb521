/*
 * Builds each screen's list adapter against one plain activity, feeds it model objects, many
 * parsed from lenient JSON literals, and checks the rows it returns by text, visibility and child
 * count. Several checks pass a row back as the convertView for a different item, so they also test
 * that recycled rows are fully rebound. The adapters covered are the like and comment feeds,
 * notices, followers, the sectioned discover list, tags, the cover pager, story detail rows,
 * slideshow pages, photo drafts and places. Clicks on row views are performed directly, and any
 * message they post is delivered by idling the main looper.
 */
package com.callarel.vida.views;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.v2.activities.StoryDetailActivity;
import com.callarel.vida.v2.adapter.FollowAdapter;
import com.callarel.vida.v2.adapter.LikeCommentAdapter;
import com.callarel.vida.v2.adapter.LikeCommentFeedAdapter;
import com.callarel.vida.v2.adapter.NotificationAdapter;
import com.callarel.vida.v2.adapter.PoiAdapter;
import com.callarel.vida.v2.adapter.SectionedFeedAdapter;
import com.callarel.vida.v2.adapter.StoryDetailAdapter;
import com.callarel.vida.v2.adapter.StoryShowPagerAdapter;
import com.callarel.vida.v2.adapter.TagListAdapter;
import com.callarel.vida.v2.adapter.UploadPhotoAdapter;
import com.callarel.vida.v2.model.ActionMenu;
import com.callarel.vida.v2.model.Business;
import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.model.Notice;
import com.callarel.vida.v2.model.Photo;
import com.callarel.vida.v2.model.PhotoDraft;
import com.callarel.vida.v2.model.Picture;
import com.callarel.vida.v2.model.Poi;
import com.callarel.vida.v2.model.Section;
import com.callarel.vida.v2.model.Tag;
import com.callarel.vida.v2.model.TypedUserRef;
import com.callarel.vida.v2.view.CoverView;
import com.callarel.vida.view.slideshow.SlideItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each list of the screens binds its model items into its rows. */
@RunWith(RobolectricTestRunner.class)
public class ViewBindingTest {

    /**
     * Each test method gets its own instance, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Only serves as the parent argument to getView. Rows are never attached to it.
     */
    private final ViewGroup parent = new FrameLayout(activity);

    /**
     * Works only for ids whose view is a TextView or a subclass; any other view fails the cast.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void feedRowsShowLikesAndNotices() throws Exception {
        // Ann liked two photos; two more of her likes were merged under this row.
        FeedItem like = FeedItem.parseFeed(new JSONObject("{feed_type:'like_feed',type:'activity',"
                + "users:[{id:3,name:'Ann'},{id:4,name:'Bo'}],activities:[{id:1,moment_id:9},{id:2,moment_id:9}]}"));
        // The two children are the merged likes behind the row's "2 more" text.
        like.children = new ArrayList<FeedItem>(Arrays.asList(new FeedItem(), new FeedItem()));
        LikeCommentFeedAdapter feeds = new LikeCommentFeedAdapter(activity);
        feeds.add(like);
        // A null convertView makes the adapter build a new row.
        View row = feeds.getView(0, null, parent);
        assertEquals("Ann", text(row, R.id.v2_like_comment_name));
        // Two avatars, one for each of the two users in the JSON.
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.v2_like_comment_avatars)).getChildCount());
        // Two thumbnails, one for each of the two activities.
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.v2_like_comment_thumbs)).getChildCount());
        assertEquals("2 more", text(row, R.id.v2_like_comment_more));
        row.findViewById(R.id.v2_like_comment_more).performClick();
        // Tapping "more" adds the two children to the list: 1 row plus 2 gives 3.
        assertEquals(3, feeds.getCount());

        NotificationAdapter notices = new NotificationAdapter(activity);
        notices.add(new Notice(new JSONObject("{id:12,user:{id:3,name:'Ann'},message:'commented',is_read:true}")));
        row = notices.getView(0, null, parent);
        // The item id comes from the notice's id field, 12.
        assertEquals(12, notices.getItemId(0));
        assertEquals("Ann", text(row, R.id.v2_notify_item_name));
        // With is_read true, the content is drawn in the light black colour.
        assertEquals(activity.getResources().getColor(R.color.v2_font_black_light),
                ((TextView) row.findViewById(R.id.v2_notify_item_content)).getCurrentTextColor());
    }

    @Test
    public void profileRowsShowFollowsAndActions() throws Exception {
        // Built with null as its second argument.
        FollowAdapter followers = new FollowAdapter(activity, null);
        followers.addPending(new TypedUserRef(new JSONObject("{id:3,name:'Ann'}"), 3));
        // Bo is added as followed twice. The count of 2 below, with one pending entry, shows the
        // duplicate gives no extra row.
        followers.addFollowed(new TypedUserRef(new JSONObject("{id:4,name:'Bo'}"), 1));
        followers.addFollowed(new TypedUserRef(new JSONObject("{id:4,name:'Bo'}"), 1));
        // The counts below are read only after the adapter is notified.
        followers.notifyDataSetChanged();
        // Pending first, under its title, then the followers under theirs.
        assertEquals(2, followers.getCount());
        View row = followers.getView(0, null, parent);
        assertEquals(activity.getString(R.string.follow_title_pending), text(row, R.id.new_home_follow_header));
        assertEquals(activity.getString(R.string.follow_pending_agree), text(row, R.id.new_home_follow_item_left_btn));
        // Passes the pending row back in, so the name and title must be rebound for a followed
        // user.
        row = followers.getView(1, row, parent);
        assertEquals("Bo", text(row, R.id.new_home_follow_item_name));
        assertEquals(activity.getString(R.string.follow_title_followed), text(row, R.id.new_home_follow_header));
        // A reload starts from an empty list.
        followers.clear();
        followers.addFollowed(new TypedUserRef(new JSONObject("{id:5,name:'Cy'}"), 1));
        followers.notifyDataSetChanged();
        assertEquals(1, followers.getCount());
        // With no pending section, the followers' title is hidden, even on a row recycled from one
        // that showed it.
        assertEquals(View.GONE, followers.getView(0, row, parent).findViewById(R.id.new_home_follow_header).getVisibility());

        LikeCommentAdapter actions = new LikeCommentAdapter(activity);
        actions.addItem(FeedItem.parseFeed(new JSONObject("{feed_type:'comment_feed',type:'activity',"
                + "user:{id:3,name:'Ann'},activity:{id:1,moment_id:9},content:'Nice'}")));
        row = actions.getView(0, null, parent);
        assertEquals("Nice", text(row, R.id.v2_like_comment_content));
        // A comment feed with one activity gives one thumbnail.
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.v2_like_comment_thumbs)).getChildCount());
    }

    @Test
    public void discoverRowsShowTagsAndTasks() throws Exception {
        SectionedFeedAdapter sections = new SectionedFeedAdapter(activity);
        sections.add(new Section("Hot"));
        // Four entries in recent_photos are what switch this tag to the grid.
        JSONObject tag = new JSONObject("{id:5,name:'sea',recent_photos:[{},{},{},{}]}");
        sections.addToGroup(tag, Section.TAG_TYPE);
        sections.addToGroup(new JSONObject("{id:6,name:'sun'}"), Section.TAG_TYPE);
        sections.addToGroup(new JSONObject("{id:7,name:'Go west'}"), Section.CATEGORY_TYPE);
        // Four additions give three positions, and position 1 holds the first tag.
        assertEquals(3, sections.getCount());
        View tags = sections.getView(1, null, parent);
        // Four recent photos show as the two by two grid instead of the cover.
        assertEquals(View.VISIBLE, tags.findViewById(R.id.v2_sub_tile_covers).getVisibility());
        assertEquals(View.GONE, tags.findViewById(R.id.v2_sub_tile_image).getVisibility());
        assertEquals("sea", text(tags, R.id.v2_sub_tile_tag));
        // On the row at position 2, the second child is hidden.
        assertEquals(View.GONE, ((ViewGroup) sections.getView(2, null, parent)).getChildAt(1).getVisibility());

        TagListAdapter list = new TagListAdapter(activity);
        Tag top = new Tag(new JSONObject("{id:5,name:'sea',tag_type:1,subscription_count:3}"));
        list.addTag(top);
        // Called after the first tag and before the second, so only 'sea' is drawn as a top row
        // with a count and a subscribe button. 'sun' uses the plain row, whose ids differ.
        list.markTopCount();
        list.addTag(new Tag(new JSONObject("{id:6,name:'sun',subscription_count:1}")));
        View row = list.getView(0, null, parent);
        // Built from subscription_count 3.
        assertEquals("3 subscribers", text(row, R.id.v2_sub_top_item_count));
        assertEquals(activity.getString(R.string.v2_sub_dosub), text(row, R.id.v2_sub_top_item_btn));
        assertEquals("sun", text(list.getView(1, null, parent), R.id.v2_sub_item_tag));

        // A refresh that brings no covers empties the pager, which then still lays out.
        CoverView covers = new CoverView(activity);
        List<ActionMenu> menus = new ArrayList<ActionMenu>();
        menus.add(new ActionMenu(new JSONObject("{file:'a.jpg'}")));
        menus.add(new ActionMenu(new JSONObject("{file:'b.jpg'}")));
        covers.setCovers(menus);
        menus.clear();
        // The same list object, now emptied, is passed again.
        covers.setCovers(menus);
        // Measuring and laying out with no covers must not throw.
        covers.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        covers.layout(0, 0, 480, 240);
        // The order indicator ends up invisible once there are no covers.
        assertEquals(View.INVISIBLE, covers.findViewById(R.id.v2_cover_order).getVisibility());
    }

    @Test
    public void storyRowsShowDatesPlacesPhotosAndSlides() throws Exception {
        // Records each message as what:obj.
        final List<Object> tapped = new ArrayList<Object>();
        StoryDetailAdapter adapter = new StoryDetailAdapter(activity, new Handler(Looper.getMainLooper(),
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        tapped.add(msg.what + ":" + msg.obj);
                        return true;
                    }
                }));
        // Three rows, one of each kind: a date, a place and a photo.
        ArrayList<StoryDetailActivity.ListItem> items = new ArrayList<StoryDetailActivity.ListItem>();
        StoryDetailActivity.ListItem date = new StoryDetailActivity.ListItem();
        date.date = new Date(1400000000000L);
        items.add(date);
        StoryDetailActivity.ListItem place = new StoryDetailActivity.ListItem();
        place.poi = new Poi(new JSONObject("{id:6,remote_poi_name:'Pier'}"));
        items.add(place);
        StoryDetailActivity.ListItem photos = new StoryDetailActivity.ListItem();
        photos.photo = new Photo();
        photos.photo.photoId = 31;
        photos.photo.picture = new Picture();
        photos.photo.picture.mediumUrl = "file:///none/31.jpg";
        items.add(photos);
        adapter.setItems(items);

        View row = adapter.getView(0, null, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.v2_story_detail_item_date).getVisibility());
        // One row is reused across all three kinds, so each bind must hide what the previous kind
        // showed.
        row = adapter.getView(1, row, parent);
        assertEquals(View.GONE, row.findViewById(R.id.v2_story_detail_item_date).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.v2_story_detail_item_poi).getVisibility());
        row = adapter.getView(2, row, parent);
        // With one photo, the second image slot is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.v2_story_detail_sub_img_2).getVisibility());
        row.findViewById(R.id.v2_story_detail_sub_img_1).performClick();
        // The click posts to the handler, and idling delivers the post: 100 is the message code
        // and 31 the photoId.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[100:31]", tapped.toString());

        // The slideshow's pages: an opening slide shows its title, a photo its picture.
        SlideItem opening = new SlideItem();
        // Type 1 is the opening slide and type 2 the photo slide.
        opening.setType(1);
        opening.setTitle("Trip");
        SlideItem picture = new SlideItem();
        picture.setType(2);
        picture.setPhoto(photos.photo);
        StoryShowPagerAdapter pages = new StoryShowPagerAdapter(activity);
        pages.setImages(Arrays.asList(opening, picture));
        ViewPager pager = new ViewPager(activity);
        // instantiateItem is called on a pager that was never laid out.
        View page = (View) pages.instantiateItem(pager, 0);
        assertEquals("Trip", text(page, R.id.widget_story_show_info_title));
        page = (View) pages.instantiateItem(pager, 1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.widget_story_show_big_img).getVisibility());
        // The photo page shows its picture and hides the info block.
        assertEquals(View.GONE, page.findViewById(R.id.widget_story_show_info).getVisibility());
    }

    @Test
    public void uploadRowsShowDraftsAndPlaces() throws Exception {
        UploadPhotoAdapter drafts = new UploadPhotoAdapter(activity);
        PhotoDraft draft = new PhotoDraft();
        draft.description = "Morning";
        draft.tags.add(new PhotoDraft.SelectableTag("#sea", true));
        draft.tags.add(new PhotoDraft.SelectableTag("#sun", false));
        drafts.add(draft);
        View row = drafts.getView(0, null, parent);
        assertEquals("Morning", text(row, R.id.v2_upload_item_desc));
        // A draft with no place shows the hint text.
        assertEquals(activity.getString(R.string.v2_upload_item_poi_hint), text(row, R.id.v2_upload_item_poi));
        ViewGroup tags = (ViewGroup) row.findViewById(R.id.v2_upload_item_tags);
        // One button for each of the draft's two tags.
        assertEquals(2, tags.getChildCount());
        // Tapping a tag button toggles the draft's tag.
        tags.getChildAt(1).performClick();
        // The second tag started unselected, so the click sets it to true.
        assertEquals(true, draft.tags.get(1).selected);

        PoiAdapter places = new PoiAdapter(activity);
        // The branch name is appended in parentheses, giving "Cafe(East)".
        places.addEntry(new Business(new JSONObject("{name:'Cafe',branch_name:'East',avg_rating:3,distance:300}")));
        places.addEntry(new Business(new JSONObject("{name:'Bar',avg_rating:1,distance:300}")));
        row = places.getView(0, null, parent);
        assertEquals("Cafe(East)", text(row, R.id.v2_upload_poi_item_text));
        // The star container holds one more child than avg_rating: 3 gives 4 here, and 1 gives 2
        // below.
        assertEquals(4, ((ViewGroup) row.findViewById(R.id.v2_upload_poi_item_stars)).getChildCount());
        // A recycled row drops the stars it no longer needs.
        row = places.getView(1, row, parent);
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.v2_upload_poi_item_stars)).getChildCount());
    }
}
