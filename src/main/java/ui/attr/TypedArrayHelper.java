package ui.attr;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public class TypedArrayHelper {

	/**
	 * tintList 를 적용하여 컬러 테마별 색상을 얻도록 한다.
	 */
	public static ColorStateList getColorStateList(Context context, TypedArray attrs, int index) {
		// A resource reference is loaded through CompatResources so themed tints resolve. A
		// literal color, or a compat load that returns null, falls back to the TypedArray value.
		if (attrs.hasValue(index)) {
			int resourceId = attrs.getResourceId(index, 0);
			if (resourceId != 0) {
				ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
				if (value != null) {
					return value;
				}
			}
		}

		return attrs.getColorStateList(index);
	}

	/**
	 * 리소스 ID 가 있으면 호환 로더로 drawable 을 얻고, 없으면 TypedArray 값을 쓴다.
	 */
	public static Drawable getDrawable(Context context, TypedArray attrs, int index) {
		// A resource reference is loaded through CompatResources. If the attribute is a literal or
		// the compat load returns null, the TypedArray's own drawable is used.
		if (attrs.hasValue(index)) {
			int resourceId = attrs.getResourceId(index, 0);
			if (resourceId != 0) {
				Drawable value = AppCompatResources.getDrawable(context, resourceId);
				if (value != null) {
					return value;
				}
			}
		}
		return attrs.getDrawable(index);
	}
}
