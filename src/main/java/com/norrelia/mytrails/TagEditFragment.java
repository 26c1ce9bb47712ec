/*
 * Shows every known tag from TrackManager.getAllTags as a multi-choice list, starting with the
 * tags named in the "tags" argument checked, and lets the user add new tags. On OK, the checked
 * tags are sent to the target fragment as one comma-joined string through onActivityResult. The
 * "tags" argument also serves as the working selection: adding a tag rewrites it from the current
 * checks plus the new tag, and checkTags reapplies it to the list.
 */
package com.norrelia.mytrails;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.norrelia.mytrails.compat.DismissableAlertBuilder;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.util.Logger;

import java.util.HashSet;
import java.util.List;

public class TagEditFragment extends DialogFragment {
    public static TagEditFragment newInstance(String tags) {

        Bundle arguments = new Bundle();
        arguments.putString("tags", tags);
        TagEditFragment fragment = new TagEditFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Joins the checked entries in list order and drops the trailing comma; for tags [a, b, c]
     * with positions 0 and 2 checked the result is "a,c", and with nothing checked it is "".
     */
    public String getCheckedTags(ListView tagList, List<String> tags) {
        StringBuilder checkedTags = new StringBuilder();
        SparseBooleanArray checkedItemArray = tagList.getCheckedItemPositions();
        for (int i = 0; i < tags.size(); i++) {
            if (checkedItemArray.get(i))
                checkedTags.append(tags.get(i)).append(",");
        }
        if (checkedTags.length() != 0)
            checkedTags.setLength(checkedTags.length() - 1);

        return checkedTags.toString();
    }

    /**
     * Sets every position explicitly, checked or unchecked, by lowercasing each list entry and
     * looking it up in the set TrackManager.parseTags builds from the "tags" argument.
     */
    public void checkTags(ListView tagList, List<String> tags) {
        HashSet<String> tagSet = TrackManager.parseTags(getArguments().getString("tags"));
        for (int i = 0; i < tags.size(); i++)
            tagList.setItemChecked(i, tagSet.contains(tags.get(i).toLowerCase()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "TagEditFragment: onCreateDialog");
        View view = getActivity().getLayoutInflater().inflate(R.layout.edit_tag, null);

        final TrackManager manager = TrackManager.getInstance();
        final ListView tagList = (ListView) view.findViewById(R.id.tag_list);
        // This same list backs the adapter and is grown by the add button, so positions in the
        // list and in the ListView stay aligned.
        final List<String> tags = manager.getAllTags(getArguments().getString("tags"));

        AlertDialog.Builder builder = DismissableAlertBuilder.create(getActivity())
                .setView(view)
                .setTitle(R.string.edit_tags)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        // The result is handed over by calling the target's onActivityResult
                        // directly, with the request code chosen by the caller.
                        Fragment f = getTargetFragment();
                        if (f != null)
                            f.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                    new Intent().putExtra("tags", getCheckedTags(tagList, tags)));
                    }})
                .setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();

        tagList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, tags);
        tagList.setAdapter(adapter);

        final Button addButton = (Button) view.findViewById(R.id.add);
        final EditText newTagEdit = (EditText) view.findViewById(R.id.new_tag);

        newTagEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                Logger.debug("MyTrails", "TagEditFragment: onEditorAction "+event);
                // Handles both the Done action and a hardware Enter key; for key events only
                // ACTION_DOWN clicks Add, so one press adds once, while true is returned for both
                // down and up to consume them.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                        addButton.performClick();
                    return true;
                }
                return false;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newTag = newTagEdit.getText().toString().trim();

                // Blank or whitespace-only input is ignored.
                if (TextUtils.isEmpty(newTag))
                    return;

                // The duplicate check ignores case, so "Hike" is not added again when "hike" is
                // listed, though it is still recorded as selected below.
                boolean found = false;
                for (String tag : tags)
                    if (newTag.equalsIgnoreCase(tag)) {
                        found = true;
                        break;
                    }

                if (!found) {
                    tags.add(newTag);
                    adapter.notifyDataSetChanged();
                }
                // Rebuilds the selection from current checks plus the new tag, for example "a"
                // checked and "b" added gives "a,b"; with nothing checked it gives ",b". Then
                // checkTags applies the selection so the new tag appears checked.
                getArguments().putString("tags", getCheckedTags(tagList, tags) + "," + newTag);
                checkTags(tagList, tags);
                newTagEdit.setText("");
            }
        });

        // Only on first creation; on restore the ListView keeps its own checked state.
        if (savedInstanceState == null)
            checkTags(tagList, tags);

        return dialog;
    }
}
