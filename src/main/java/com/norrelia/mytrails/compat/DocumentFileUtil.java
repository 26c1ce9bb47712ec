package com.norrelia.mytrails.compat;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import androidx.documentfile.provider.DocumentFile;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Utility class for generic file access. Supports java.io.File or Android content providers
 *
 */
public class DocumentFileUtil {

	private static final String TAG = DocumentFileUtil.class.getSimpleName() + ": ";
	private static final String SCHEME_FILE = "file";
	private static final String SCHEME_CONTENT = "content";

	static public final String MIME_GPX = "application/gpx+xml";
	static public final String MIME_HTML = "text/html";
	static public final String MIME_JPEG = "image/jpeg";

	private DocumentFileUtil() {
	}

	static public String describeSource(DocumentFile documentFile) {
		// For a file Uri this returns the local label. Otherwise it returns the label of the
		// provider that owns the Uri authority.
		if (isFile(documentFile.getUri())) return MyTrailsApp.getInstance().getString(R.string.local_file);
		else {
			PackageManager packageManager = MyTrailsApp.getInstance().getPackageManager();
			ProviderInfo pi = packageManager.resolveContentProvider(documentFile.getUri().getAuthority(), PackageManager.GET_META_DATA);
			// The authority did not resolve to an installed provider.
			if (pi == null) return MyTrailsApp.getInstance().getString(R.string.unknown_file_provider);
			return pi.loadLabel(packageManager).toString();
		}
	}

	static private String describeDocument(DocumentFile documentFile) {
		DocumentFile parent = documentFile.getParentFile();
		// This recurses up to the root and joins names with "/", e.g. "root/sub/track.gpx".
		if (parent == null) return documentFile.getName();
		else return describeDocument(parent) + "/" + documentFile.getName();
	}

	static public String describePath(DocumentFile documentFile) {
		if (documentFile == null) return "null";
		Uri uri = documentFile.getUri();
		if (isFile(uri)) return uri.getPath();
		else return describeDocument(documentFile);
	}

	static public DocumentFile trackSaveDirectory() {
		DocumentFile trackSaveDirectory = DocumentFileUtil.directory(
				PreferenceManager.getDefaultSharedPreferences(MyTrailsApp.appContext).getString
						("track_save_location", MyTrailsApp.getGpxDirectory()));
		// A content location is never created here, because mkdirs returns true for it without
		// doing anything.
		if (!trackSaveDirectory.exists()) DocumentFileUtil.mkdirs(trackSaveDirectory);
		return trackSaveDirectory;
	}

	static public DocumentFile directory(String fileOrUriString) {
		if (fileOrUriString == null) return null;
		if (fileOrUriString.startsWith(SCHEME_CONTENT + "://"))
			return DocumentFile.fromTreeUri(MyTrailsApp.getInstance(), Uri.parse(fileOrUriString));
		else {
			if (fileOrUriString.startsWith("file:///")) //noinspection ConstantConditions
				fileOrUriString = Uri.parse(fileOrUriString).getPath();
			return DocumentFile.fromFile(new File(fileOrUriString));
		}
	}

	static public DocumentFile file(String fileOrUriString) {
		if (fileOrUriString == null) return null;
		if (fileOrUriString.startsWith(SCHEME_CONTENT + "://"))
			return DocumentFile.fromSingleUri(MyTrailsApp.getInstance(), Uri.parse(fileOrUriString));
		else {
			if (fileOrUriString.startsWith("file:///")) //noinspection ConstantConditions
				fileOrUriString = Uri.parse(fileOrUriString).getPath();
			return DocumentFile.fromFile(new File(fileOrUriString));
		}
	}

	static public boolean isDocument(DocumentFile handle) {
		return SCHEME_CONTENT.equals(handle.getUri().getScheme());
	}

	/**
	 * Delete the given file/directory
	 *
	 * @param target File or directory
	 */
	static public void delete(DocumentFile target) {
		try {
			target.delete();
		} catch (Exception e) {
			Logger.errorWithThrowable("MyTrails", TAG + "deleteGpx: " + AppUtil.describeFile(target), e);
		}
	}

	/**
	 * Creates a file whose name does not exist yet by appending " " and a small integer to the basename.
	 *
	 * @param name          Desired base filename, may or may not have extension
	 * @param extension     The resulting suffix should contain a ".",
	 * @param directory     The directory in which the file is created
	 * @param mimeType      MIME type of the new file
	 * @return New file
	 */
	static public DocumentFile createUniqueFile(String name, String extension, DocumentFile directory, String mimeType) {
		// Numbering starts at 1, so the bare name is never used. For example, "Track" with ".gpx"
		// gives "Track 2.gpx" when "Track 1.gpx" is already present.
		int number = 1;

		//noinspection StatementWithEmptyBody
		while (directory.findFile(name + " " + number + extension) != null) number++;
		return directory.createFile(mimeType, name + " " + number + extension);
	}

	static public boolean isEmpty(DocumentFile file) {
		return file == null || !file.exists() || file.length() == 0;
	}

	/**
	 * Create directories and subdirectories via {@see File#mkdirs}
	 *
	 * @return true if creation was successful.
	 */
	static public boolean mkdirs(DocumentFile file) {
		Uri uri = file.getUri();
		if (isFile(uri)) {
			return new File(uri.getPath()).mkdirs();
		} else {
			// Content locations always report success without creating anything.
			return true;
		}
	}

	/**
	 * Return an InputStream to the given file.
	 * For java.io.File be sure to close the stream
	 * manually to avoid resource leaks.
	 *
	 * @return InputStream for a file
	 * @throws FileNotFoundException
	 */
	static public InputStream inputStream(DocumentFile documentFile) throws FileNotFoundException {
		// Null input and resolver argument errors both surface as FileNotFoundException, so
		// callers handle a single type.
		if (documentFile == null) throw new FileNotFoundException("null file");
		Uri uri = documentFile.getUri();
		if (isFile(uri)) {
			//noinspection ConstantConditions
			return new FileInputStream(uri.getPath());
		} else {
			try {
				return MyTrailsApp.getInstance().getContentResolver().openInputStream(uri);
			} catch (IllegalArgumentException iae) {
				throw new FileNotFoundException(iae.toString());
			}
		}
	}

	/**
	 * Return an OutputStream to the given file.
	 * For java.io.File be sure to close the stream
	 * manually to avoid resource leaks.
	 * Creates parent directories if not present.
	 * AND overwrites old files of the same name.
	 *
	 * @return OutputStream to a file
	 * @throws FileNotFoundException
	 */
	static public OutputStream outputStream(DocumentFile documentFile) throws FileNotFoundException {
		if (documentFile == null) throw new FileNotFoundException("null file");
		Uri uri = documentFile.getUri();
		if (isFile(uri)) //noinspection ConstantConditions
		{
			File file = new File(uri.getPath());
			File parent = file.getParentFile();
			if (parent != null) //noinspection ResultOfMethodCallIgnored
				parent.mkdirs();

			return new FileOutputStream(file);
		} else {
			try {
				return MyTrailsApp.getInstance().getContentResolver().openOutputStream(uri);
			} catch (IllegalArgumentException nex) {
				throw new FileNotFoundException(nex.toString());
			} catch (SecurityException nex) {
				// A denied permission on the content Uri is also reported as
				// FileNotFoundException.
				throw new FileNotFoundException(nex.toString());
			}
		}
	}

	/**
	 * Creates a Uri to share a file
	 *
	 * @param fileToShare File to share. Content documents are shared by their own Uri,
	 *                    plain files through the FileProvider on API 24+
	 * @return Uri which can be used for sharing
	 */
	static public Uri share(DocumentFile fileToShare) {
		if (fileToShare == null) return null;
		Uri uri = fileToShare.getUri();
		if (uri == null) return null;
		// Documents and pre-N file Uris are returned as they are. From API 24, file Uris go
		// through FileProvider, whose authority must match the "<package>.provider" declared in
		// the manifest.
		if (isDocument(fileToShare) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return uri;
		String path = uri.getPath();
		if (path == null) return null;
		return FileProvider.getUriForFile(MyTrailsApp.getInstance(), MyTrailsApp.getInstance().getPackageName() + ".provider", new File(path));
	}

	static public boolean isFile(Uri uri) {
		String scheme = uri.getScheme();
		return SCHEME_FILE.equals(scheme);
	}

	/**
	 * Request body which streams the content of the given file with the given media type.
	 */
	public static RequestBody requestBody(final MediaType mediaType, final DocumentFile file) {
		if (file == null) {
			throw new NullPointerException("content == null");
		}
		return new RequestBody() {
			@Override
			public MediaType contentType() {
				return mediaType;
			}

			@Override
			public long contentLength() {
				return file.length();
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				Source source = null;
				try {
					// Each write opens a new stream and always closes it, even when the copy
					// throws.
					source = Okio.source(inputStream(file));
					sink.writeAll(source);
				} finally {
					AppUtil.closeQuietly(source);
				}
			}
		};
	}

	public static String removeExtension(String filePath) {
		if (filePath == null) return null;
		int pos = filePath.lastIndexOf('.');
		// A leading dot or a trailing dot leaves the name unchanged, e.g. ".gpx" and "a." stay as
		// they are. Only the last extension is removed, e.g. "a.b.gpx" gives "a.b".
		if (pos <= 0 || pos == filePath.length() - 1) {
			return filePath;
		}
		return filePath.substring(0, pos);
	}

	static public String filenameWithSuffix(String filename, String suffix) {
		int extPos = filename.lastIndexOf('.');
		String extension;
		if (extPos == -1) extension = "";
		else extension = filename.substring(extPos);
		// The suffix goes before the last extension, e.g. "track.gpx" with "_1" gives
		// "track_1.gpx". A name without a dot gets the suffix at the end.
		String basename = filename.substring(0, filename.length() - extension.length());
		return basename + suffix + extension;
	}

	public static String removePath(String oldFileName) {
		if (oldFileName == null) return null;
		int pos = oldFileName.lastIndexOf('/');
		if (pos <= 0 || pos == oldFileName.length() - 1) {
			return oldFileName;
		}
		return oldFileName.substring(pos + 1);
	}

	public static DocumentFile withSuffix(DocumentFile file, String suffix, boolean createSubdir) {
		if (file == null) return null;
		Uri uri = file.getUri();
		if (isFile(uri)) {
			String oldFilepath = uri.getPath();
			//noinspection ConstantConditions
			String oldFilename = uri.getLastPathSegment();
			// The new file is built beside the original and is not created here.
			String basedir = oldFilepath.substring(0, oldFilepath.length() - oldFilename.length());
			//noinspection ConstantConditions
			return DocumentFile.fromFile(new File(basedir + DocumentFileUtil.filenameWithSuffix(oldFilename, suffix)));
		} else {
			DocumentFile parent = file.getParentFile();
			// A document with no parent falls back to the track save directory.
			if (parent == null) parent = trackSaveDirectory();
			String filename = file.getName();
			if (filename == null) return null;
			// With createSubdir, parent.createFile is called as in createUniqueFile. Otherwise parent.findFile is
			// used, which is the lookup createUniqueFile tests for null.
			if (createSubdir)
				return parent.createFile(file.getType(), DocumentFileUtil.filenameWithSuffix(filename, suffix));
			else return parent.findFile(DocumentFileUtil.filenameWithSuffix(filename, suffix));
		}
	}

	public static DocumentFile withExtension(DocumentFile file, String extension) {
		if (file == null) return null;
		Uri uri = file.getUri();
		if (isFile(uri)) {
			String oldFilepath = uri.getPath();
			//noinspection ConstantConditions
			if (!oldFilepath.toLowerCase(Locale.US).endsWith("." + extension))
				return DocumentFile.fromFile(new File(oldFilepath + "." + extension));
		}
		return file;
	}

	public static String describeName(DocumentFile file) {
		return describeName(file, false);
	}

	public static String describeName(DocumentFile file, boolean withoutExtension) {
		if (file == null) return "null";
		Uri uri = file.getUri();
		String retool;
		if (isFile(uri)) retool = uri.getLastPathSegment();
		else retool = file.getName();
		// Null names are reported as the text "null", both with and without the extension.
		if (!withoutExtension) return retool != null ? retool : "null";
		retool = removeExtension(retool);
		return retool != null ? retool : "null";
	}

	@Keep
	public static String describeParent(DocumentFile file) {
		return describeParent(file, false);
	}

	public static String describeParent(DocumentFile file, boolean includeSource) {
		if (file == null) return "null";
		DocumentFile parent = file.getParentFile();
		// A file with no parent is shown as "/".
		if (parent == null)
			//noinspection ConstantConditions
			return (includeSource ? (describeSource(file) + " ") : "") + "/";
		else return (includeSource ? (describeSource(file) + " ") : "") + describePath(parent);
	}
}
