/*
 * Groups either up to two tags or up to two categories under one list section, or is a title-only
 * header. The int constructor creates only the list that matches its type. canAdd tells the caller
 * whether an entry of a given type still fits, and add parses the entry into that list.
 */
package com.callarel.vida.v2.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Section {
    public static final int TAG_TYPE = 1;
    public static final int CATEGORY_TYPE = 2;

    public String title;
    public int type;

    public List<Tag> tags;
    public List<Category> categories;

    public static class Category {
        public int id;
        public String name;
        public String coverFile;

        public Category(JSONObject entry) {
            id = JsonHelper.getInt(entry, "id");
            name = JsonHelper.getString(entry, "name");
            coverFile = JsonHelper.getString(entry, "cover_file");
        }
    }

    /**
     * Header section: type 0 creates no lists, so canAdd always returns false and add does
     * nothing.
     */
    public Section(String title) {
        type = 0;
        this.title = title;
    }

    public Section(int type) {
        this.type = type;
        if (this.type == TAG_TYPE) {
            tags = new ArrayList<Tag>();
        } else if (this.type == CATEGORY_TYPE) {
            categories = new ArrayList<Category>();
        }
    }

    /**
     * True only when the type matches and the list has fewer than two entries; a tag section
     * holding one tag accepts one more.
     */
    public boolean canAdd(int type) {
        if (type == this.type) {
            if (this.type == TAG_TYPE) {
                return (tags.size() < 2);
            } else if (this.type == CATEGORY_TYPE) {
                return (categories.size() < 2);
            }
        }
        return false;
    }

    public void add(JSONObject entry) {
        if (type == TAG_TYPE) {
            tags.add(new Tag(entry));
        } else if (type == CATEGORY_TYPE) {
            categories.add(new Category(entry));
        }
    }
}
