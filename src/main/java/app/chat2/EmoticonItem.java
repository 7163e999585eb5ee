/*
 * Represents one emoticon, built either from a server JSON entry, where three image URLs are
 * derived from the id, or as a local emoji whose id forms its "emoji_" resource name.
 * getEmoticonCode produces the code that EmoticonManager.getEmoticonImageUrl turns back into a
 * URL.
 */
package app.chat2;

import org.json.JSONException;
import org.json.JSONObject;

import app.security.Logger;

public class EmoticonItem {
    public String id = "";
    public String packId = "";
    public String staticUrl = "";
    public String animatedUrl = "";
    public String loopUrl = "";
    public int order = 0;
    public boolean animated = false;

    public boolean emoji = false;

    public EmoticonItem(JSONObject item) {
        try {
            id = item.has("id") ? item.getString("id") : "";
            // If "order" is present but not a number, the JSONException comes after id is set, so
            // all three URLs stay "".
            order = item.has("order") ? item.getInt("order") : 0;
            staticUrl = "https://emoticon.emoticbox.com/dist/png/320/static/" + id;
            animatedUrl = "https://emoticon.emoticbox.com/dist/png/320/animated/" + id;
            loopUrl = "https://emoticon.emoticbox.com/dist/png/320/loop/" + id;

        } catch (JSONException e) {
            Logger.debug("EmoticonItem.java f> EmoticonItem ERROR : " + e);
        }
    }

    public EmoticonItem(String id, int order) {
        this.id = id;
        this.order = order;
        this.staticUrl = "emoji_" + id;
        this.emoji = true;
    }

    /**
     * A non-emoji animated item with id "123" yields "EA_123" and a static one yields "ES_123";
     * emoji items return the bare id.
     */
    public String getEmoticonCode() {
        String result = "";
        if (emoji == false) {
            if (animated) {
                result += "EA_";
            } else {
                result += "ES_";
            }
        }
        result += this.id;
        return result;
    }
}
