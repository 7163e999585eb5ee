package com.belrazo.eztalk.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.belrazo.eztalk.R;

import app.chat.common.ChatCommonHelper;

/**
 * Shows a caller-supplied adapter with a single OK button that always dismisses.
 */
public class ListDialog extends Dialog implements View.OnClickListener {

	private boolean cancelable	= true;
	private Context context;
	private BaseAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private ListView listView;


    /**
	 * 생성자
	 *
	 * @param context
	 */
	public ListDialog(Context context){
		super(context);
		this.context = context;
	}

	/**
	 * 클릭이벤트
	 *
	 * @param view
	 */
	@Override
	public void onClick(View view) {

		switch(view.getId()){

			//OK 버튼 클릭시
			case R.id.dialog_list_ok:
				dismiss();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//dialog 상단 타이틀 바 없애기
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//dialog layout 지정
		setContentView(R.layout.dialog_list);

		//Background 어둡게 하기
		WindowManager.LayoutParams windowParams = getWindow().getAttributes();
		windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;		// 다이얼로그 외부 영역을 어두워지도록 한다
		// Dims more than ConfirmDialog and keeps the window's default width.
		windowParams.dimAmount = 0.8F;
		getWindow().setAttributes(windowParams);

		//back버튼 또는 다이얼로그 외부영역 touch로 dialog 종료 가능 여부 설정
		setCancelable(cancelable);

		//StatusBar, Navigation Bar, key padding 숨기기
		ChatCommonHelper.onViewHidden(context, getWindow().getDecorView());

		//list item adapter 설정
		if(adapter != null){

			// The adapter and item listener must be set before show(). Without an adapter the list
			// stays empty and the listener is ignored.
			listView = findViewById(R.id.dialog_list_lv);
			listView.setAdapter(adapter);

			if(itemClickListener != null){
				// Item clicks do not dismiss the dialog unless the listener does it.
				listView.setOnItemClickListener(itemClickListener);
			}
		}

		//확인 버튼 text 설정
		Button okButton = findViewById(R.id.dialog_list_ok);
		okButton.setText(context.getString(R.string.common_ok));

		//확인 버튼 클릭시
		okButton.setOnClickListener(this);
	}


	/**
	 * set adapter for List
	 *
	 * @param adapter
	 * @return void
	 */
	public void setListAdapter(BaseAdapter adapter){

		this.adapter = adapter;
	}

	/**
	 * set ItemClickListener
	 * @param itemClickListener
	 * @return void
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener){
		this.itemClickListener = itemClickListener;
	}
}
