/*
 * Shows a directory browser in one of the FILE, FILES, DIRECTORY or SAVE modes taken from the
 * launching intent, and returns the chosen path or paths in the activity result. onCreate reads
 * the intent extras, builds the filters, the comparator, the list adapter and the click handlers,
 * and sets only the starting directory. onResume then calls changeCurrentDirectory, which lists,
 * sorts and shows the entries and flags directories it can't read or write. The fields currentDir,
 * adapter and the two filters are shared by every handler. The directory in use is saved in
 * preferences under "fpd.savedLoc." plus saveId, and in the instance state, so the next launch or
 * a recreated activity opens there again.
 */
package com.norrelia.mytrails.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.FilePickerBuilder.PickerMode;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class FilePickerActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Map from storage name to directory
     */
    public Map<String, File> storageRoots;

    /**
     * Set by setCurrentDirectory or changeCurrentDirectory; null until onCreate picks a start
     * directory.
     */
    protected File currentDir = null;

    protected String saveId = "default";

    protected ArrayAdapter<File> adapter;

    /**
     * Decides which entries are listed at all; null means every entry from File.list() is shown.
     */
    protected FileFilter visibilityFilter = null;

    /**
     * Decides which listed entries can be selected; an entry it rejects stays visible but is drawn
     * gray and disabled.
     */
    protected FileFilter fileFilter = null;

    /**
     * Raw type because it sorts bare entry names (Strings), either a FolderFirstComparator or a
     * Collator.
     */
    protected Comparator sortOrder = null;

    /**
     * List scroll/choice state from a saved bundle, applied once after the first listing and then
     * cleared.
     */
    protected Parcelable pendingListState = null;

    protected TextView pathView;

    protected ListView fileList;

    /**
     * Overridable hooks that route a single File check through one method, used by the listing,
     * the filters and the comparator.
     */
    protected boolean isReadable(File file) {
        return file.canRead();
    }

    protected boolean isWritable(File file) {
        return file.canWrite();
    }

    /**
     * Synchronized with the select-all handler, since both walk the same adapter.
     */
    protected synchronized void changeCurrentDirectory(File dir) {
        Logger.debug("MyTrails", "FilePickerActivity: changeCurrentDirectory: " + dir);
        // A null parent (going up from the root) or a vanished directory falls back to the
        // filesystem root.
        if (dir == null || !dir.exists()) {
            dir = new File("/");
        }
        currentDir = dir;

        String[] items;
        // Without a visibility filter list() may return null for an unreadable directory, which
        // leaves the list empty below.
        if (visibilityFilter == null)
            items = currentDir.list();
        else {
            File[] files = currentDir.listFiles(visibilityFilter);
            if (files == null)
                files = new File[0];

            items = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                items[i] = files[i].getName();
            }
        }

        adapter.clear();
        if (items != null) {
            // The comparator gets bare names, so it needs the directory before sorting to resolve
            // each name to a File and test whether it is a folder.
            if (sortOrder instanceof FolderFirstComparator)
                ((FolderFirstComparator) sortOrder).setBaseDirectory(currentDir);
            Arrays.sort(items, sortOrder);

            for (String name : items) {
                adapter.add(new File(currentDir, name));
            }
        }

        // Choices are cleared because positions in the new listing don't match the old ones.
        fileList.setSelection(0);
        fileList.clearChoices();

        pathView.setText(currentDir.getAbsolutePath());
        // Disabled at the root, where getParentFile() returns null.
        upButton.setEnabled(currentDir.getParentFile() != null);

        if (pendingListState != null) {
            fileList.onRestoreInstanceState(pendingListState);
            pendingListState = null;
        }

        // Hidden first so a message from the previous directory doesn't linger; the read check
        // below runs last, so its text wins over the write message.
        errorView.setVisibility(View.GONE);
        // Only modes that write into the current directory care whether it is writable, and only
        // they ask for the storage permission.
        if (mode == PickerMode.DIRECTORY || mode == PickerMode.SAVE) {
            if (!isWritable(currentDir)) {
                Logger.warning("MyTrails", "FilePickerActivity: can't write " + currentDir);
                errorView.setText(R.string.directory_cant_write);
                errorView.setVisibility(View.VISIBLE);
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0 /* request code */);
                }
            }
        }
        if (!isReadable(currentDir)) {
            Logger.warning("MyTrails", "FilePickerActivity: can't read " + currentDir);
            errorView.setText(R.string.directory_cant_read);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    protected boolean fileExists(File fileName) {
        return fileName.exists();
    }

    protected Map<String, File> getStorageRoots() {
        return StorageLocations.getStorageLocations(this);
    }

    protected String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    protected boolean isDirectory(File file) {
        return file.isDirectory();
    }

    protected boolean createDirectories(File dirName) {
        return dirName.mkdirs();
    }

    public View upButton;

    protected TextView errorView;

    protected EditText nameField;

    protected TextView emptyView;

    protected FilePickerBuilder.PickerMode mode;

    /**
     * mkdir creates only the last level, so the parent must already exist; success moves into the
     * new directory, failure shows a toast.
     */
    public void createDirectory(File newDir) {
        try {
            if (newDir.mkdir()) {
                changeCurrentDirectory(newDir);
            } else {
                throw new IOException("Directory probably not created");
            }
        } catch (Exception x) {
            Logger.errorWithThrowable("MyTrails", "FilePickerActivity: onClick", x);
            Toast.makeText(this, R.string.create_directory_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only sets currentDir without listing it; onResume does the listing. A missing path is first
     * created with mkdirs, and false is returned when the path still isn't a directory.
     */
    protected boolean setCurrentDirectory(File initialDir) {
        Logger.debug("MyTrails", "FilePickerActivity: setCurrentDirectory: " + initialDir);

        if (!fileExists(initialDir)) {
            Logger.debug("MyTrails", "FilePickerActivity: setCurrentDirectory doesn't exist, trying to create");
            createDirectories(initialDir);
        }

        if (!isDirectory(initialDir)) {
            Logger.error("MyTrails", "FilePickerActivity: setCurrentDirectory with a non-directory value");
            return false;
        } else {
            currentDir = initialDir;
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        final Intent i = getIntent();
        Logger.debug("MyTrails", "FilePickerActivity: onCreate " + AppUtil.describeBundle(bundle) + " - " + AppUtil.describeIntent(i));

        // Without a mode the activity logs and returns before setting a layout, leaving all views
        // null.
        if (!i.hasExtra("extra_mode")) {
            Logger.logException(new RuntimeException("Missing EXTRA_MODE"));
            return;
        }
        mode = PickerMode.valueOf(i.getStringExtra("extra_mode"));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Window window = getWindow();
        // Only SAVE mode has a name field to type in, so other modes mark the window as not
        // needing the input method.
        if (mode != PickerMode.SAVE && window != null)
            window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        setContentView(R.layout.file_picker);

        if (i.hasExtra("extra_save_id"))
            saveId = i.getStringExtra("extra_save_id");

        if (i.hasExtra("extra_prompt"))
            setTitle(i.getStringExtra("extra_prompt"));

        errorView = (TextView) findViewById(R.id.error);
        emptyView = (TextView) findViewById(android.R.id.empty);
        pathView = (TextView) findViewById(R.id.path);
        nameField = (EditText) findViewById(R.id.name);

        if (mode == PickerMode.SAVE) {
            findViewById(R.id.save).setVisibility(View.VISIBLE);
            if (i.hasExtra("extra_default_filename"))
                nameField.setText(i.getStringExtra("extra_default_filename"));
        }

        upButton = findViewById(R.id.up);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCurrentDirectory(currentDir.getParentFile());
            }
        });

        View newDirButton = findViewById(R.id.new_dir);
        newDirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = new EditText(FilePickerActivity.this);
                editText.setSingleLine(true);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                AppUtil.setDialogPaddingAll(editText);
                final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                        new androidx.appcompat.app.AlertDialog.Builder(FilePickerActivity.this)
                                .setTitle(R.string.create_directory_title)
                                .setView(editText)
                                .setPositiveButton(R.string.create_directory_create, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // A name that is blank after trimming closes the dialog
                                        // without creating anything.
                                        String newDirName = editText.getText().toString().trim();
                                        if (newDirName.length() == 0) {
                                            return;
                                        }

                                        final File newDir = new File(currentDir, newDirName);
                                        createDirectory(newDir);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null);
                final androidx.appcompat.app.AlertDialog dialog = alertDialogBuilder.show();

                // Listener is attached after show() because it needs the dialog to press its
                // positive button, so the Done key takes the same create path.
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        Logger.debug("MyTrails", "FilePickerActivity: onEditorAction " + event);
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
                            return true;
                        }
                        return false;
                    }
                });

            }
        });

        if (i.hasExtra("extra_extensions")
                || i.hasExtra("extra_files")) {
            // Built only when extensions or exact file names are passed; a file is accepted if its
            // extension or its full name is in either set.
            fileFilter = new FileFilter() {
                HashSet<String> extensions = i.hasExtra("extra_extensions") ?
                        new HashSet<String>(Arrays.asList(i
                                .getStringArrayExtra("extra_extensions"))) : null;

                HashSet<String> files = i.hasExtra("extra_files") ?
                        new HashSet<String>(Arrays.asList(i
                                .getStringArrayExtra("extra_files"))) : null;

                @Override
                public boolean accept(File file) {
                    // Outside DIRECTORY mode folders always pass, so the user can navigate through
                    // them.
                    if ((mode != PickerMode.DIRECTORY) && (isDirectory(file)))
                        return true;

                    if ((extensions == null) && (files == null))
                        return true;

                    if (extensions != null) {
                        String ext = "";
                        int pos = file.getName().lastIndexOf('.');
                        // pos > 0 skips names that start with a dot: "track.gpx" gives "GPX",
                        // ".gpx" gives no extension. The set lookup is case-sensitive, so
                        // extensions must be passed upper-case to match.
                        if (pos > 0)
                            ext = file.getName().substring(pos + 1).toUpperCase(Locale.US);
                        if (extensions.contains(ext))
                            return true;
                    }

                    if ((files != null) && files.contains(file.getName()))
                        return true;

                    return false;
                }
            };

            // Lists every directory plus the files the file filter accepts, so the two filters
            // differ only in which folders they let through.
            visibilityFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (isDirectory(file))
                        return true;

                    return fileFilter.accept(file);
                }
            };
        }

        // The hidden filter wraps whatever visibility filter exists, or none, so both apply
        // together.
        if (!prefs.getBoolean("show_hidden_files", true))
            visibilityFilter = new HiddenFileFilter(visibilityFilter);

        if (prefs.getBoolean("show_folders_first", true))
            sortOrder = new FolderFirstComparator();
        else
            sortOrder = Collator.getInstance();

        fileList = (ListView) findViewById(android.R.id.list);

        int layoutResId = android.R.layout.simple_list_item_1;
        int choiceMode = ListView.CHOICE_MODE_NONE;
        // Only FILE and FILES get check boxes; DIRECTORY and SAVE keep a plain list with no choice
        // mode.
        switch (mode) {
            case FILE:
                layoutResId = android.R.layout.simple_list_item_single_choice;
                choiceMode = ListView.CHOICE_MODE_SINGLE;
                break;
            case FILES:
                layoutResId = android.R.layout.simple_list_item_multiple_choice;
                choiceMode = ListView.CHOICE_MODE_MULTIPLE;
                break;
        }
        adapter = new ArrayAdapter<File>(this, layoutResId) {

            // Theme check-mark drawable for FILE (single) or otherwise multiple choice; only read
            // when the mode is FILE or FILES.
            TypedArray indicators = obtainStyledAttributes(new int[]{
                    (mode == PickerMode.FILE ?
                            android.R.attr.listChoiceIndicatorSingle : android.R.attr.listChoiceIndicatorMultiple)});

            ColorStateList textColors = null;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                if (convertView == null)
                    view = super.getView(position, null, parent);
                else
                    view = convertView;

                // The default text colors are captured from the first view so recycled views can
                // get them back after being grayed.
                if (textColors == null)
                    textColors = ((TextView) view).getTextColors();

                File file = getItem(position);

                TextView textView = (TextView) view;
                textView.setText(file.getName());

                if (mode == PickerMode.FILE || mode == PickerMode.FILES) {
                    CheckedTextView checkedTextView = (CheckedTextView) view;
                    Drawable checkDrawable = null;
                    // Directories get no check mark, since they are navigated into rather than
                    // selected.
                    if (!isDirectory(file))
                        checkDrawable = indicators.getDrawable(0);
                    checkedTextView.setCheckMarkDrawable(checkDrawable);
                }

                // Both branches set a color because a recycled view may carry the gray of a
                // disabled item.
                if (isEnabled(position))
                    textView.setTextColor(textColors);
                else
                    textView.setTextColor(Color.GRAY);

                textView.setCompoundDrawablesWithIntrinsicBounds(
                        isDirectory(file) ? R.drawable.folder_small : R.drawable.file, 0, 0, 0);

                return view;
            }

            // Tells the ListView to ask isEnabled for each row, so rejected files can't be
            // clicked.
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                try {
                    File file = getItem(position);
                    // Items rejected by the file filter are disabled, directories stay enabled
                    return (fileFilter == null) || (fileFilter.accept(file)) || (isDirectory(file));
                } catch (Exception e) {
                    return false;
                }
            }
        };
        fileList.setAdapter(adapter);

        fileList.setChoiceMode(choiceMode);
        fileList.setClickable(true);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Logger.debug("MyTrails", "FilePickerActivity: onItemClick: " + position);
                // Directories are entered on click; in FILE mode a file gets checked, while FILES
                // mode relies on the ListView toggling its own multiple-choice state.
                File file = adapter.getItem(position);
                if (isDirectory(file))
                    changeCurrentDirectory(file);
                else {
                    if (mode == PickerMode.FILE)
                        fileList.setItemChecked(position, true);
                }
            }
        });
        Button selectButton = (Button) findViewById(R.id.select);

        if (i.hasExtra("extra_buttonLabel"))
            selectButton.setText(i.getStringExtra("extra_buttonLabel"));

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = prefs.edit();
                // The current directory is saved for this saveId in every mode, including the
                // cancelled result, and committed by apply() below.
                editor.putString("fpd.savedLoc." + saveId, currentDir.getPath());

                if (mode == PickerMode.FILES) {
                    ArrayList<String> selectedFiles = new ArrayList<String>();
                    for (int i = 0; i < fileList.getCount(); i++)
                        if (fileList.isItemChecked(i))
                            selectedFiles.add(((File) fileList.getItemAtPosition(i)).getAbsolutePath());
                    setResult(RESULT_OK,
                            new Intent().putStringArrayListExtra("extra_result_array_list",
                                    selectedFiles));
                } else if (mode == PickerMode.FILE && fileList.getCheckedItemPosition() != -1) {
                    setResult(RESULT_OK,
                            new Intent().putExtra("extra_result_string",
                                    adapter.getItem(fileList.getCheckedItemPosition()).getAbsolutePath()));
                } else if (mode == PickerMode.DIRECTORY) {
                    String absolutePath = currentDir.getAbsolutePath();
                    Intent intent = new Intent()
                            .putExtra("extra_result_string", absolutePath);
                    // In DIRECTORY mode the chosen path is also written straight to the caller's
                    // preference key, and the key is echoed back in the result.
                    if (i.hasExtra("extra_preference_key")) {
                        editor.putString(i.getStringExtra("extra_preference_key"), absolutePath);
                        intent.putExtra("extra_preference_key", i.getStringExtra("extra_preference_key"));
                    }
                    setResult(RESULT_OK, intent);
                } else if (mode == PickerMode.SAVE) {
                    // Each of the characters | \ ? * < " : > + [ ] / ' becomes an underscore, so
                    // "a/b:c" is saved as "a_b_c" inside the current directory.
                    String filename = nameField.getText().toString().replaceAll("[|\\\\?*<\":>+\\[\\]/']", "_");
                    setResult(RESULT_OK, new Intent().putExtra("extra_result_string",
                            new File(currentDir, filename).getAbsolutePath()));
                } else {
                    setResult(RESULT_CANCELED);
                }

                editor.apply();
                finish();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Start directory priority: saved instance state, then the caller's preference key, then
        // the default directory (falling back to the saved location if it can't be used), then the
        // saved location or external storage.
        if (bundle != null && bundle.getString("curDir") != null)
            setCurrentDirectory(new File(bundle.getString("curDir")));
        else if (i.hasExtra("extra_preference_key")
                && prefs.contains(i.getStringExtra("extra_preference_key")))
            setCurrentDirectory(new File(prefs.getString(i.getStringExtra("extra_preference_key"), "")));
        else if (i.hasExtra("extra_default_directory")) {
            if (!setCurrentDirectory(new File(i.getStringExtra("extra_default_directory"))))
                setCurrentDirectory(new File(prefs.getString("fpd.savedLoc." + saveId, getExternalStoragePath())));
        } else if (saveId != null)
            setCurrentDirectory(new File(prefs.getString("fpd.savedLoc." + saveId, getExternalStoragePath())));

        // Kept until the first listing in onResume, because restoring list state before the
        // adapter is filled would have nothing to apply to.
        if (bundle != null)
            pendingListState = bundle.getParcelable("list");

        storageRoots = getStorageRoots();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (mode == PickerMode.FILES) {
            MenuItem menuItem = menu.add(0, R.id.select_all, 0, android.R.string.selectAll);
            menuItem.setIcon(R.drawable.ic_action_select_all);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (storageRoots != null) {
            MenuItem menuItem = menu.add(0, R.id.device_storage, 0, R.string.device_storage);
            menuItem.setIcon(R.drawable.ic_action_device_storage);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // The SD-card item appears only when a storage root is registered under
            // "externalSdCard".
            if (storageRoots.containsKey("externalSdCard")) {
                menuItem = menu.add(0, R.id.sdcard_storage, 0, R.string.sdcard_storage);
                menuItem.setIcon(R.drawable.ic_action_sdcard_storage);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        File f;
        switch (item.getItemId()) {
            case R.id.select_all:
                // Two passes: the first finds whether every selectable file is already checked,
                // the second checks all files or, if all were checked, unchecks them. With three
                // files and two checked, check is false, so all three become checked.
                synchronized (this) {
                    // First pass: find whether any visible file is unchecked
                    // (then check all) or all visible files are checked (then uncheck)
                    boolean check = true;
                    for (int i = 0; i < adapter.getCount(); i++) {
                        f = adapter.getItem(i);
                        if (!isDirectory(f) && (fileFilter == null || fileFilter.accept(f))) {
                            if (!fileList.isItemChecked(i)) {
                                check = false;
                                break;
                            }
                        }
                    }
                    for (int i = 0; i < adapter.getCount(); i++) {
                        f = adapter.getItem(i);
                        // The second pass sets every non-directory, including files the filter
                        // rejects.
                        if (!isDirectory(f))
                            fileList.setItemChecked(i, !check);
                    }
                }
                return true;
            case R.id.device_storage:
                f = storageRoots.get("sdCard");
                // Device storage is entered only when writable; otherwise the tap does nothing.
                if (f != null && f.canWrite()) {
                    changeCurrentDirectory(f);
                }
                return true;
            case R.id.sdcard_storage:
                f = storageRoots.get("externalSdCard");
                if (f.canWrite()) {
                    changeCurrentDirectory(f);
                } else {
                    f = new File(f, "Android/data/com.norrelia.mytrails");
                    f.mkdirs();
                    changeCurrentDirectory(f);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        Logger.debug("MyTrails", "FilePickerActivity: onResume");
        super.onResume();
        // Refreshes the listing on every resume, so changes made while away show up and the first
        // listing after onCreate happens here.
        changeCurrentDirectory(currentDir);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys "curDir" and "list" are read back in onCreate.
        outState.putString("curDir", currentDir.getPath());
        outState.putParcelable("list", fileList.onSaveInstanceState());
    }

    /**
     * Orders entry names so directories come before files, and sorts names within each group with
     * the locale Collator. Comparing "tracks" (a directory) with "a.gpx" (a file) gives 0 - 1 =
     * -1, so the folder sorts first.
     */
    public class FolderFirstComparator implements Comparator {
        File baseDirectory = null;

        Collator collator = Collator.getInstance();

        protected FolderFirstComparator() {
        }

        public void setBaseDirectory(File baseDirectory) {
            this.baseDirectory = baseDirectory;
        }

        public int compare(Object lhs, Object rhs) {
            File left = baseDirectory == null ? new File((String) lhs) : new File(baseDirectory, (String) lhs);
            File right = baseDirectory == null ? new File((String) rhs) : new File(baseDirectory, (String) rhs);

            int leftRank = isDirectory(left) ? 0 : 1;
            int rightRank = isDirectory(right) ? 0 : 1;

            if (leftRank == rightRank)
                return collator.compare(lhs, rhs);
            else
                return leftRank - rightRank;
        }
    }

    /**
     * Rejects names starting with a dot, then defers to the wrapped filter if there is one.
     */
    protected class HiddenFileFilter implements FileFilter {
        private FileFilter delegate;

        HiddenFileFilter(FileFilter delegate) {
            this.delegate = delegate;
        }

        public boolean accept(File f) {
            String name = f.getName();
            return name.charAt(0) != '.' && (delegate == null || delegate.accept(f));
        }
    }
}
