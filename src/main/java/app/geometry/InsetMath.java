/*
 * Static helpers shift a coordinate for corners by inset times (1 − cos 45°); the scaled variant
 * also multiplies x by 1.5.
 */
package app.geometry;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

public class InsetMath
	extends DrawableWrapper
{

	static final double cos45 = Math.cos(Math.toRadians(45));

	public static float applyInset(float x, float inset, boolean isCorner)
	{
		if (isCorner)
		{
			// Example: x=10, inset=20 gives 10 + 20*(1-0.7071) ≈ 15.86.
			return (float) (x + inset*(1-cos45));
		}
		else
			return x;
	}

	public static float applyScaledInset(float x, float inset, boolean isCorner)
	{
		if (isCorner)
		{
			return (float) (x * 1.5f + inset*(1-cos45));
		}
		else
			return x*1.5f;
	}

	protected InsetMath() {
		super(null);
	}
}
