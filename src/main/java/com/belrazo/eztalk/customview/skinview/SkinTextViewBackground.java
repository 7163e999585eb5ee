/*
 * Gives a TextView a skin-dependent background when inflated from XML. It reads the "skinColor"
 * preference once and takes the drawable from the matching skin_* attribute of the view's own XML
 * tag: 0 blue, 1 yellow, 2 pink, 3 purple, 4 green.
 */
package com.belrazo.eztalk.customview.skinview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.chat.common.ChatCommonHelper;

public class SkinTextViewBackground extends TextView {

    public SkinTextViewBackground(Context context, AttributeSet attr)
    {
        super(context, attr);
        applySkin(context, attr);
    }

    /**
     * setBackground exists from API 16 (Jelly Bean), the level this annotation declares for the
     * method.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void applySkin(Context context, final AttributeSet attrs) {
        this.getResources();
        Drawable bgDrawable = null;

        // Defaults to 0 when the preference is unset. For example, a stored 2 reads skin_pink, and
        // if skin_pink is not set on the tag the lookup gets resource id 0.
        int kind = ChatCommonHelper.getPrefInt(context, "skinColor", 0);

        switch(kind){
            case 0 :
                bgDrawable = ContextCompat.getDrawable(context, attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_blue", 0));
                break;
            case 1 :
                bgDrawable = ContextCompat.getDrawable(context, attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_yellow", 0));
                break;
            case 2 :
                bgDrawable = ContextCompat.getDrawable(context, attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_pink", 0));
                break;
            case 3 :
                bgDrawable = ContextCompat.getDrawable(context, attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_purple", 0));
                break;
            case 4 :
                bgDrawable = ContextCompat.getDrawable(context, attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_green", 0));
                break;
            default:
                break;
        }

        // Values other than 0 to 4 reach here with bgDrawable still null, which removes any
        // background the XML set during super construction.
        this.setBackground(bgDrawable);
    }
}
