/*
 * Skins a LinearLayout inflated from XML: at construction it reads the saved "skinColor"
 * preference and sets as background the drawable that the layout's own attributes name for that
 * skin. Values 0 to 4 select skin_blue, skin_yellow, skin_pink, skin_purple and skin_green from
 * the res-auto namespace. The choice is made once, so a later change to the preference shows only
 * in newly inflated views.
 */
package com.belrazo.eztalk.customview.skinview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.chat.common.ChatCommonHelper;

public class SkinLinearLayout extends LinearLayout {
    /**
     * Only the XML-inflation constructor exists, and applySkin reads from attributeSet, so
     * creating this view needs a non-null attribute set.
     */
    public SkinLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applySkin(context, attributeSet);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void applySkin(Context context, AttributeSet attributeSet) {
        this.getResources();
        Drawable drawable = null;
        // A missing preference reads as 0, so blue is the default skin. The attribute for the
        // chosen color must be set in the XML, since an absent one resolves to resource id 0.
        int n = ChatCommonHelper.getPrefInt(context, "skinColor", 0);
        switch (n) {
            default: {
                break;
            }
            case 4: {
                drawable = ContextCompat.getDrawable(context, attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_green", 0));
                break;
            }
            case 3: {
                drawable = ContextCompat.getDrawable(context, attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_purple", 0));
                break;
            }
            case 2: {
                drawable = ContextCompat.getDrawable(context, attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_pink", 0));
                break;
            }
            case 1: {
                drawable = ContextCompat.getDrawable(context, attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_yellow", 0));
                break;
            }
            case 0: {
                drawable = ContextCompat.getDrawable(context, attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_blue", 0));
                break;
            }
        }
        // Any value outside 0 to 4 leaves drawable null, which clears the background.
        this.setBackground(drawable);
    }
}
