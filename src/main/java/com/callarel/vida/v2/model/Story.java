/*
 * Builds a serializable story from JSON, with its owner, photos, comments and liking users,
 * reusing Photo.fromJson for each item. Only addPhoto drops repeated photo ids; addPhotos and
 * insertPhotos add lists as given. Dates use JsonHelper's slash format, and the modification time
 * is also kept as relative text.
 */
package com.callarel.vida.v2.model;

import com.callarel.util.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Story implements Serializable {
    public int storyId;
    public int userId;

    public String name;
    public String description;
    public Date createdAt;
    public Date modifiedAt;
    public int likesCount;
    public int commentsCount;
    public boolean passdue;
    public boolean liked;
    public int itemsCount;
    public String category;
    public String coverFile;

    public String url;
    public String itemUrlFormat;
    public boolean addable;
    public String unaddableText;
    public boolean clickable;

    public String modifiedAtText;

    public User user;

    public List<Comment> comments = new ArrayList<Comment>();
    public List<Photo> photos = new ArrayList<Photo>();
    public List<User> likes = new ArrayList<User>();

    public static Story fromJson(JSONObject json) {
        if (json == null) return null;

        Story story = new Story();
        story.storyId = JsonHelper.getInt(json, "id");
        story.userId = JsonHelper.getInt(json, "user_id");
        story.name = JsonHelper.getString(json, "name");
        story.description = JsonHelper.getString(json, "description");
        story.createdAt = JsonHelper.getDate(json, "created_at");
        story.modifiedAt = JsonHelper.getDate(json, "modified_at");
        // modifiedAt is null when modified_at is missing or not in slash format, and that null is
        // passed to timeAgoFromNow.
        story.modifiedAtText = DateUtils.timeAgoFromNow(story.modifiedAt);
        story.likesCount = JsonHelper.getInt(json, "likes_count");
        story.commentsCount = JsonHelper.getInt(json, "comments_count");
        story.passdue = JsonHelper.getBoolean(json, "passdue");
        story.liked = JsonHelper.getBoolean(json, "liked");
        story.itemsCount = JsonHelper.getInt(json, "items_count");
        story.category = JsonHelper.getString(json, "category");
        story.coverFile = JsonHelper.getString(json, "cover_file");

        story.url = JsonHelper.getString(json, "url");
        story.itemUrlFormat = JsonHelper.getString(json, "item_url_format");
        story.addable = JsonHelper.getBoolean(json, "addable");
        story.unaddableText = JsonHelper.getString(json, "unaddable_str");
        story.clickable = JsonHelper.getBoolean(json, "v_clickable");

        story.user = User.parse(JsonHelper.getObject(json, "user"));

        List<JSONObject> photoJsons = JsonHelper.getObjectList(json, "items");
        if (photoJsons != null) {
            for (JSONObject photoJson : photoJsons) {
                Photo photo = Photo.fromJson(photoJson);
                // Each item takes the story's category, replacing Photo's default of "random".
                photo.category = story.category;
                // Added through addPhoto, so an item repeating an earlier id is dropped; e.g. ids
                // 5, 7, 5 give two photos.
                story.addPhoto(photo);
            }
        }

        List<JSONObject> commentJsons = JsonHelper.getObjectList(json, "comments");
        if (commentJsons != null) {
            for (JSONObject commentJson : commentJsons) {
                story.comments.add(Comment.parse(commentJson));
            }
        }

        List<JSONObject> likeJsons = JsonHelper.getObjectList(json, "likes_users");
        if (likeJsons != null) {
            for (JSONObject likeJson : likeJsons) {
                // Each likes entry wraps its user under a nested "user" key, unlike Photo's
                // likes_users list, where each entry is the user itself.
                story.likes.add(User.parse(JsonHelper.getObject(likeJson, "user")));
            }
        }

        return story;
    }

    /**
     * Scans the list in order by photoId; the first photo with a given id wins and later ones are
     * ignored.
     */
    public void addPhoto(Photo photo) {
        for (Photo p : photos) {
            if (p.photoId == photo.photoId) {
                return;
            }
        }
        photos.add(photo);
    }

    /**
     * Appends without the duplicate check that addPhoto applies.
     */
    public void addPhotos(List<Photo> photo) {
        photos.addAll(photo);
    }

    /**
     * Inserts the list at index and shifts later photos along. index must lie between 0 and the
     * current size, as List.addAll requires, or IndexOutOfBoundsException is thrown.
     */
    public void insertPhotos(int index, List<Photo> photo) {
        photos.addAll(index, photo);
    }

}
