/*
 * Builds an Intent that opens a file picker, either this app's own picker activity (local files or
 * Dropbox) or a Storage Access Framework (SAF) request wrapped in StorageFrameworkPickerActivity.
 * Callers chain the setters, which only store values, and then call build(), which reads every
 * field and turns it into intent extras. With INTERNAL_OR_SAF, build() picks SAF on API 21+ unless
 * a preference asks for the internal picker or the static disable flag is set. When no activity
 * can handle the SAF request, build() sets that flag for every builder in the process and builds
 * again with the internal picker. build() overwrites pickerSource, so later builds on the same
 * builder reuse the source it chose.
 */
package com.norrelia.mytrails.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norrelia.mytrails.account.DropboxFilePickerActivity;

public class FilePickerBuilder {
  /**
   * The internal picker receives the chosen constant's name() as "extra_mode", so renaming a
   * constant changes the value that activity is sent.
   */
  public enum PickerMode {
    FILE,         // Pick existing File
    FILES,        // Pick multiple existing Files
    DIRECTORY,    // Pick existing Directory
    SAVE          // Pick File for saving
  }

  /**
   * INTERNAL_OR_SAF is the only source that build() may turn into another one.
   */
  public enum PickerSource {
    INTERNAL_OR_SAF,  // Use internal picker or storage framework depending on settings
    INTERNAL_DROPBOX, // Use internal picker for Dropbox only
    INTERNAL_LOCAL,   // Use internal picker for local files only
    STORAGE_FRAMEWORK // Use Storage Access Framework
  }

  /** Set once no activity could handle a Storage Access Framework intent; the internal picker is used from then on. */
  private static boolean storageFrameworkDisabled = false;

  /**
   * Prefix put in front of this class's log messages.
   */
  static final private String logTag = FilePickerBuilder.class.getSimpleName() + ": ";

  /**
   * build() may replace this value, with STORAGE_FRAMEWORK when SAF is chosen and with
   * INTERNAL_OR_SAF again after a failed SAF lookup.
   */
  private PickerSource pickerSource = PickerSource.INTERNAL_OR_SAF;

  private PickerMode mode = PickerMode.FILE;
  /**
   * Both picker kinds receive this value unless setSaveId(null) is called.
   */
  private String saveId = "default";
  private CharSequence prompt = null;
  private CharSequence buttonLabel = null;

  private String[] mimeTypes = null;
  /**
   * Extensions, files, default directory and default filename go only to the internal picker. The
   * SAF intent ignores them.
   */
  private String[] extensions = null;
  private String[] files = null;
  private String defaultDirectory = null;
  private String defaultFilename = null;
  private String preferenceKey = null;

  /** Add extras shared by the internal picker and the Storage Access Framework intent */
  private void putCommonExtras(final Intent intent)
  {
    if (saveId != null)
      intent.putExtra("extra_save_id", saveId);

    if (preferenceKey != null)
      intent.putExtra("extra_preference_key", preferenceKey);
  }

  /**
   * Chooses the SAF action from mode: OPEN_DOCUMENT for FILE and FILES, OPEN_DOCUMENT_TREE for
   * DIRECTORY and CREATE_DOCUMENT for SAVE.
   */
  @TargetApi(21)
  private Intent createStorageFrameworkIntent(final Context context)
  {
    final Intent saf;

    switch (mode)
    {
      case FILE:
      case FILES:
        saf = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        saf.addCategory(Intent.CATEGORY_OPENABLE);

        if (mode == PickerMode.FILES)
          saf.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        applyMimeTypes(saf);
        break;

      case DIRECTORY:
        // A tree request takes no MIME type, so applyMimeTypes is not called here.
        saf = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        break;

      case SAVE:
        saf = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        applyMimeTypes(saf);
        break;

      default:
        // Every current PickerMode has a case above, so this is reached only if a new constant is
        // added without a case.
        throw new RuntimeException("Can't get here");
    }

    putCommonExtras(saf);

    // Wrapped so that StorageFrameworkPickerActivity launches the SAF intent
    return new Intent(context, StorageFrameworkPickerActivity.class)
        .putExtra(Intent.EXTRA_INTENT, saf);
  }

  /**
   * The flag is static, so once set it sends every builder to the internal picker for the rest of
   * the process.
   */
  public static void disableStorageFramework()
  {
    storageFrameworkDisabled = true;
  }

  /**
   * Two or more types go in EXTRA_MIME_TYPES; exactly one becomes the intent type, e.g.
   * {"text/xml"} gives setType("text/xml"). A non-null array must hold at least one entry, because
   * the single-type branch reads mimeTypes[0].
   */
  @TargetApi(21)
  private void applyMimeTypes(final Intent saf)
  {
    if (mimeTypes != null)
    {
      if (mimeTypes.length > 1)
        saf.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
      else
        saf.setType(mimeTypes[0]);
    }
    else
    {
      saf.setType("*/*");
    }
  }

  /** @return a new FilePickerActivity or Storage Access Framework (SAF) intent, depending on settings and availability. */
  public Intent build(final Context context)
  {
    // SAF is chosen only if all four tests pass: the source is INTERNAL_OR_SAF, the device is on
    // API 21 or later, SAF has not been disabled and the internal-picker preference is false.
    if (pickerSource == PickerSource.INTERNAL_OR_SAF && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !storageFrameworkDisabled && !Preference2.USE_INTERNAL_PICKER.getBoolean2())
      pickerSource = PickerSource.STORAGE_FRAMEWORK;

    switch (pickerSource)
    {
      // Reaching this case means the test above kept INTERNAL_OR_SAF, so it falls through to the
      // internal picker.
      case INTERNAL_OR_SAF:
        // Use internal picker if requested
      case INTERNAL_LOCAL:
      case INTERNAL_DROPBOX:
        // Use internal picker for dropbox/cloud
        final Intent intent = new Intent(context, pickerSource == PickerSource.INTERNAL_DROPBOX
            ? DropboxFilePickerActivity.class : FilePickerActivity.class)
            .putExtra("extra_mode", mode.name());

        if (prompt != null)
          intent.putExtra("extra_prompt", prompt);

        if (buttonLabel != null)
          intent.putExtra("extra_buttonLabel", buttonLabel);

        if (mimeTypes != null)
          intent.putExtra("extra_mime_types", mimeTypes);

        if (extensions != null)
          intent.putExtra("extra_extensions", extensions);

        if (files != null)
          intent.putExtra("extra_files", files);

        if (defaultDirectory != null)
          intent.putExtra("extra_default_directory", defaultDirectory);

        if (defaultFilename != null)
          intent.putExtra("extra_default_filename", defaultFilename);

        putCommonExtras(intent);

        return intent;

      case STORAGE_FRAMEWORK:
        final Intent storageFrameworkIntent = createStorageFrameworkIntent(context);
        // Resolves the inner SAF intent, not the wrapper, because the wrapper names a class of
        // this app.
        final Intent storageFramework = (Intent)storageFrameworkIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (storageFramework != null && storageFramework.resolveActivity(context.getPackageManager()) != null)
          return storageFrameworkIntent;

        // We can't find an activity to handle this intent - revert to internal picker
        Logger.error("MyTrails", logTag + "Can't find activity to handle " + AppUtil.describeIntent(storageFrameworkIntent));
        // Setting the flag before the recursive call makes the SAF test at the top fail, so the
        // second build() returns an internal picker intent and recurses no further.
        disableStorageFramework();
        pickerSource = PickerSource.INTERNAL_OR_SAF;
        return build(context);

      default:
        // Every current PickerSource has a case above.
        throw new IllegalArgumentException("Only internal, storage_access and dropbox_internal support");
    }
  }

  public FilePickerBuilder setButtonLabel(final CharSequence buttonLabel)
  {
    this.buttonLabel = buttonLabel;
    return this;
  }

  public FilePickerBuilder setDefaultDirectory(final String defaultDirectory)
  {
    this.defaultDirectory = defaultDirectory;
    return this;
  }

  public FilePickerBuilder setDefaultFilename(final String defaultFilename)
  {
    this.defaultFilename = defaultFilename;
    return this;
  }

  /**
   * Calling this with no arguments stores an empty array, not null, so the extra is still sent.
   */
  public FilePickerBuilder setExtensions(final String... extensions)
  {
    this.extensions = extensions;
    return this;
  }

  public FilePickerBuilder setFiles(final String... files)
  {
    this.files = files;
    return this;
  }

  /**
   * Calling this with no arguments stores an empty array, which applyMimeTypes cannot index.
   */
  public FilePickerBuilder setMimeTypes(final String... mimeTypes)
  {
    this.mimeTypes = mimeTypes;
    return this;
  }

  public FilePickerBuilder setMode(final PickerMode mode)
  {
    this.mode = mode;
    return this;
  }

  public FilePickerBuilder setPreferenceKey(final String preferenceKey)
  {
    this.preferenceKey = preferenceKey;
    return this;
  }

  public FilePickerBuilder setPrompt(final CharSequence prompt)
  {
    this.prompt = prompt;
    return this;
  }

  public FilePickerBuilder setSaveId(final String saveId)
  {
    this.saveId = saveId;
    return this;
  }

  /**
   * Pass INTERNAL_OR_SAF to let build() choose between SAF and the internal picker.
   */
  public FilePickerBuilder setPickerSource(final PickerSource pickerSource)
  {
    this.pickerSource = pickerSource;
    return this;
  }
}
