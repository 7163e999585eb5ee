/*
 * Holds the built-in emoticon packs as one public static array, currently the single "basic" pack
 * built from literal values.
 */
package app.emoticon;

import app.chat2.EmoticonDef;

/**
 * The emoticons built into the app. A default pack becomes a tab of the emoticon picker whose
 * items are drawables named "emoji_" + name + 001..count (the tab image is "emoji_" + name).
 */
public class EmoticonCatalog {
    public static EmoticonDef[] emoticonDefs = new EmoticonDef[] {
            new EmoticonDef("basic", 8, false, "png", true),
    };
}
