package app.chat.common;

import android.content.Context;

import app.security.Logger;
import com.belrazo.eztalk.customview.ConfirmDialog;

/**
 * 앱용 커스텀 팝업 관리자
 */
public class PopupManager {
    private static Context appContext;
    public static PopupManager instance;

    public ConfirmDialog popup = null;

    /**
     * popup is still null here, so dismissPopup does nothing and a new dialog is always created.
     */
    private PopupManager(Context c) {
        appContext = c;
        instance = this;

        dismissPopup();

        if (popup == null) {
            popup = new ConfirmDialog(appContext);
        }
    }

    /**
     * 팝업매니저 가져오기(동일한 context가 넘어오지 않을경우 새로 생성후 context, instance값 재설정)
     */
    public static PopupManager getInstance(Context c) {
        // A different context closes the open popup and replaces the singleton and its dialog.
        // The same context reuses it and closes any open popup.
        if (instance == null || c != appContext) {
            if (instance != null) instance.dismissPopup();
            instance = new PopupManager(c);
        }else if (instance.popup != null){
            instance.dismissPopup();
        }
        return instance;
    }

    /**
     * 현재 설정된 팝업 제거
     */
    public void dismissPopup() {
        if (popup != null) {
            Logger.debug("CommonPopup popup remove");
            popup.dismiss();
            // After dismiss the dialog is dropped, so the next setPopupProgress or showPopup
            // builds a new one.
            popup = null;
        }
    }

    public void setPopupProgress(int progress){
        if(popup == null)
            popup = new ConfirmDialog(appContext);
        popup.setContent(progress);
    }

    public void showPopup() {
        if (popup == null) {
            popup = new ConfirmDialog(appContext);
        }

        // The popup cannot be dismissed by the user.
        popup.setDialogCancelable(Boolean.FALSE);
        popup.show();
    }
}
