/*
 * Turns friends from three social sources, and from a local database row, into one Friend record.
 * Each record carries a source string and a lowercase, toneless pinyin key taken from the display
 * name. The JSON factories compute that key through toPinyin, while fromCursor reads a stored key,
 * so stored rows must keep the column order it expects.
 */
package com.callarel.vida.v2.model;

import android.database.Cursor;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONObject;

public class Friend {

    public String name;
    public String userId;
    public String avatarUrl;
    public String source;
    public String pinyin;

    public Friend() {

    }

    /**
     * Identifies a friend by user id alone, so two friends from different sources with the same id
     * print alike.
     */
    @Override
    public String toString() {
        return userId;
    }

    public static Friend fromVida(JSONObject json) {
        Friend friend = new Friend();
        friend.name = JsonHelper.getString(json, "name");
        // The numeric id becomes text, e.g. 42 becomes "42"; a null object gives "-1".
        friend.userId = "" + JsonHelper.getInt(json, "id");
        friend.avatarUrl =  JsonHelper.getString(json, "avatar_file");
        friend.source = "vida";
        friend.pinyin = toPinyin(friend.name);
        return friend;
    }

    public static Friend fromWeibo(JSONObject json) {
        Friend friend = new Friend();
        friend.name = JsonHelper.getString(json, "screen_name");
        // Read as a long rather than an int, then turned into its decimal text.
        friend.userId = "" + JsonHelper.getLong(json, "id");
        friend.avatarUrl =  JsonHelper.getString(json, "profile_image_url");
        friend.source = "weiboer";
        friend.pinyin = toPinyin(friend.name);
        return friend;
    }

    public static Friend fromQqWeibo(JSONObject json) {
        Friend friend = new Friend();
        friend.name = JsonHelper.getString(json, "nick");
        // Here the user id is the account's "name" string, while the display name comes from
        // "nick".
        friend.userId = JsonHelper.getString(json, "name");
        friend.avatarUrl = JsonHelper.getString(json, "head") + "/180";
        friend.source = "qq-weibo";
        friend.pinyin = toPinyin(friend.name);
        return friend;
    }

    /**
     * Converts with lowercase, toneless output. If pinyin4j rejects the format, it falls back to
     * the lowercased name, and the final toLowerCase keeps the whole result lowercase.
     */
    public static String toPinyin(String name) {
        // The empty string is used as the separator between syllables.
        String pinyin = "";
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        try {
            pinyin = PinyinHelper.toHanyuPinyinString(name,format,pinyin);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
            return name.toLowerCase();
        }
        return pinyin.toLowerCase();
    }

    /**
     * Reads columns 1 to 5 as name, user id, avatar URL, source and pinyin; column 0 is not read.
     */
    public static Friend fromCursor(Cursor cursor) {
        Friend friend = new Friend();
        friend.name = cursor.getString(1);
        friend.userId = cursor.getString(2);
        friend.avatarUrl = cursor.getString(3);
        friend.source = cursor.getString(4);
        friend.pinyin = cursor.getString(5);
        return friend;
    }

}
