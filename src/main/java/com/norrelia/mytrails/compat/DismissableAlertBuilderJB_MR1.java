/*
 * An AlertDialog builder that checks the context passed to it. When that context implements
 * OnDismissListener, the builder registers it as the dismiss listener for dialogs it creates.
 */
package com.norrelia.mytrails.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class DismissableAlertBuilderJB_MR1 extends AlertDialog.Builder {

    public DismissableAlertBuilderJB_MR1(Context context) {
        super(context);
        // Both constructors run this same check after the superclass constructor returns.
        if (context instanceof DialogInterface.OnDismissListener){
            setOnDismissListener((DialogInterface.OnDismissListener) context);
        }
    }

    public DismissableAlertBuilderJB_MR1(Context context, int theme) {
        super(context, theme);
        if (context instanceof DialogInterface.OnDismissListener){
            setOnDismissListener((DialogInterface.OnDismissListener) context);
        }
    }

}
