package ui.attr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.belrazo.eztalk.R;

/** Colours and drawables come from the referenced resource, or from the literal value. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TypedArrayHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private TypedArray attrs(String textColor, String background) {
        return context.obtainStyledAttributes(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textColor, textColor)
                .addAttribute(android.R.attr.background, background).build(),
                new int[] {android.R.attr.textColor, android.R.attr.background});
    }

    @Test
    public void colorStateListFromReferenceOrLiteral() {
        assertEquals(context.getColor(R.color.chat_readcount),
                TypedArrayHelper.getColorStateList(context, attrs("@color/chat_readcount", "#ff000000"), 0).getDefaultColor());
        assertEquals(0xff00ff00, TypedArrayHelper.getColorStateList(context, attrs("#ff00ff00", "#ff000000"), 0).getDefaultColor());
    }

    @Test
    public void drawableFromReferenceOrLiteral() {
        TypedArray fromColor = attrs("#ff000000", "@color/chat_list_background");
        assertTrue(TypedArrayHelper.getDrawable(context, fromColor, 1) instanceof ColorDrawable);
        assertEquals(context.getColor(R.color.chat_list_background), ((ColorDrawable) TypedArrayHelper.getDrawable(context, fromColor, 1)).getColor());
        assertEquals(0xff0000ff, ((ColorDrawable) TypedArrayHelper.getDrawable(context, attrs("#ff000000", "#ff0000ff"), 1)).getColor());
    }
}
