/*
 * Builds a serializable photo item from JSON, including its nested user, picture, video, audio,
 * place, likers, comments and tags. Scalar fields use JsonHelper defaults for absent keys, and
 * nested objects are parsed by their own factories. Every list field starts empty, so callers can
 * iterate without null checks. Story overwrites category for each photo it parses.
 */
package com.callarel.vida.v2.model;

import com.callarel.util.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Photo implements Serializable {
		public int photoId;
		public int userId;
		public int momentId;
		public String description;
        public Date createdAt;
        public String createdAtText;
        public float lat;
        public float lng;
        public int activityType;
        public int likesCount;
        public int commentsCount;
        public boolean liked;
        public boolean commented;

        public User user;
        public Picture picture;
        public Video video;
        public Audio audio;
        public Poi poi;

        /**
         * Defaults to "random"; Story.fromJson replaces it with the story's category.
         */
        public String category = "random";

        public List<User> likesUsers = new ArrayList<User>();
        public List<Comment> comments = new ArrayList<Comment>();
        public List<Tag> tags = new ArrayList<Tag>();

        /**
         * Not set by fromJson, so it stays 0 unless a caller assigns it.
         */
        public int index;

        /**
         * Returns null for a null object.
         */
        public static Photo fromJson(JSONObject json) {
            if (json == null) return null;

        	Photo photo = new Photo();
            photo.photoId = JsonHelper.getInt(json, "id");
            photo.userId = JsonHelper.getInt(json, "user_id");
            photo.momentId = JsonHelper.getInt(json, "moment_id");
            photo.description = JsonHelper.getString(json, "description");
            // created_at must use JsonHelper.getDate's slash format; otherwise createdAt is null,
            // and that null is passed on to timeAgoFromNow.
            photo.createdAt = JsonHelper.getDate(json, "created_at");
            photo.createdAtText = DateUtils.timeAgoFromNow(photo.createdAt);
            photo.lat = JsonHelper.getFloat(json, "lat");
            photo.lng = JsonHelper.getFloat(json, "lng");
            photo.activityType = JsonHelper.getInt(json, "activity_type");
            photo.likesCount = JsonHelper.getInt(json, "likes_count");
            photo.commentsCount = JsonHelper.getInt(json, "comments_count");
            photo.liked = JsonHelper.getBoolean(json, "liked");
            photo.commented = JsonHelper.getBoolean(json, "commented");

            photo.user = User.parse(JsonHelper.getObject(json, "user"));
            // The image sits under the "photo" key; Picture.fromJson gives null when it is absent.
            photo.picture = Picture.fromJson(JsonHelper.getObject(json, "photo"));
            photo.video = Video.parse(JsonHelper.getObject(json, "video"));
            photo.audio = Audio.parse(JsonHelper.getObject(json, "audio"));

            List<JSONObject> likesUserJsons = JsonHelper.getObjectList(json, "likes_users");
            if (likesUserJsons != null) {
                for (JSONObject likesUserJson : likesUserJsons) {
                    photo.likesUsers.add(User.parse(likesUserJson));
                }
            }

            List<JSONObject> commentJsons = JsonHelper.getObjectList(json, "comments");
            if (commentJsons != null) {
                for (JSONObject commentJson : commentJsons) {
                    photo.comments.add(Comment.parse(commentJson));
                }
            }

            JSONObject poi = JsonHelper.getObject(json, "poi");
            // A place is attached only when remote_poi_id is present and above 0; otherwise poi
            // stays null.
            if (poi != null && poi.has("remote_poi_id") && JsonHelper.getInt(poi, "remote_poi_id") > 0) {
                photo.poi = new Poi(poi);
            }

            List<JSONObject> tagJsons = JsonHelper.getObjectList(json, "tags");
            if (tagJsons != null) {
               for (JSONObject tagJson : tagJsons) {
                   photo.tags.add(new Tag(tagJson));
               }
            }

            return photo;
        }
}
