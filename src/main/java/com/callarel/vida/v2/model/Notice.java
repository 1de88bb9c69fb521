/*
 * Reads one notice from JSON, including its sender, its read state and a relative-time label.
 */
package com.callarel.vida.v2.model;

import com.callarel.util.DateUtils;

import java.util.Date;

import org.json.JSONObject;

public class Notice {

    public int noticeId;
    public Date createdAt;
    public String createdAtText;
    public UserSummary user;
    public String image;
    public String link;
    public boolean read;
    public String message;

    public Notice(JSONObject json) {
        noticeId = JsonHelper.getInt(json, "id");
        // created_at is parsed as an ISO date here, unlike the slash format that
        // JsonHelper.getDate expects, and the result feeds the relative text on the next line.
        createdAt = DateUtils.parseIsoDate(JsonHelper.getCreatedAt(json));
        createdAtText = DateUtils.timeAgoFromNow(createdAt);
        user = new UserSummary(JsonHelper.getObject(json, "user"));
        image = JsonHelper.getString(json, "image");
        link = JsonHelper.getString(json, "link");
        read = JsonHelper.getBoolean(json, "is_read");
        message= JsonHelper.getString(json, "message");
    }

}
