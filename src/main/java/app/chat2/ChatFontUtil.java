/*
 * Reads the chat font size from a stored preference, writing back "14" whenever the stored value
 * is empty, and applies that size to a TextView in dip units.
 */
package app.chat2;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import app.chat.common.ChatCommonHelper;

public class ChatFontUtil {

    public static String getChatFontSize(Context context) {
        String chatFontSize = ChatCommonHelper.getPref(context, "KEY_CHAT_FONT_SIZE", "14");
        if (chatFontSize.isEmpty()) {
            resetChatFontSize(context);
            return "14";
        }
        return chatFontSize;
    }

    public static boolean isEnabled() {
        return true;
    }

    public static void resetChatFontSize(Context context) {
        ChatCommonHelper.putPref(context, "KEY_CHAT_FONT_SIZE", "14");
    }

    /**
     * The stored string is parsed as a float, so a non-numeric value throws NumberFormatException;
     * a null view is ignored.
     */
    public static void applyChatFontSize(Context context, TextView tv) {
        if (tv != null) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(getChatFontSize(context)));
        }
    }
}
