/*
 * Parses a comment from JSON into a Serializable object with its author as a full User; a null
 * object gives null. The creation date is kept both as a Date and as relative text.
 */
package com.callarel.vida.v2.model;

import java.io.Serializable;
import java.util.Date;

import com.callarel.util.DateUtils;

import org.json.JSONObject;

public class Comment implements Serializable {
    
	public int commentId;
	public int userId;
	public int commentableId;
	public Date createdAt;
	public String content;
	public String createdText;
	public String photo;
	public String commentableType;
	public User user;
	
	
	public static Comment parse(JSONObject obj) {
		if (obj == null) return null;
		
		Comment comment = new Comment();
		comment.commentId = JsonHelper.getInt(obj, "id");
		comment.userId = JsonHelper.getInt(obj, "user_id");
		comment.commentableId = JsonHelper.getInt(obj, "commentable_id");
		comment.createdAt = JsonHelper.getDate(obj, "created_at");
		comment.content = JsonHelper.getString(obj, "content");
		// Must come after createdAt is set, since it turns that date into relative text.
		comment.createdText = DateUtils.timeAgoFromNow(comment.createdAt);
		comment.photo = JsonHelper.getString(obj, "photo");
		comment.commentableType = JsonHelper.getString(obj, "commentable_type");
		// User.parse returns null for a null object, so a comment without a nested user gets a
		// null user field.
		comment.user = User.parse(JsonHelper.getObject(obj, "user"));
		

		return comment;
	}
}
