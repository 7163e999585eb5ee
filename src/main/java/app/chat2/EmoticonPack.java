/*
 * Represents an emoticon pack and its items. A pack built from an EmoticonDef generates numbered
 * emoji items locally. A pack built from server JSON sets only metadata and tab image URLs, and
 * its items stay empty until EmoticonManager.updateEmoticonItem fills them. sortItems keeps items
 * in ascending order of their order field.
 */
package app.chat2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.data.EmoticonService;
import app.security.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EmoticonPack {
    public String id = "";
    public boolean isAnimated = false;
    public String name = "";
    public String tabColorUrl = "";
    public String tabGrayUrl = "";
    public ArrayList<EmoticonItem> items = new ArrayList<EmoticonItem>();

    public void sortItems() {
        Logger.debug("EmticonPack.java f> emoticonItemSort : " + items.size());
        Collections.sort(items, new Comparator<EmoticonItem>() {
            @Override
            public int compare(EmoticonItem t1, EmoticonItem t2) {
                return t1.order == t2.order ? 0 : t1.order > t2.order ? 1 : -1;
            }
        });
    }

    /**
     * Returns the cached list at once when it is non-empty. Otherwise it asks EmoticonService for
     * the pack; on success it calls back with this pack's items list as it then stands, and on
     * failure the callback is never called.
     */
    public void loadItems(Context context, final EmoticonManager.Callback callback) {
        if (items.size() > 0) {
            callback.onResult(items);
        } else {
            EmoticonService emoticonService = new EmoticonService(context);
            emoticonService.getEmoticonPack(id, valid -> notifyItems(callback, valid));
        }
    }

    private void notifyItems(EmoticonManager.Callback callback, Boolean valid) {
        if(valid)
            callback.onResult(items);
    }

    /**
     * Item ids are the pack name plus a running number zero-padded to three digits below 100. For
     * example, name "x" with count 12 gives "x001" through "x012". Each item's order is its
     * zero-based index, and both tab images reuse the "emoji_" prefix on the pack id.
     */
    public EmoticonPack(EmoticonDef def) {
        this.name = this.id = def.name;
        this.tabColorUrl = this.tabGrayUrl = "emoji_" + this.id;
        this.isAnimated = false;
        if (this.items != null) {
            this.items.clear();
            for (int itemIdx = 0; itemIdx < def.count; itemIdx++) {
                String itemId;
                int idx = itemIdx+1;
                if (idx < 10) {
                    itemId = "00" + idx;
                } else {
                    itemId = "0" + idx;
                }
                itemId = def.name + itemId;
                EmoticonItem item = new EmoticonItem(itemId, itemIdx);
                item.packId = this.id;
                items.add(item);
            }
        }
    }

    /**
     * Missing keys default to "" or false. A missing tab color or grayscale name leaves that URL
     * empty instead of a bare prefix. A JSONException midway keeps the fields set so far.
     */
    public EmoticonPack(JSONObject pack) {
        this.isAnimated = false;
        Logger.debug("EMOTICON PACK @: " + pack);
        try {
            this.id = pack.has("id") ? pack.getString("id") : "";
            this.name = pack.has("name") ? pack.getString("name") : "";
            this.isAnimated = pack.has("isAnimated") ? pack.getBoolean("isAnimated") : false;
            Logger.debug("EMOTICON PACK @isAnimation : " + this.isAnimated);
            JSONObject tab = pack.has("tabImage") ? pack.getJSONObject("tabImage") : new JSONObject();
            String color = tab.has("color") ? tab.getString("color") : "";
            String grayscale = tab.has("grayscale") ? tab.getString("grayscale") : "";
            this.tabColorUrl = color.isEmpty() ? "" : "https://emoticon.emoticbox.com/dist/png/tab/" + color;
            this.tabGrayUrl = grayscale.isEmpty() ? "" : "https://emoticon.emoticbox.com/dist/png/tab/" + grayscale;
        } catch (JSONException e) {
            Logger.debug("EmoticonPack Error : " + e);
        }
    }
}
