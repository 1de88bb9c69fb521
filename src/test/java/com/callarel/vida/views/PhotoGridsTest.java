/*
 * Builds three feed adapters from test data, takes the view of their first item under a
 * FrameLayout parent, and measures it at DeviceUtils.screenWidth with free height.
 * PhotoGroupAdapter and AlbumFeedAdapter both get the MOMENT JSON and are checked through
 * assertRows against the row split that the model already holds in its rows list. Because the
 * expected sizes come from those rows, the tests check that the views follow the model, not the
 * row arithmetic itself. GalleryAdapter groups PhotoElement items by day and is checked for a
 * three-column grid with 10dp gaps and for the day's select-all tick.
 */
package com.callarel.vida.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.GalleryActivity;
import com.callarel.vida.v2.adapter.AlbumFeedAdapter;
import com.callarel.vida.v2.adapter.GalleryAdapter;
import com.callarel.vida.v2.adapter.PhotoGroupAdapter;
import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.model.MomentEntry;
import com.callarel.vida.v2.model.PhotoGrid;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The photo grids of the feeds: the nearby waterfall, the album rows and the gallery's days. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGridsTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own activity and parent.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ViewGroup parent = new FrameLayout(activity);

    /** A moment with a row of three photos, then a wide one on a row of its own. */
    private static final String MOMENT = "{user:{id:3,name:'Ann'},liked:false,"
            + "moment:{id:9,name:'Beach',activity_count:4,likes_count:2},activities:["
            + "{id:1,moment_id:9,width:400,height:300},{id:2,moment_id:9,width:300,height:300},"
            + "{id:3,moment_id:9,width:300,height:600},{id:4,moment_id:9,width:800,height:300}],"
            + "tags:[{id:5,name:'sea'}],pois:[{id:6,remote_poi_name:'Pier'}]}";

    private View laidOut(View view) {
        // The width is exact at screen width and the height is unspecified, so the item takes
        // whatever height its rows need.
        view.measure(View.MeasureSpec.makeMeasureSpec(DeviceUtils.screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Lays out at the origin so that child bounds can be compared in the item's own
        // coordinates.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    /** Tiles of a row share its top and height, 2dp apart; the next row starts 2dp below. */
    private void assertRows(ViewGroup tiles, int[] rowSizes, int[] rowHeights) {
        // dpToPx(2) is the gap both between tiles and between rows, and both adapters are held to
        // it.
        int gap = DeviceUtils.dpToPx(2);
        int at = 0, top = 0;
        for (int r = 0; r < rowSizes.length; r++) {
            // at counts over all tiles in order across the rows, so the sum of rowSizes must not
            // exceed the child count.
            for (int i = 0; i < rowSizes[r]; i++, at++) {
                View tile = tiles.getChildAt(at);
                assertEquals(top, tile.getTop());
                assertEquals(rowHeights[r], tile.getHeight());
                // The first tile of a row starts at 0, and each later tile starts one gap to the
                // right of the previous tile's right edge.
                assertEquals(i == 0 ? 0 : tiles.getChildAt(at - 1).getRight() + gap, tile.getLeft());
            }
            // For example, row heights 100 and 80 with a 2px gap give tops 0 and 102, and a total
            // height of 182.
            top += rowHeights[r] + gap;
        }
        // The total is every row plus one gap between each pair of rows, with no gap after the
        // last, hence the subtraction.
        assertEquals(top - gap, tiles.getMeasuredHeight());
    }

    @Test
    public void nearbyWaterfallPlacesEachPhotoInItsRow() throws Exception {
        MomentEntry entry = new MomentEntry(new JSONObject(MOMENT));
        PhotoGroupAdapter adapter = new PhotoGroupAdapter(activity);
        adapter.addEntry(entry);
        View view = laidOut(adapter.getView(0, null, parent));

        assertEquals("Beach", ((TextView) view.findViewById(R.id.v2_photo_group_name)).getText());
        // The info line joins the user name and the moment's activity_count: "Ann" and 4.
        assertEquals("Ann | Photos: 4", ((TextView) view.findViewById(R.id.v2_photo_group_info)).getText());
        assertEquals("2", ((TextView) view.findViewById(R.id.v2_photo_group_like_num)).getText());
        assertEquals(2, ((ViewGroup) view.findViewById(R.id.v2_photo_group_tags)).getChildCount());
        List<PhotoGrid.PhotoGridRow> rows = entry.rows;
        ViewGroup tiles = (ViewGroup) view.findViewById(R.id.v2_photo_group_photos);
        // MOMENT has four activities, so there are four tiles.
        assertEquals(4, tiles.getChildCount());
        // The expected tile heights come from the model's rows: each tile's height must equal its
        // row's getWidth().
        assertRows(tiles, new int[] { 3, 1 }, new int[] { rows.get(0).getWidth(), rows.get(1).getWidth() });
        // The tall third photo must be exactly as wide as its row computes for index 2.
        assertEquals(rows.get(0).photoWidth(2), tiles.getChildAt(2).getWidth());
    }

    @Test
    public void albumRowsPlaceEachPhotoInItsRow() throws Exception {
        FeedItem moment = FeedItem.parseFeed(new JSONObject(MOMENT));
        AlbumFeedAdapter adapter = new AlbumFeedAdapter(activity);
        adapter.add(moment);
        adapter.add(FeedItem.parseFeed(new JSONObject(MOMENT)));
        // The same moment is listed once.
        assertEquals(1, adapter.getCount());
        View view = laidOut(adapter.getView(0, null, parent));

        assertEquals("Beach", ((TextView) view.findViewById(R.id.v2_album_preview_name)).getText());
        assertEquals("2", ((TextView) view.findViewById(R.id.v2_album_preview_like_count)).getText());
        // There is one child for the one poi in MOMENT.
        assertEquals(1, ((ViewGroup) view.findViewById(R.id.v2_album_preview_pois)).getChildCount());
        ViewGroup tiles = (ViewGroup) view.findViewById(R.id.v2_album_preview_photos);
        assertRows(tiles, new int[] { 3, 1 }, new int[] { moment.rows.get(0).getWidth(), moment.rows.get(1).getWidth() });
    }

    private static GalleryActivity.PhotoElement photo(int id, long time) {
        GalleryActivity.PhotoElement photo = new GalleryActivity.PhotoElement();
        photo.id = id;
        photo.dateTaken = new Date(time);
        return photo;
    }

    @Test
    public void galleryGroupsDaysIntoGridsOfThreeWithSelection() {
        List<GalleryActivity.PhotoElement> photos = new ArrayList<GalleryActivity.PhotoElement>();
        // Fixed base time in milliseconds: photos 1 to 4 fall one minute apart after it.
        long day = 1400000000000L;
        for (int i = 1; i <= 4; i++) {
            photos.add(photo(i, day + i * 60000));
        }
        // 86400000 ms is one day, so photo 5 lands three days later and forms the second group.
        photos.add(photo(5, day + 86400000L * 3));
        GalleryAdapter adapter = new GalleryAdapter(activity);
        adapter.groupByDay(photos);
        // There are two groups: four photos on the first day and one on the later day.
        assertEquals(2, adapter.getCount());

        View view = laidOut(adapter.getView(0, null, parent));
        ViewGroup grid = (ViewGroup) view.findViewById(R.id.v2_gallery_item_photos);
        assertEquals(4, grid.getChildCount());
        int gap = DeviceUtils.dpToPx(10);
        // Three cells share the width with two gaps between them, and the cell size is truncated:
        // width 1000 with gap 30 gives (1000 - 60) / 3 = 313.
        int cell = (int) ((grid.getWidth() - 2 * gap) / 3f);
        assertEquals(cell, grid.getChildAt(0).getWidth());
        // The third cell starts after two cells and two gaps.
        assertEquals(2 * (cell + gap), grid.getChildAt(2).getLeft());
        // The fourth photo wraps to the second row, one cell and one gap down.
        assertEquals(cell + gap, grid.getChildAt(3).getTop());
        // Two rows with one gap between them give 2 * cell + gap.
        assertEquals(2 * cell + gap, grid.getHeight());

        // Picking every photo of the day ticks the day; unpicking one clears it.
        View checkAll = view.findViewById(R.id.v2_gallery_item_check_all);
        for (int i = 0; i < 4; i++) {
            // Each click selects a tile; once all four are selected, the day's check-all is
            // selected too.
            grid.getChildAt(i).performClick();
        }
        assertTrue(checkAll.isSelected());
        // Clicking the second tile again unselects it, which clears the day's tick.
        grid.getChildAt(1).performClick();
        assertFalse(checkAll.isSelected());
        // Clicking check-all with three of the four picked selects the whole day, so all four ids
        // end up selected.
        checkAll.performClick();
        assertEquals(4, adapter.getSelectedIds().size());
    }
}
