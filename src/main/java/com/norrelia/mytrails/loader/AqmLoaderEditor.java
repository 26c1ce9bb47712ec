/*
 * Settings screen for choosing a FLATPACK1 file as a map source. onPickPath starts a file picker
 * limited to AQM files, and onActivityResult puts the chosen path into pathField. onPathChanged
 * checks the path by opening a metadata-only reader from a new AqmLoader, shows the pack's name,
 * date and zoom range, and then closes the file. Any failure sets pathField's error and the
 * invalid flag.
 */
package com.norrelia.mytrails.loader;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.FilePickerBuilder;
import com.norrelia.mytrails.util.Logger;

import java.io.File;

public class AqmLoaderEditor extends LocalLoaderEditor {
    TextView infoView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("MyTrails", "AqmLoaderEditor: onActivityResult " + requestCode + " - " + resultCode + " - " + AppUtil.describeIntent(data));
        // Takes the picker's result string as the new path for any request code; a cancelled pick
        // leaves the field unchanged.
        if (resultCode == RESULT_OK && data != null)
            pathField.setText(data.getStringExtra("extra_result_string"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.aqm_loader);
        // infoView is looked up here because onPathChanged, called at the end of onCreate, writes
        // to it.
        infoView = (TextView) findViewById(R.id.info);

        super.onCreate(savedInstanceState);
        onPathChanged();
    }

    @Override
    protected void onPickPath() {
        FilePickerBuilder builder = new FilePickerBuilder();
        builder.setMode(FilePickerBuilder.PickerMode.FILE);
        builder.setPrompt(getString(R.string.pick_aqm_prompt));
        builder.setButtonLabel(getString(R.string.pick_folder_button));
        builder.setExtensions("AQM");
        builder.setSaveId("aqm");
        // When a path is already entered, the picker starts from it.
        if (pathField.length() != 0)
            builder.setDefaultDirectory(pathField.getText().toString());
        resuming = true;
        startActivityForResult(builder.build(this), 1);
    }

    @Override
    protected void onPathChanged() {
        File file = new File(pathField.getText().toString());
        if (file.exists()) {
            AppUtil.clearErrorLater(pathField);
            invalid = false;

            try {
                // A new loader is used so that the zoom range shown comes only from the level
                // blocks of this file.
                AqmLoader loader = new AqmLoader();
                AqmLoader.FlatPackReader flatPack = loader.openFlatPack(file);
                infoView.setText(getString(R.string.aqm_info_details, flatPack.packName, flatPack.packDate, loader.getMinZoomChain(), loader.getMaxZoomChain()));
                // openFlatPack leaves its file open, so the editor closes it as soon as the
                // details are shown.
                flatPack.file.close();
            } catch (Throwable t) {
                Logger.error("MyTrails", "AqmLoaderEditor: Creating Flatpack", t);
                pathField.setError(getText(R.string.aqm_location_invalid));
                // A file that exists but does not parse is marked invalid, and infoView keeps
                // whatever text it showed before.
                invalid = true;
            }
        } else {
            pathField.setError(getText(R.string.aqm_location_invalid));
            infoView.setText("");
            invalid = true;
        }
    }
}
