/*
 * A configurable confirmation dialog. Callers set the title, highlight, content, button texts,
 * radio choices and click listeners through setters, and onCreate reads those fields once to fill
 * in and reveal the matching views of dialog_confirm. The views are filled only when the dialog is
 * first created, so every setter must be called before show(); later calls change fields that
 * nothing reads again. Sections with empty text stay in the layout's default state. The OK label
 * is preset in the constructor, and a button with no caller listener falls back to onClick, which
 * just dismisses.
 */
package com.belrazo.eztalk.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrazo.eztalk.R;

import app.chat.common.ChatCommonHelper;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private String title, highlight, contentText, okText, cancelText;				// 타이틀, 하이라이트 영역, 내용영역, 확인버튼영역, 취소버튼영역 텍스트
    private Button okButton;
    private TextView contentView;
    private RadioButton radioButton1, radioButton2, radioButton3;					// 라디오 버튼 1~3개
    private RadioGroup radioGroup;
    private String radioText1, radioText2, radioText3;
    /**
     * Set by setRadioItems; when true, onCreate shows the radio group even if no item text was
     * given.
     */
    private boolean hasRadioItems;
    private Context context;
    private EditText editText;
    /**
     * Applied once in onCreate through setCancelable; true lets the back key and outside touches
     * close the dialog.
     */
    private boolean cancelable = true;
    /**
     * When set, these replace onClick for their button, so the default dismiss no longer runs and
     * the listener has to close the dialog itself.
     */
    private View.OnClickListener okListener, cancelListener;
    private Button cancelButton;
    private boolean highlightLeft = false;
    private boolean contentLeft = false;
    private int hintRes;
    private boolean hasEditText = false;

    /**
     * 생성자
     *
     * @param context
     */
    public ConfirmDialog(Context context) {
        super(context);
        this.context = context;
        // Gives the OK button a default label, so onCreate shows it with common_ok unless
        // setOkText replaces it with an empty text.
        okText = context.getString(R.string.common_ok);
    }

    /**
     * 선택된 라디오 버튼 인덱스 번호 반환
     *
     * 첫번째 항목은 0, 두번째 항목은 1, 세번째 항목은 3을 반환함에 유의해야함
     * @return 선택된 라디오버튼의 아이템 번호
     */
    public int getSelectedIndex(){
        // Starts at 0, so the first button, no checked button, and a dialog not yet created
        // (radioGroup still null) all read as 0.
        int selectedIdx = 0;
        if(radioGroup != null){
            int checkedId = radioGroup.getCheckedRadioButtonId();
            switch(checkedId){
                case R.id.rb_item_2:			// 2번 라디오
                    selectedIdx = 1;
                    break;
                case R.id.rb_item_3:			// 3번 라디오
                    selectedIdx = 3;
                    break;
            }
        }
        return selectedIdx;
    }

    /**
     * 컨텐츠 뷰 글자 색상 변경
     *
     * @param color
     * @return void
     */
    public void setContentColor(int color){

        // contentView is assigned only in onCreate and only when the content text is non-empty, so
        // before that this does nothing; onCreate also forces black, so a color only sticks if it
        // is set after the dialog is shown.
        if(contentView != null){
            contentView.setTextColor(color);
        }
    }


    /**
     * 라디오 버튼 설정
     * @param radioItem1
     * @param radioItem2
     * @param radioItem3
     */
    public void setRadioItems(Integer radioItem1, Integer radioItem2, Integer radioItem3){

        // Null arguments leave the matching text unset, and onCreate keeps that button hidden; for
        // example, (a, b, null) shows two choices.
        hasRadioItems = true;

        if(radioItem1 != null){
            radioText1 = context.getString(radioItem1);
        }

        if(radioItem2 != null){
            radioText2 = context.getString(radioItem2);
        }

        if(radioItem3 != null){
            radioText3 = context.getString(radioItem3);
        }
    }


    /**
     * 버튼 클릭이벤트
     *
     * @param view
     */
    @Override
    public void onClick(View view) {

        // Reached only for buttons without a caller listener; both ids just close the dialog.
        switch(view.getId()){
            case R.id.dialog_confirm_cancel:
                dismiss();
                break;
            case R.id.dialog_confirm_ok:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //dialog 상단 타이틀 바 없애기
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Comes after requestWindowFeature, because window features have to be requested before
        // content is added.
        setContentView(R.layout.dialog_confirm);

        //Background 어둡게 하기
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        // Plain assignment replaces all existing window flags with just the dim flag instead of
        // adding to them.
        windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;        // 다이얼로그 외부 영역을 어두워지도록 한다
        windowParams.dimAmount = 0.6F;
        // Fixes the width at 300dp, converted to pixels for the current screen density.
        windowParams.width = ChatCommonHelper.convertDpToPixel(300, context);
        getWindow().setAttributes(windowParams);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        //back버튼 또는 다이얼로그 외부영역 touch로 dialog 종료 가능 여부 설정
        setCancelable(cancelable);

        //StatusBar, Navigation Bar, key padding 숨기기
        ChatCommonHelper.onViewHidden(context, getWindow().getDecorView());

        //title 설정
        if(!TextUtils.isEmpty(title)){
            TextView titleView = findViewById(R.id.dialog_confirm_title);
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }


        //하이라이트 부분 설정
        if(!TextUtils.isEmpty(highlight)){
            TextView highlightView = findViewById(R.id.dialog_confirm_highlight);
            highlightView.setText(highlight);
            highlightView.setVisibility(View.VISIBLE);


            if(highlightLeft){
                highlightView.setGravity(Gravity.LEFT);
            }
        }

        //내용 영역 부분 설정
        if(!TextUtils.isEmpty(contentText)){
            contentView = findViewById(R.id.dialog_confirm_content);
            contentView.setText(contentText);
            contentView.setVisibility(View.VISIBLE);
            // Resets the color to black on every creation, overriding any earlier setContentColor
            // call.
            contentView.setTextColor(Color.BLACK);

            if(contentLeft){
                contentView.setGravity(Gravity.LEFT);
            }

        }

        //확인버튼, 하단 확인 버튼 text 설정
        if(!TextUtils.isEmpty(okText)){
            okButton = findViewById(R.id.dialog_confirm_ok);
            okButton.setText(okText);

            if(okListener != null){
                okButton.setOnClickListener(okListener);
            }else{
                //OK 버튼 클릭시
                okButton.setOnClickListener(this);
            }
        }

        //취소 버튼, 하단 취소 버튼 text 설정
        if(!TextUtils.isEmpty(cancelText)){
            // The cancel button is made visible only here, so without setCancelText the dialog
            // shows OK alone.
            cancelButton = findViewById(R.id.dialog_confirm_cancel);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(cancelText);

            if(cancelListener != null){
                cancelButton.setOnClickListener(cancelListener);
            }else{
                //CANCEL 버튼 클릭시
                cancelButton.setOnClickListener(this);
            }
        }

        //라디오 버튼 각각의 항목별로 설정
        if(hasRadioItems){

            // All three buttons are looked up so getSelectedIndex can read the group, but only
            // those with text are made visible.
            radioGroup = findViewById(R.id.radio_group);
            radioButton1 = findViewById(R.id.rb_item_1);
            radioButton2 = findViewById(R.id.rb_item_2);
            radioButton3 = findViewById(R.id.rb_item_3);

            radioGroup.setVisibility(View.VISIBLE);

            if(!TextUtils.isEmpty(radioText1)){
                radioButton1.setText(radioText1);
                radioButton1.setVisibility(View.VISIBLE);
            }

            if(!TextUtils.isEmpty(radioText2)){
                radioButton2.setText(radioText2);
                radioButton2.setVisibility(View.VISIBLE);
            }

            if(!TextUtils.isEmpty(radioText3)){
                radioButton3.setText(radioText3);
                radioButton3.setVisibility(View.VISIBLE);
            }
        }

        //입력창 설정
        if(hasEditText){
            editText = findViewById(R.id.dialog_confirm_edit_text);
            editText.setHint(hintRes);
            editText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 취소 버튼 텍스트 설정
     *
     * @param text
     * @return void
     */
    public void setCancelText(String text){

        cancelText = text;
    }

    public void setOkText(int resId){

        okText = context.getResources().getString(resId);
    }

    public void setOkText(String text){

        okText = text;
    }

    public void setDialogCancelable(Boolean _cancelable){

        cancelable = _cancelable;
    }

    /**
     * Only the resource overload is overridden, and it stores the text for the custom title view;
     * the CharSequence overload inherited from Dialog still targets the window title, which this
     * dialog removes.
     */
    @Override
    public void setTitle(int resId){

        title = context.getResources().getString(resId);
    }

    public void setContent(int resId){

        contentText = context.getResources().getString(resId);
    }

    public void setContent(String text){

        contentText = text;
    }

    public void setHighlight(int resId){

        highlight = context.getResources().getString(resId);
    }

    public void setHighlightLeft(){

        highlightLeft = true;
    }

    public void setContentLeft(){

        contentLeft = true;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setOkListener(View.OnClickListener okListener) {
        this.okListener = okListener;
    }
}
