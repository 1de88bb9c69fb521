/*
 * Turns one JSON entry of the feed or of a moment listing into a display-ready item. parseFeed
 * reads feed_type to choose a like, comment or moment item; parseMoment and parseItems fill only
 * the moment fields. Moment-style items collect ActivityPhoto objects and pass them to layoutRows.
 * layoutRows packs them greedily into at most three PhotoRow rows by rowWeight, then has each row
 * compute the pixel height at which its photos fill the screen width. Server lists are capped:
 * four users and three activities for likes, five tags and three named pois.
 */
package com.callarel.vida.v2.model;

import android.text.TextUtils;

import com.callarel.util.DateUtils;
import com.callarel.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FeedItem {

    /**
     * 0: one like
     * 1: one comment
     * 2: a moment
     */
    public static final int LIKE_ITEM      = 0;
    public static final int COMMENT_ITEM   = 1;
    public static final int MOMENT_ITEM    = 2;

    /**
     * Set only by parseFeed: any feed_type other than like_feed or comment_feed becomes
     * MOMENT_ITEM.
     */
    public int feedType;

    public Date date;
    public Date momentDate;
    public List<UserSummary> users;
    public String summary;

    public int likesCount;
    public boolean liked;

    /**
     * Filled only for moment-style items; countPhotos walks it, so it needs such an item.
     */
    public List<PhotoRow> rows;
    public int activityCount;
    public int momentId;

    public String momentName;
    public List<Tag> tags;
    public List<Poi> pois;

    public List<Reference> activities;
    /**
     * Filled by FeedPager when three or more consecutive likes by one user merge, with the first
     * item holding the rest; otherwise null.
     */
    public List<FeedItem> children; // for likes children


    /**
     * One display row. weight is the sum of the rowWeight values of its photos, and width becomes
     * the shared pixel height once computeWidth has run.
     */
    public static class PhotoRow {
        private int weight;
        private List<ActivityPhoto> photos;
        private int width; // display height of the row

        public int getWeight() {
            return weight;
        }

        public List<ActivityPhoto> getPhotos() {
            return photos;
        }

        public int getWidth() {
            return width;
        }

        public PhotoRow() {
            photos = new ArrayList<ActivityPhoto>();
        }

        /**
         * The caller passes the weight so layoutRows can test the running sum against 7 before
         * adding.
         */
        public void addPhoto(ActivityPhoto photo, int weight) {
            photos.add(photo);
            this.weight += weight;
        }

        public void computeWidth() {
            // Available width is the screen width minus 2dp for each gap between photos plus a
            // fixed 26dp.
            int width = DeviceUtils.screenWidth
                    - DeviceUtils.dpToPx((photos.size() - 1) * 2 + 26);
            // The tallest photo gives one reference height, so every photo is scaled to the same
            // height before the widths are summed.
            int height = 0;
            for (ActivityPhoto photo : photos) {
                if (height < photo.height) {
                    height = photo.height;
                }
            }

            int totalWidth = 0;
            for (int i=0; i<photos.size(); i++) {
                ActivityPhoto photo = photos.get(i);
                totalWidth += (int) ((float) (photo.width * height) / photo.height);
            }
            // Scales the reference height by available over total width. For example, 400x300 and
            // 300x300 with 700px free give height 300, total 400+300=700, and a row height of 300.
            this.width = (int) ((float) (height * width) / totalWidth);
        }

        /**
         * Width of one photo at the row height, keeping its aspect ratio: 400x300 in a 300px row
         * gives 400. Meaningful only after computeWidth.
         */
        public int photoWidth(int index) {
            return (int) ((float) (photos.get(index).width * width)
                    / photos.get(index).height);
        }
    }

    /**
     * Greedy packing. Each photo joins the last row if the weight sum stays at most 7; otherwise a
     * new row starts. For example, weights 2,2,3 fill one row at 7, and a following 2 opens a
     * second row.
     */
    protected static void layoutRows(List<ActivityPhoto> photos, List<PhotoRow> rows) {
        for (ActivityPhoto photo : photos) {
            int rowCount = rows.size();
            if (!rows.isEmpty()) {
                PhotoRow row = rows.get(rowCount-1);
                int weight = rowWeight(photo);

                if (row.getWeight() + weight <= 7) {
                    row.addPhoto(photo, weight);
                    continue;
                }
            }

            // With three rows already present, a photo that does not fit ends the loop, so it and
            // every later photo are left out.
            if (rows.size() >= 3) {
                break;
            }

            PhotoRow row = new PhotoRow();
            rows.add(row);
            row.addPhoto(photo, rowWeight(photo));
        }

        // Heights are computed only once the rows are final, because each one depends on the full
        // set of photos in its row.
        for (PhotoRow row : rows) {
            row.computeWidth();
        }
    }

    /**
     * A square or vertical photo weighs 2, a photo up to twice as wide
     * as high weighs 3, a wider one weighs 5. Each row could hold at most 7.
     * @param photo photo.
     * @return photo weight for layout reference.
     */
    private static int rowWeight(ActivityPhoto photo) {
        // The margins just above 1 and 2 keep ratios that float division leaves a hair past a
        // bound in the lower class. For example, 1600x900 gives 1.78 and weight 3, and 3000x1000
        // gives 3.0 and weight 5.
        float ratio = ((float) photo.width) / photo.height;
        if (ratio < 1.00001) {
            return 2;
        } else if (ratio < 2.00001) {
            return 3;
        } else {
            return 5;
        }
    }

    /**
     * Parses date from created_at, then branches on feedType. Like items keep up to four users and
     * either one moment Reference, whose name becomes summary, or up to three activity References.
     * Comment items keep the commenter, one Reference and the content as summary. Moment items
     * read like parseMoment, except that liked comes from the nested moment object.
     */
    public static FeedItem parseFeed(JSONObject entry) {
        FeedItem feedItem = new FeedItem();
        String feedTypeText = JsonHelper.getString(entry, "feed_type");
        if ("like_feed".equals(feedTypeText)) {
            feedItem.feedType = LIKE_ITEM;
        } else if ("comment_feed".equals(feedTypeText)) {
            feedItem.feedType = COMMENT_ITEM;
        } else {
            feedItem.feedType = MOMENT_ITEM;
        }

        feedItem.date = DateUtils.parseDate(JsonHelper.getCreatedAt(entry));
        feedItem.users = new ArrayList<UserSummary>();

        switch (feedItem.feedType) {
            case LIKE_ITEM:
                feedItem.activities = new ArrayList<Reference>();
                List<JSONObject> userList = JsonHelper.getObjectList(entry, "users");
                for (JSONObject user : userList) {
                    feedItem.users.add(new UserSummary(user));
                    if (feedItem.users.size() == 4) break;
                }
                String type = JsonHelper.getString(entry, "type");

                // A moment like points at a single moment object; any other type reads the
                // activities array.
                if (type.equals("moment")) {
                    JSONObject moment = JsonHelper.getObject(entry, "moment");
                    Reference ref = new Reference(moment, type);
                    feedItem.summary = ref.name;
                    feedItem.activities.add(ref);
                } else {
                    List<JSONObject> list = JsonHelper.getObjectList(entry, "activities");
                    for (JSONObject activityEntry : list) {
                        feedItem.activities.add(new Reference(activityEntry, type));
                        if (feedItem.activities.size() == 3) break;
                    }
                }
                break;

            case COMMENT_ITEM:
                feedItem.activities = new ArrayList<Reference>();
                JSONObject user = JsonHelper.getObject(entry, "user");
                feedItem.users.add(new UserSummary(user));

                type = JsonHelper.getString(entry, "type");
                // The commented object sits under a key equal to its type, so type moment reads
                // the moment key.
                JSONObject activityEntry = JsonHelper.getObject(entry, type);
                feedItem.activities.add(new Reference(activityEntry, type));
                feedItem.summary = JsonHelper.getString(entry, "content");
                break;

            case MOMENT_ITEM:
                user = JsonHelper.getObject(entry, "user");
                feedItem.users.add(new UserSummary(user));

                JSONObject moment = JsonHelper.getObject(entry, "moment");
                feedItem.momentDate = DateUtils.parseDate(JsonHelper.getModifiedAt(moment));
                feedItem.momentId = JsonHelper.getInt(moment, "id");
                feedItem.activityCount = JsonHelper.getInt(moment, "activity_count");
                feedItem.likesCount = JsonHelper.getInt(moment, "likes_count");
                feedItem.liked = JsonHelper.getBoolean(moment, "liked");
                feedItem.momentName = JsonHelper.getString(moment, "name");

                List<JSONObject> activities = JsonHelper.getObjectList(entry, "activities");
                feedItem.rows = new ArrayList<PhotoRow>();
                List<ActivityPhoto> photos = new ArrayList<ActivityPhoto>();
                for (JSONObject activity : activities) {
                    photos.add(ActivityPhoto.fromEntry(activity));
                }
                FeedItem.layoutRows(photos, feedItem.rows);

                feedItem.pois = new ArrayList<Poi>();

                feedItem.tags = new ArrayList<Tag>();
                List<JSONObject> tags = JsonHelper.getObjectList(entry, "tags");
                // The null checks leave the tags and pois lists empty when the entry lacks them.
                if (tags != null) {
                    for (JSONObject tag : tags) {
                        feedItem.tags.add(new Tag(tag));
                        if (feedItem.tags.size() == 5) break;
                    }
                }

                List<JSONObject> pois = JsonHelper.getObjectList(entry, "pois");
                if (pois != null) {
                    for (JSONObject poi : pois) {
                        Poi p = new Poi(poi);
                        // Pois with an empty name are skipped and do not count toward the limit of
                        // three.
                        if (TextUtils.isEmpty(p.name)) continue;
                        feedItem.pois.add(p);
                        if (feedItem.pois.size() == 3) break;
                    }
                }
                break;
            default:
                break;
        }

        return feedItem;
    }

    /**
     * Reads an entry that wraps a moment. Id, counts, name and modified date come from the nested
     * moment object, while liked, activities, tags and pois are read from the entry itself. Photos
     * are built with fromEntry.
     */
    public static FeedItem parseMoment(JSONObject entry) {

        FeedItem feedItem = new FeedItem();

        feedItem.date = DateUtils.parseDate(JsonHelper.getCreatedAt(entry));
        feedItem.users = new ArrayList<UserSummary>();
        JSONObject user = JsonHelper.getObject(entry, "user");
        feedItem.users.add(new UserSummary(user));

        JSONObject moment = JsonHelper.getObject(entry, "moment");
        feedItem.momentDate = DateUtils.parseDate(JsonHelper.getModifiedAt(moment));
        feedItem.momentId = JsonHelper.getInt(moment, "id");
        feedItem.activityCount = JsonHelper.getInt(moment, "activity_count");
        feedItem.likesCount = JsonHelper.getInt(moment, "likes_count");
        feedItem.liked = JsonHelper.getBoolean(entry, "liked");
        feedItem.momentName = JsonHelper.getString(moment, "name");

        List<JSONObject> activities = JsonHelper.getObjectList(entry, "activities");
        feedItem.rows = new ArrayList<PhotoRow>();
        List<ActivityPhoto> photos = new ArrayList<ActivityPhoto>();
        for (JSONObject activity : activities) {
            photos.add(ActivityPhoto.fromEntry(activity));
        }
        FeedItem.layoutRows(photos, feedItem.rows);

        feedItem.pois = new ArrayList<Poi>();

        feedItem.tags = new ArrayList<Tag>();
        List<JSONObject> tags = JsonHelper.getObjectList(entry, "tags");
        if (tags != null) {
            for (JSONObject tag : tags) {
                feedItem.tags.add(new Tag(tag));
                if (feedItem.tags.size() == 5) break;
            }
        }

        List<JSONObject> pois = JsonHelper.getObjectList(entry, "pois");
        if (pois != null) {
            for (JSONObject poi : pois) {
                Poi p = new Poi(poi);
                if (TextUtils.isEmpty(p.name)) continue;
                feedItem.pois.add(p);
                if (feedItem.pois.size() == 3) break;
            }
        }

        return feedItem;
    }

    /**
     * Reads a flat moment object: its fields sit on the entry itself, photos come from items via
     * fromPreview, and dates go through parseDate.
     */
    public static FeedItem parseItems(JSONObject entry) {

        FeedItem feedItem = new FeedItem();

        feedItem.users = new ArrayList<UserSummary>();
        JSONObject user = JsonHelper.getObject(entry, "user");
        feedItem.users.add(new UserSummary(user));

        feedItem.date = DateUtils.parseDate(JsonHelper.getCreatedAt(entry));
        feedItem.momentDate = DateUtils.parseDate(JsonHelper.getModifiedAt(entry));
        feedItem.momentId = JsonHelper.getInt(entry, "id");
        // In this flat form the photo count is read from items_count, and photos come from items.
        feedItem.activityCount = JsonHelper.getInt(entry, "items_count");
        feedItem.likesCount = JsonHelper.getInt(entry, "likes_count");
        feedItem.liked = JsonHelper.getBoolean(entry, "liked");
        feedItem.momentName = JsonHelper.getString(entry, "name");

        List<JSONObject> activities = JsonHelper.getObjectList(entry, "items");
        feedItem.rows = new ArrayList<PhotoRow>();
        List<ActivityPhoto> photos = new ArrayList<ActivityPhoto>();
        for (JSONObject activity : activities) {
            photos.add(ActivityPhoto.fromPreview(activity));
        }
        FeedItem.layoutRows(photos, feedItem.rows);

        feedItem.pois = new ArrayList<Poi>();

        feedItem.tags = new ArrayList<Tag>();
        List<JSONObject> tags = JsonHelper.getObjectList(entry, "tags");
        if (tags != null) {
            for (JSONObject tag : tags) {
                feedItem.tags.add(new Tag(tag));
                if (feedItem.tags.size() == 5) break;
            }
        }

        List<JSONObject> pois = JsonHelper.getObjectList(entry, "pois");
        if (pois != null) {
            for (JSONObject poi : pois) {
                Poi p = new Poi(poi);
                if (TextUtils.isEmpty(p.name)) continue;
                feedItem.pois.add(p);
                if (feedItem.pois.size() == 3) break;
            }
        }

        return feedItem;
    }

    /**
     * Sums photos across rows. The result can be below activityCount because layoutRows keeps at
     * most three rows.
     */
    public int countPhotos() {
        int count = 0;
        for (PhotoRow r : rows) {
            count += r.getPhotos().size();
        }
        return count;
    }
}
