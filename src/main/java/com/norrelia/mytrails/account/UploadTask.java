package com.norrelia.mytrails.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.ProgressRequestBody;

/** Abstract Asynctask for an upload job.
 * Subclasses must implement {@link #createHandler()} and {@link #doInBackground(Void...)}.
 *
 */
public abstract class UploadTask extends AsyncTask<Void, Integer, UploadData> implements ProgressRequestBody.ProgressListener {
	Context context;
	ProgressDialog progressDialog;
	boolean quiet = false;
	UploadHandler handler = null;

	/** Create a new UploadTask.
	 *  Creates a UploadHandler by calling {@link #createHandler()}.
	 *  Logs an analytics event of "upload_" concatenated with the name of the subclass
	 */
	public UploadTask(Context context) {
		this.context = context;
		// createHandler() runs before the subclass constructor body and field initializers, so an
		// override must not rely on subclass fields.
		handler = createHandler();
		Analytics.logEvent("upload_" + this.getClass().getSimpleName());
	}

	@Override
	public void onProgress(int percent) {
		// This may be called from the upload thread. publishProgress passes the value to
		// onProgressUpdate on the UI thread.
		publishProgress(percent);
	}


	@Override
	protected void onPostExecute(UploadData result) {
		try {
			// Only this method dismisses the dialog, so a subclass that overrides it must call
			// super.
			if (progressDialog != null) progressDialog.dismiss();
		} catch (Throwable t) {
			Logger.errorWithThrowable("MyTrails", "UploadTask: onPostExecute", t);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... percent) {
		if (progressDialog != null) progressDialog.setProgress(percent[0]);
	}

	@Override
	protected void onPreExecute() {
		// Set quiet before execute(). When it is true, no dialog is created and progress updates
		// are dropped.
		if (!quiet) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setIndeterminate(false);
			// Percentages from onProgress are expected to be in 0..100 to match this maximum.
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(context.getString(R.string.uploading));
			// The dialog cannot be cancelled by the user, so it stays open until onPostExecute.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 *
	 * @return a new UploadHandler which can do upload and authentication for this service
	 */
	public abstract UploadHandler createHandler();

}
