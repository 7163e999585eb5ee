/*
 * Compares a string with the tag given at construction, and matches nothing when that tag is null
 * or empty. When a tag is set, compare must not be null.
 */
package app.push;

import android.text.TextUtils;

public class TagMatcher {
	
	String expected;
	
	public TagMatcher(String tag) {
		expected = tag;
	}
	
	public boolean matches(String compare )
	{
		boolean result = false;
		
		if(hasValue() && compare.equals(expected))
			result = true;
		return result;
	}
	
	public boolean hasValue()
	{
		return !TextUtils.isEmpty(expected);
	}

}
