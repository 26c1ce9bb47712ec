/*
 * Shows every known tag as a multiple-choice list, checks the ones named in the comma-separated
 * "tags" argument, and lets the user add a new tag from a text field. The arguments bundle holds
 * the checked state: adding a tag rewrites it, and checkTags applies it back to the list. On OK,
 * the checked tags are joined with commas and sent to the target fragment through
 * onActivityResult, using the caller's request code.
 */
package com.norrelia.mytrails;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrelia.mytrails.compat.DismissableAlertBuilder;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.util.Log;

import java.util.HashSet;
import java.util.List;

public class TagEditDialog extends DialogFragment {

    /**
     * The string is stored under "tags". onCreateDialog, checkTags and the add button all read or
     * rewrite that same key.
     */
    public static TagEditDialog newInstance(String tags) {
        Bundle arguments = new Bundle();
        arguments.putString("tags", tags);
        TagEditDialog f = new TagEditDialog();
        f.setArguments(arguments);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.debug("MyTrails", "TagEditFragment: onCreateDialog");

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_tag, null);

        final TrackManager trackManager = TrackManager.getInstance();
        final ListView tagList = (ListView) dialogView.findViewById(R.id.tag_list);
        // The add button appends to this same list, and the adapter displays it, so list positions
        // always match indexes in tags.
        final List<String> tags = trackManager.getAllTags(getArguments().getString("tags"));

        AlertDialog.Builder builder = DismissableAlertBuilder.create(getActivity());
        builder.setView(dialogView)
                .setTitle(R.string.edit_tags)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If no target fragment was set, OK closes the dialog without reporting
                        // anything.
                        Fragment targetFragment = getTargetFragment();
                        if (targetFragment != null) {
                            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("tags", getCheckedTags(tagList, tags)));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);


        AlertDialog dialog = builder.create();

        tagList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, tags);
        tagList.setAdapter(adapter);

        final Button button = (Button) dialogView.findViewById(R.id.add);
        final EditText text = (EditText) dialogView.findViewById(R.id.new_tag);

        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.debug("MyTrails", "TagEditFragment: onEditorAction " + event);
                // An IME Done action may arrive with a null event. An Enter key sends both a down
                // and an up event, so the click runs only on the down event (or when the event is
                // null), which keeps a tag from being added twice.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == event.KEYCODE_ENTER)) {
                    if (event == null || event.getAction() == event.ACTION_DOWN) button.performClick();
                    return true;
                }
                return false;
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String newTag = text.getText().toString().trim();
                if (TextUtils.isEmpty(newTag)) return;

                // The duplicate check ignores case, so typing "hike" when "Hike" exists adds no
                // new row.
                boolean exists = false;
                for (String existing : tags) {
                    if (newTag.equalsIgnoreCase(existing)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    tags.add(newTag);
                    adapter.notifyDataSetChanged();
                }

                // This saves the current checks plus the typed tag into the arguments so that
                // checkTags marks it. For example, with "Alps" and "Snow" checked and "river"
                // typed, the arguments become "Alps,Snow,river".
                getArguments().putString("tags", getCheckedTags(tagList, tags) + "," + newTag);
                checkTags(tagList, tags);
                text.setText("");
            }
        });

        // Checks come from the arguments only on a fresh creation, not when savedInstanceState is
        // present.
        if (savedInstanceState == null) checkTags(tagList, tags);

        return dialog;
    }

    public void checkTags(ListView list, List<String> tags) {
        HashSet<String> checkTags = TrackManager.parseTags(getArguments().getString("tags"));
        // Each row is matched by the lowercase form of its tag, so a row is checked only if the
        // parsed set contains that lowercase string.
        for (int i = 0; i < tags.size(); i++) list.setItemChecked(i, checkTags.contains(tags.get(i).toLowerCase()));
    }

    public String getCheckedTags(ListView list, List<String> tags) {
        StringBuilder tagsString = new StringBuilder();
        // Checked positions index into tags because the adapter wraps that same list.
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < tags.size(); i++) {
            if (checked.get(i)) {
                tagsString.append(tags.get(i)).append(",");
            }
        }
        // This drops the trailing comma. With rows A, B and C and only A and C checked, the result
        // is "A,C". If nothing is checked, it is empty.
        if (tagsString.length() != 0) tagsString.setLength(tagsString.length() - 1);
        return tagsString.toString();
    }

}
