/*
 * Shows a non-cancelable confirmation dialog built from a string resource, whose OK button
 * dismisses it and, when asked, also removes the chat progress overlay; the no-network variants
 * reuse it with a fixed message.
 */
package app.security;

import android.content.Context;
import android.view.View;

import app.chat.common.ChatCommonHelper;

import com.belrazo.eztalk.R;
import com.belrazo.eztalk.customview.ConfirmDialog;

/**
 * Dialogs helper class
 */

public class Dialogs {

    public static void showDialog(final Context context, int id, final boolean removeOverlay){
        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setContent(id);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(removeOverlay)
                    ChatCommonHelper.removeProgressOverlay();
            }
        });
        dialog.show();
        // Set after show, this still stops back presses and outside taps, so only the OK button
        // closes the dialog.
        dialog.setCancelable(false);
    }

    public static void showNoNetworkDialog(final Context context){
        showNoNetworkDialogWithFlag(context, false);
    }

    public static void showNoNetworkDialogWithFlag(final Context context, boolean removeOverlay){
        showDialog(context, R.string.common_not_network, removeOverlay);

    }
}
