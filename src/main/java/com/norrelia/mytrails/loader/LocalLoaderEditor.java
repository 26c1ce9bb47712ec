/*
 * Editor base for local loaders. Edits to the path field, and every resume, call the subclass's
 * onPathChanged, and the pick button calls onPickPath. The protected invalid flag is never set in
 * this class; when a subclass sets it, saveValues skips storing the path and the first Back press
 * shows a toast instead of leaving.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norrelia.mytrails.R;

public abstract class LocalLoaderEditor extends LoaderEditor {

    protected EditText pathField;

    @Override
    protected void loadFallbackValues(final ContentValues fallback) {
        super.loadFallbackValues(fallback);
        pathField.setText(LoaderBase.getStringValue(fallback, "path", ""));
    }

    @Override
    protected boolean saveValues() {
        boolean result = super.saveValues();
        // While invalid, only the base values are saved and the stored path stays as it was.
        if (!invalid) {
	        result |= mapManager.setStringParamIfChanged(mapId, "path", pathField.getText().toString());
        }
        return result;
    }
    
	protected boolean invalid = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (this.isFinishing()) {
			return;
		}

        findViewById(R.id.pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPickPath();
            }
        });

        View view = findViewById(R.id.select);
        if (view != null) {
            view.setTag(R.id.fallback_message_none, R.string.fallback_none);
        }
        
        pathField = (EditText) findViewById(R.id.path);
        pathField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onPathChanged();
            }
        });
	}

    private boolean toastShown = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// toastShown is never reset, so only the first Back press while invalid is consumed; the
		// next one goes to super even if the path is still invalid.
		if (keyCode == KeyEvent.KEYCODE_BACK && toastShown == false && invalid) {
			toastShown = true;
			Toast.makeText(this, R.string.mgm_invalid, Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs the path check on each resume as well as after edits, so the state is refreshed
		// whenever the screen comes back.
		onPathChanged();
	}

	protected abstract void onPathChanged();

	protected abstract void onPickPath();

}
