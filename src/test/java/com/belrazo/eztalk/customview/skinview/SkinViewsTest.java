package com.belrazo.eztalk.customview.skinview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.belrazo.eztalk.R;

import app.chat.common.ChatCommonHelper;

/** The background is the skin_* attribute that the "skinColor" preference picks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SkinViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AttributeSet skins() {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.skin_blue, "@color/chat_readcount")
                .addAttribute(R.attr.skin_yellow, "@color/chat_list_background")
                .addAttribute(R.attr.skin_green, "@color/chat_bubble_send").build();
    }

    private int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void linearLayoutTakesTheStoredSkin() {
        ChatCommonHelper.putPref(context, "skinColor", 4);
        assertEquals(context.getColor(R.color.chat_bubble_send), color(new SkinLinearLayout(context, skins())));
    }

    @Test
    public void textViewTakesTheStoredSkin() {
        ChatCommonHelper.putPref(context, "skinColor", 1);
        assertEquals(context.getColor(R.color.chat_list_background), color(new SkinTextViewBackground(context, skins())));
    }

    @Test
    public void checkableLayoutTakesBlueByDefaultAndForwardsToItsChild() {
        Skin_Checkable_RelativeLayout layout = new Skin_Checkable_RelativeLayout(context, skins());
        assertEquals(context.getColor(R.color.chat_readcount), color(layout));
        // The builder writes app attributes under res-auto only; "checkable" is read from the
        // package namespace, so its id here is the default 0.
        CheckBox box = new CheckBox(context);
        box.setId(0);
        layout.addView(box);
        layout.setChecked(true);
        assertTrue(box.isChecked());
        layout.toggle();
        assertFalse(layout.isChecked());
    }
}
