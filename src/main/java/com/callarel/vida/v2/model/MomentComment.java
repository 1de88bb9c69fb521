/*
 * Builds a comment on a moment from JSON, with the author as a UserSummary and createdText as
 * relative time derived from the parsed creation date.
 */
package com.callarel.vida.v2.model;

import java.util.Date;

import com.callarel.util.DateUtils;

import org.json.JSONObject;

public class MomentComment {
    public int userId;
    public int commentId;
    public String content;
    public String createdText;
    public int commentableId;
    public String commentableType;
    public String photo;
    public UserSummary user;
    public Date createdAt;

    public MomentComment(JSONObject entry) {
        commentId = JsonHelper.getInt(entry, "id");
        userId = JsonHelper.getInt(entry, "user_id");
        commentableId = JsonHelper.getInt(entry, "commentable_id");
        createdAt = DateUtils.parseDate(JsonHelper.getCreatedAt(entry));
        content = JsonHelper.getString(entry, "content");
        // Must follow the createdAt assignment, since it formats that date.
        createdText = DateUtils.timeAgoFromNow(createdAt);
        photo = JsonHelper.getString(entry, "photo");
        commentableType = JsonHelper.getString(entry, "commentable_type");

        JSONObject userObj = JsonHelper.getObject(entry, "user");
        user = new UserSummary(userObj);
    }
	
}
