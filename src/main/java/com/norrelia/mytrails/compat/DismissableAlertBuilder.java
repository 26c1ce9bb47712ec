package com.norrelia.mytrails.compat;

import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

/**
 * Factory class to generate a dismissable alert builder. Returns API 17+ DismissableAlertBuilderJB_MR1 if available.
 * Otherwise return a standard AlertDialog builder.
 *
 */
public class DismissableAlertBuilder {

    public static AlertDialog.Builder create(Context context){
        // On older versions the context is not registered as a dismiss listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return new AlertDialog.Builder(context);
        }
        return new DismissableAlertBuilderJB_MR1(context);
    }
}
