/*
 * Base for loaders that read tiles from a file or folder given by the "path" parameter, which
 * defaults to the app's base directory. Subclasses fill minZoom and maxZoom; the start values, max
 * 0 and min 24, describe no usable range. A warning dialog for an unusable map is posted to the
 * main handler at most once per loadParams, and its Yes button opens MapOrganizer for this
 * loader's id.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.norrelia.mytrails.MapOrganizer;
import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.Logger;

import java.io.File;

/**
 * A loader which is based on a local file or directory
 */
public abstract class LocalLoader extends TileLoader {

    protected File file;
    protected int maxZoom = 0;
    protected int minZoom = 24;
    
    public File getFile() {
        return file;
    }
    
    boolean invalid = false;
    boolean warningShown = false;
    
    void showInvalidMessage() {
    	showInvalidWarning(MyTrailsApp.instance.getString(R.string.mgm_invalid_message, getName()));
    }

    void showInvalidWarning(final String message) {
    	Logger.debug("MyTrails", "LocalLoader: showInvalidWarning " + MyTrailsApp.mainHandler + " - " + warningShown);
    	Handler handler = MyTrailsApp.mainHandler;
    	// Without a main handler nothing is shown and warningShown stays false, so a later call
    	// can still post the dialog.
    	if (handler != null && warningShown == false) {
    		warningShown = true;
	    	handler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
				        new AlertDialog.Builder(MyTrails.getInstance())
				        	.setIcon(android.R.drawable.ic_dialog_alert)
				        	.setMessage(message)
				        	.setTitle(R.string.mgm_invalid_title)
				        	.setNegativeButton(R.string.no, null)
				        	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									MyTrails.getInstance().startActivity(new Intent(MyTrails.getInstance(), MapOrganizer.class).putExtra("map_id", getLoaderId()));
								}
							})
							.show();
					} catch (Throwable t) {
						// Any failure while building or showing the dialog is only logged.
						Logger.errorWithThrowable("MyTrails", "LocalLoader: Could not display dialog", t); 
					}
				}
			});
    	}
    }

    @Override
    public int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public int getMinZoom() {
        return minZoom;
    }

    @Override
    public void loadParams(ContentValues params) {
        super.loadParams(params);

        final String path = LoaderBase.getStringValue(params, "path", MyTrailsApp.getBaseDir().getPath());
        
        loadFallback(params);
        
        file = new File(path);
        // Resetting the flag lets a newly loaded map show its own warning once.
        warningShown = false;
    }
}
