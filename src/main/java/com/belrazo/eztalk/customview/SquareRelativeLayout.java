package com.belrazo.eztalk.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {


	/**
	 * 생성자
	 *
	 * @param context
	 * @param attrs
	 */
	public SquareRelativeLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * 뷰 레이아웃 측정 (너비 기준으로 정사각형으로 측정)
	 *
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// The width spec is passed for height too, so a view 200px wide measures 200 by 200.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

}
