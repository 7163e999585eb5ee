/*
 * Makes a RelativeLayout both skinned and checkable. Its background comes from the skin_*
 * attribute that matches the saved "skinColor" preference, read once at construction. Checked
 * state is not stored here: every Checkable call looks up the child whose id is given by the
 * "checkable" attribute and forwards to it. The child therefore owns the state, and a layout
 * without such a child always reports unchecked and ignores changes.
 */
package com.belrazo.eztalk.customview.skinview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import app.chat.common.ChatCommonHelper;

/*******************************************************************************
 * Checkable Skin RelativeLayout
 ******************************************************************************/
public class Skin_Checkable_RelativeLayout extends RelativeLayout implements Checkable{
    /**
     * Holds the child found by the most recent Checkable call. Each call overwrites it, so it
     * never serves as a cache.
     */
    private Checkable checkableView;
    private int checkableId;

    public Skin_Checkable_RelativeLayout(Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // Read from the app-package namespace, not res-auto like the skin attributes. It is 0 when
        // the attribute is absent.
        checkableId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/com.belrazo.eztalk", "checkable", 0);
        applySkin(context, attrs);
    }
    /** Skin setting */
    private void applySkin(Context context, final AttributeSet attrs) {
        Resources resources = this.getResources();
        Drawable bgDrawable = null;

        int kind = ChatCommonHelper.getPrefInt(context, "skinColor", 0);

        switch(kind){
            case 0 :
                // Uses Resources.getDrawable directly rather than ContextCompat. When the
                // preference is unset, kind is 0 and skin_blue is chosen.
                bgDrawable = resources.getDrawable(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_blue", 0));
                break;
            case 1 :
                bgDrawable = resources.getDrawable(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_yellow", 0));
                break;
            case 2 :
                bgDrawable = resources.getDrawable(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_pink", 0));
                break;
            case 3 :
                bgDrawable = resources.getDrawable(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_purple", 0));
                break;
            case 4 :
                bgDrawable = resources.getDrawable(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "skin_green", 0));
                break;
            default:
                break;
        }

        this.setBackground(bgDrawable);
    }

    @Override
    public boolean isChecked() {
        // Looked up on every call so that a child added or replaced after construction is still
        // found. The cast requires the view with that id to implement Checkable.
        checkableView = (Checkable) findViewById(checkableId);
        if(checkableView == null)
            return false;
        return checkableView.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkableView = (Checkable) findViewById(checkableId);
        if(checkableView == null)
            return;
        checkableView.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkableView = (Checkable) findViewById(checkableId);
        if(checkableView == null)
            return;
        checkableView.toggle();
    }
}
