/*
 * Builds a PinnedHeaderPTRListView with a FriendsListAdapter and one extra list header, fills it
 * with three friends, and checks how the sections flatten into list positions and how clicks map
 * back to them. The adapter puts a header row before each section's friends, with sections by
 * pinyin initial, so adapter positions 0 to 4 read: header, Li Lei, Liu, header, Wang. The extra
 * list header shifts every ListView position up by one, and the click listener receives section
 * and position values already corrected for it. applyFilter then narrows the friends and rebuilds
 * the sections from what is left.
 */
package com.callarel.vida.views;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.v2.adapter.FriendsListAdapter;
import com.callarel.vida.v2.model.Friend;
import com.callarel.vida.v2.view.PinnedHeaderPTRListView;
import com.callarel.vida.v2.view.headerlistview.PinnedHeaderListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The friends list of the mention picker: friends in sections by pinyin, headers pinned. */
@RunWith(RobolectricTestRunner.class)
public class PinnedSectionListTest {

    /**
     * Collects "name@section" for row clicks and "header section" for header clicks, in click
     * order.
     */
    private final List<String> clicks = new ArrayList<String>();

    private static Friend friend(String name, String pinyin) {
        Friend friend = new Friend();
        friend.name = name;
        friend.pinyin = pinyin;
        // Every friend gets the same userId and source; only name and pinyin differ.
        friend.userId = "7";
        friend.source = "vida";
        return friend;
    }

    @Test
    public void sectionsFlattenIntoHeadersAndRowsThatReportTheirClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PinnedHeaderPTRListView list = new PinnedHeaderPTRListView(activity);
        // A list header before the sections, as the featured users screen adds one.
        list.addHeaderView(new View(activity));
        final FriendsListAdapter adapter = new FriendsListAdapter(activity);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
                // The friend is looked up by section and position within the section, not by flat
                // position.
                clicks.add(((Friend) adapter.getItem(section, position)).name + "@" + section);
            }

            @Override
            public void onHeaderClick(AdapterView<?> adapterView, View view, int section, long id) {
                clicks.add("header " + section);
            }
        });
        List<Friend> friends = new ArrayList<Friend>();
        friends.add(friend("Li Lei", "lilei"));
        friends.add(friend("Liu", "liu"));
        friends.add(friend("Wang", "wang"));
        adapter.setFriends(friends);
        activity.setContentView(list);
        // Runs the pending layout so the list creates its child rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // l: header, Li Lei, Liu; w: header, Wang.
        assertEquals(5, adapter.getCount());
        assertEquals(1, adapter.getSection(3));
        // Flat position 3 is the w header, so its section is 1 and its position within the section
        // is -1; position 4, Wang, is 0 in section 1.
        assertEquals(-1, adapter.getPositionInSection(3));
        assertEquals(0, adapter.getPositionInSection(4));
        // Both section headers share one view type.
        assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(3));
        ListView listView = list.getListView();
        // ListView child 4 is adapter position 3, the w header, shown with the uppercase title
        // "W".
        assertEquals("W", ((TextView) listView.getChildAt(4).findViewById(R.id.v2_friends_section_title)).getText());
        assertEquals("Liu", ((TextView) listView.getChildAt(3).findViewById(R.id.v2_friends_item_name)).getText());

        // ListView positions 3, 4 and 5 are adapter positions 2, 3 and 4: Liu in section 0, the w
        // header, and Wang in section 1.
        listView.performItemClick(listView.getChildAt(3), 3, 0);
        listView.performItemClick(listView.getChildAt(4), 4, 0);
        listView.performItemClick(listView.getChildAt(5), 5, 0);
        // Position 0 is the extra list header, and it logs nothing, as the expected list shows.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        assertEquals("[Liu@0, header 1, Wang@1]", clicks.toString());

        // The uppercase "LI" still keeps Li Lei and Liu, so the filter ignores case; Wang drops
        // out, leaving the l header and two rows.
        adapter.applyFilter("LI");
        assertEquals(3, adapter.getCount());
        assertEquals("Liu", ((Friend) adapter.getItem(0, 1)).name);
    }
}
