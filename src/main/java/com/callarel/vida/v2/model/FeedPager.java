/*
 * Keeps a combined, paged list of feed items built from three server feeds. setFirstPage replaces
 * the list and stores each feed's after and before ids from next_query_parameters. appendPage
 * updates only the before ids and adds the next page. buildParams turns the stored before ids into
 * request parameters for that next page. Entries are parsed by FeedItem.parseFeed, and consecutive
 * likes by one user are folded into a parent item with children.
 */
package com.callarel.vida.v2.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.callarel.vida.v2.api.RequestParams;

public class FeedPager {
    /**
     * Three feeds (likes, comments, activities) are combined together.<br><br>
     *
     * Each feed keeps the 'after' and 'before' ids sent by the server.<br>
     * The next page needs the 'before' ids only.
     */
    private long likeAfterId;
    private long likeBeforeId;

    private long commentAfterId;
    private long commentBeforeId;

    private long activityAfterId;
    private long activityBeforeId;

    private List<FeedItem> items;

    /**
     * -1 marks a cursor the server has not sent. buildParams skips any value not above 0, so the
     * first request carries no before ids.
     */
    public FeedPager() {
        likeAfterId = -1;
        likeBeforeId = -1;
        commentAfterId = -1;
        commentBeforeId = -1;
        activityAfterId = -1;
        activityBeforeId = -1;
        items = new ArrayList<FeedItem>();
    }

    public RequestParams buildParams() {
        RequestParams params = new RequestParams();
        if (activityBeforeId > 0) {
            params.add("activity_ids[before]", activityBeforeId);
        }
        if (likeBeforeId > 0) {
            params.add("like_ids[before]", likeBeforeId);
        }
        if (commentBeforeId > 0) {
            params.add("comment_ids[before]", commentBeforeId);
        }
        return params;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setFirstPage(JSONObject feeds) {
        JSONObject nextParams = JsonHelper.getObject(feeds, "next_query_parameters");

        JSONObject ids = JsonHelper.getObject(nextParams, "like_ids");
        if (ids != null) {
            likeAfterId = afterId(ids);
            likeBeforeId = beforeId(ids);
        }

        ids = JsonHelper.getObject(nextParams, "comment_ids");
        if (ids != null) {
            commentAfterId = afterId(ids);
            commentBeforeId = beforeId(ids);
        }

        ids = JsonHelper.getObject(nextParams, "activity_ids");
        if (ids != null) {
            activityAfterId = afterId(ids);
            activityBeforeId = beforeId(ids);
        }

        // Clearing before adding makes a first page replace the list instead of extending it.
        items.clear();
        List<JSONObject> entries = JsonHelper.getObjectList(feeds, "feeds");
        addEntries(entries, true);
    }

    public void appendPage(JSONObject feeds) {

        JSONObject nextParams = JsonHelper.getObject(feeds, "next_query_parameters");
        // A feed whose ids object is missing keeps its previous before id, so later requests still
        // page it from where it stopped.
        if (nextParams != null) {
            JSONObject ids = JsonHelper.getObject(nextParams, "like_ids");
            if (ids != null) {
                likeBeforeId = beforeId(ids);
            }

            ids = JsonHelper.getObject(nextParams, "comment_ids");
            if (ids != null) {
                commentBeforeId = beforeId(ids);
            }

            ids = JsonHelper.getObject(nextParams, "activity_ids");
            if (ids != null) {
                activityBeforeId = beforeId(ids);
            }
        }

        List<JSONObject> entries = JsonHelper.getObjectList(feeds, "feeds");
        addEntries(entries, true);
    }

    /**
     * Walks entries in order, collecting a run in likeItems and flushing it whenever the next item
     * cannot join. The flushed items go at the end, or, when append is false, at the front in
     * their original order.
     */
    private void addEntries(List<JSONObject> entries, boolean append) {
        List<FeedItem> itemsToAppend = new ArrayList<FeedItem>();
        List<FeedItem> likeItems = new ArrayList<FeedItem>();

        for (JSONObject entry : entries) {
            FeedItem feedItem = FeedItem.parseFeed(entry);
            if (!isSameLikeGroup(likeItems, feedItem)) {
                flushGroup(likeItems, itemsToAppend);
            }
            // Every item enters likeItems, so a non-like item forms a run of one that the next
            // item always flushes.
            likeItems.add(feedItem);
        }
        flushGroup(likeItems, itemsToAppend);

        if (append) {
            for (FeedItem feedItem : itemsToAppend) {
                items.add(feedItem);
            }
        } else {
            // Inserting at index 0 from the last item back keeps the order: for A,B,C it inserts
            // C, then B, then A.
            for (int i = itemsToAppend.size()-1; i >= 0; i--) {
                items.add(0, itemsToAppend.get(i));
            }
        }
    }

    /**
     * A run of three or more becomes one item; for example, likes L1,L2,L3 by user 7 yield L1 with
     * children [L2,L3]. Runs of one or two pass through unchanged. The run list is cleared for
     * reuse.
     */
    private void flushGroup(List<FeedItem> likeItems, List<FeedItem> toAppend) {
        if (likeItems.isEmpty()) return;

        if (likeItems.size() >= 3) {
            FeedItem item = likeItems.get(0);
            item.children = new ArrayList<FeedItem>();
            for (int i=1; i<likeItems.size(); i++) {
                item.children.add(likeItems.get(i));
            }
            toAppend.add(item);
        } else {
            for (FeedItem item : likeItems) {
                toAppend.add(item);
            }
        }
        likeItems.clear();
    }

    /**
     * A run continues only when the new item and the run's first item are both likes by exactly
     * one user with matching user ids; likes with several users never group.
     */
    private boolean isSameLikeGroup(List<FeedItem> likeItems, FeedItem feedItem) {
        if (likeItems.isEmpty()) return false;
        if (feedItem.feedType != FeedItem.LIKE_ITEM) return false;
        if (feedItem.users.size() != 1) return false;

        FeedItem inList = likeItems.get(0);
        if (inList.feedType != FeedItem.LIKE_ITEM) return false;
        if (inList.users.size() != 1) return false;

        return (feedItem.users.get(0).userId == inList.users.get(0).userId);
    }

    private long beforeId(JSONObject entry) {
        return JsonHelper.getLong(entry, "before");
    }

    private long afterId(JSONObject entry) {
        return JsonHelper.getLong(entry, "after");
    }
}
