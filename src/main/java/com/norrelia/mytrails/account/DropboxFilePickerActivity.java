/*
 * Browses a Dropbox folder tree inside the generic file picker, loading each folder's listing with
 * the Dropbox API on a background thread. A static cache maps each folder to its last listing.
 * Subfolders seen in a listing are stored with a null value, and isDirectory and fileExists answer
 * only from this cache, so their answers depend on which folders have already been loaded.
 * createDirectory makes a folder remotely and then opens it through changeCurrentDirectory. The
 * token is reread on every resume.
 */
package com.norrelia.mytrails.account;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.DropboxApi;
import com.norrelia.mytrails.util.DropboxApi.DirectoryListing;
import com.norrelia.mytrails.util.FilePickerActivity;
import com.norrelia.mytrails.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DropboxFilePickerActivity extends FilePickerActivity {

	String dropboxToken;

	/**
	 * Shared by all instances and locked on itself for every access. A null value marks a folder
	 * known to exist whose listing has not been loaded.
	 */
	static HashMap<File, DropboxApi.DirectoryListing> directoryCache = new HashMap<File, DropboxApi.DirectoryListing>();

	AsyncTask<Void, Void, DirectoryListing> loadTask;

	@SuppressLint("StaticFieldLeak")
	@Override
	protected void changeCurrentDirectory(final File newCurrentDirectory) {
		Logger.debug("MyTrails", "DropboxFilePickerActivity: changeCurrentDirectory: " + newCurrentDirectory);

		if (newCurrentDirectory == null)
			currentDir = new File("/");
		else
			currentDir = newCurrentDirectory;

		pathView.setText(currentDir.getAbsolutePath());

		// The parent of "/" is null, so Up is disabled only at the root, while "/a" still has "/"
		// as its parent.
		upButton.setEnabled(currentDir.getParentFile() != null);

		// cancel(false) does not interrupt a running request, but a cancelled AsyncTask skips
		// onPostExecute, so a stale listing never reaches the list.
		if (loadTask != null)
			loadTask.cancel(false);

		// A final copy, so the background job lists the folder asked for even if currentDir
		// changes before it runs.
		final File dir = currentDir;
		loadTask = new AsyncTask<Void, Void, DirectoryListing>() {
			@Override
			protected void onPreExecute() {
				adapter.clear();
				emptyView.setVisibility(View.VISIBLE);
				fileList.setVisibility(View.GONE);
			}

			@Override
			protected DirectoryListing doInBackground(final Void... params) {
				try {
					DirectoryListing files = DropboxApi.listFolder(dropboxToken, dir.toString());
					if (files != null) {
						synchronized (directoryCache) {
							directoryCache.put(dir, files);
							// Add subdirectories to the cache so they are known as directories
							for (int i = 0; i < files.files.length; i++) {
								if (files.isDir[i]) {
									File subDir = new File(files.files[i]);
									if (!directoryCache.containsKey(subDir))
										directoryCache.put(subDir, null);
								}
							}
						}
					}
					return files;
				} catch (Throwable e) {
					Logger.errorWithThrowable("MyTrails", "DropboxFilePickerActivity: changeCurrentDirectory", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final DirectoryListing result) {
				if (!isCancelled()) {
					try {
						synchronized (DropboxFilePickerActivity.this) {
							if (result != null) {
								emptyView.setVisibility(View.GONE);
								fileList.setVisibility(View.VISIBLE);
								// Sorting a clone leaves the cached array in its original order,
								// which fileExists binary-searches.
								String[] files = result.files.clone();
								if (sortOrder instanceof FolderFirstComparator)
									Arrays.sort(files, sortOrder);
								for (String filename : files) {
									if (!isCancelled())
										if (visibilityFilter == null || visibilityFilter.accept(new File(filename)))
											adapter.add(new File(filename));
								}
							} else {
								emptyView.setText(R.string.dropbox_not_logged_in1);
								// Tapping the message opens the account screen, and the token is
								// picked up again in onResume on return.
								emptyView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										emptyView.setText(R.string.loading);
										startActivity(new Intent(DropboxFilePickerActivity.this, DropboxAccount.class));
									}
								});
							}
							if (!isCancelled()) {
								fileList.setSelection(0);
								fileList.clearChoices();
								// The saved scroll and choice state is applied once, to the first
								// listing loaded after recreation.
								if (pendingListState != null) {
									// Restore state of last activity instance
									fileList.onRestoreInstanceState(pendingListState);
									pendingListState = null;
								}
							}
						}
					} catch (Throwable e) {
						Logger.errorWithThrowable("MyTrails", "DropboxFilePickerActivity: onPostExecute", e);
					}
					// Cleared so the next directory change has no finished task to cancel.
					loadTask = null;
				}
			}

		};
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean fileExists(File file) {
		// Only a loaded parent listing can confirm a file. For "/tracks/a.gpx" the code searches
		// the cached listing of "/tracks" for that full path, and returns false if "/tracks" has
		// not been opened.
		if (isDirectory(file))
			return true;
		File parent = file.getParentFile();
		DirectoryListing listing;
		synchronized (directoryCache) {
			listing = directoryCache.get(parent);
		}
		return listing != null && Arrays.binarySearch(listing.files, file.getAbsolutePath()) >= 0;
	}

	@Override
	public boolean isDirectory(File entry) {
		synchronized (directoryCache) {
			// Keys with a null value count too, so a subfolder is a directory as soon as its
			// parent has been listed.
			return entry.toString().equals("/") || directoryCache.containsKey(entry);
		}
	}

	@SuppressLint("StaticFieldLeak")
	@Override
	public void createDirectory(final File newDirectory) {
		// A dialog that cannot be dismissed blocks the picker until the remote call ends. A null
		// reply from the API is turned into an IOException, so both failure paths end in the same
		// toast.
		AsyncTask<Void, Void, Exception> createDirectoryTask = new AsyncTask<Void, Void, Exception>() {
			ProgressDialog progressDialog = null;

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(DropboxFilePickerActivity.this);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getString(R.string.creating_directory));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			@Override
			protected Exception doInBackground(Void... params) {
				try {
					if (DropboxApi.createDirectory(dropboxToken, newDirectory.getPath()) == null)
						throw new IOException("Directory not created");
					return null;
				} catch (Exception e) {
					Logger.errorWithThrowable("MyTrails", "DropboxFilePickerActivity: doInBackground", e);
					return e;
				}
			}

			@Override
			protected void onPostExecute(final Exception result) {
				try {
					// A failed dismissal is only logged, so the toast or the navigation still
					// runs.
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
					Logger.errorWithThrowable("MyTrails", "DropboxFilePickerActivity: ", e);
				}
				if (result != null) {
					Toast.makeText(DropboxFilePickerActivity.this, R.string.create_directory_failed, Toast.LENGTH_LONG).show();
				} else {
					changeCurrentDirectory(newDirectory);
				}
			}
		};
		createDirectoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected String getExternalStoragePath() {
		// The remote tree has a single root "/" and no local storage roots, and every entry counts
		// as readable and writable.
		return "/";
	}

	@Override
	protected Map<String, File> getStorageRoots() {
		return null;
	}

	@Override
	protected boolean isReadable(final File file) {
		return true;
	}

	@Override
	protected boolean isWritable(final File file) {
		return true;
	}

	@Override
	protected boolean createDirectories(final File entry) {
		// Returns true without doing anything, because remote folders are made through
		// createDirectory.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cache is only cleared when the activity is really closing, so it survives recreation
		// such as a rotation.
		if (isFinishing()) {
			synchronized (directoryCache) {
				directoryCache.clear();
			}
		}
	}

	@Override
	public void onResume() {
		Logger.debug("MyTrails", "DropboxFilePickerActivity: onResume");
		// Read before super.onResume, so the token is in place for whatever the base class does on
		// resume.
		dropboxToken = PreferenceManager.getDefaultSharedPreferences(this).getString("dropbox_token2", null);
		super.onResume();
	}

}
