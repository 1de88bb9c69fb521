/*
 * Reads an action menu from JSON. It keeps a file name and builds one ActionLink from each element
 * of the urls array, in the order the server sent them. Each ActionLink holds a type, a label text
 * and a link.
 */
package com.callarel.vida.v2.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActionMenu {
    public ActionMenu(JSONObject entry) {

        file = JsonHelper.getString(entry, "file");
        List<JSONObject> urlEntries = JsonHelper.getObjectList(entry, "urls");
        for (JSONObject urlEntry : urlEntries) {
            actions.add(new ActionLink(urlEntry));
        }
    }

    public String file;
    public List<ActionLink> actions = new ArrayList<ActionLink>();

    /**
     * Each link is parsed on its own from a single element of urls, so links do not depend on one
     * another.
     */
    public static class ActionLink {
        public ActionLink(JSONObject entry) {
            type = JsonHelper.getString(entry, "type");
            actionText = JsonHelper.getString(entry, "action_text");
            link = JsonHelper.getString(entry, "link");
        }

        public String type;
        public String actionText;
        public String link;
    }
}
