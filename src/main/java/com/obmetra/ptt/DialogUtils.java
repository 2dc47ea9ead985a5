/*
 * Shows a modal text-input dialog whose view is inflated from a layout, with an optional list of
 * preset answers that fill the input field when tapped. Every overload ends in the first
 * string-based method: the resource-id overloads first resolve their ids to strings, and the short
 * overloads pass no label and no list. The callback's notifyOk receives whatever the field holds
 * when OK is pressed; notifyCancel runs on Cancel.
 */
package com.obmetra.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DialogUtils {
	public static interface CallbackInterface {
		public void notifyOk(String strAnswer);
		public void notifyCancel();
	};
	
	/**
	 * No-op implementation, so a caller can subclass it and override only the method it cares
	 * about.
	 */
	public static class Stub implements CallbackInterface {
		@Override
		public void notifyOk(String strAnswer) {
		}

		@Override
		public void notifyCancel() {
		}
	}
	
	public static void askSimpleQuestionDialog(final Activity parent,
											   final String strTitle,
											   final String strQuestion,
											   final String strDefaultAnswer,
											   final String strSelectionLabel,
											   final List<String> selections,
											   final CallbackInterface callback) {
        LayoutInflater factory = LayoutInflater.from(parent);
        final View textEntryView = factory.inflate(R.layout.question_dialog, null);

        final TextView question = (TextView)textEntryView.findViewById(R.id.question);
        question.setText(strQuestion);

        final EditText input = (EditText)textEntryView.findViewById(R.id.input);
        input.setText(strDefaultAnswer);

        final ListView listView = (ListView)textEntryView.findViewById(android.R.id.list);
        // The list is given an adapter only when selections is non-null and either has entries or
        // there is no question. An empty list with a question skips this block, while an empty
        // list with a null question still gets an adapter with no rows.
        if(selections != null && (selections.size() > 0 || strQuestion == null)) {
			// The label is made visible only when label text is supplied.
			if(strSelectionLabel != null) {
				final TextView label = (TextView)textEntryView.findViewById(R.id.last_exports_label);
				label.setText(strSelectionLabel);
				label.setVisibility(View.VISIBLE);
			}

	        listView.setItemsCanFocus(false);
	        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
	        listView.setOnItemClickListener(
	        		new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
                            // Copies the tapped entry into the field and selects it all, so the
                            // next keystroke replaces it.
                            input.setText(selections.get(position));
                            input.selectAll();
                        }
	        		});

	        final ArrayAdapter<String> arrayAdapter =
	        						new ArrayAdapter<String>(parent, android.R.layout.simple_list_item_1, selections);
	        listView.setAdapter(arrayAdapter);
        }

        // Only the two buttons report back; dismissing the dialog another way calls neither
        // callback method.
        new AlertDialog.Builder(parent)
            .setTitle(strTitle)
            .setView(textEntryView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
    	    		// A null callback is allowed; the button then just closes the dialog.
    	    		if(callback != null) {
    	    			// The text is read at click time, so it includes any edits or list picks
    	    			// made since the dialog opened.
    	    			callback.notifyOk(input.getText().toString());
    	    		}
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
    	    		if(callback != null) {
    	    			callback.notifyCancel();
    	    		}
                }
            })
            .create().show();
	}

	public static void askSimpleQuestionDialog(final Activity parent,
			   final String strTitle,
			   final String strQuestion,
			   final String strDefaultAnswer,
			   final CallbackInterface callback) {
		// A null label and null selections mean the list block is skipped, giving a plain prompt.
		askSimpleQuestionDialog(parent, strTitle, strQuestion, strDefaultAnswer, null, null, callback);
	}

	public static void askSimpleQuestionDialog(final Activity parent,
											   final int iResTitle,
											   final int iResQuestion,
											   final String strDefaultAnswer,
											   final int iResSelectionLabel,
											   final List<String> selections,
											   final CallbackInterface callback) {
		// Resources.getText throws for an id that does not exist, so both ids must be real.
		final String strTitle = parent.getResources().getText(iResTitle).toString();
		final String strQuestion = parent.getResources().getText(iResQuestion).toString();
		
		// A label id of 0 means "no label" and becomes null, so no label is shown.
		askSimpleQuestionDialog(parent, strTitle, strQuestion, strDefaultAnswer,
								iResSelectionLabel == 0 ? null : parent.getResources().getText(iResSelectionLabel).toString(),
								selections, callback);
	}

	public static void askSimpleQuestionDialog(final Activity parent,
											   final int iResTitle,
											   final int iResQuestion,
											   final String strDefaultAnswer,
											   final CallbackInterface callback) {
		// Passing 0 and null gives a plain prompt with no label and no preset list.
		askSimpleQuestionDialog(parent, iResTitle, iResQuestion, strDefaultAnswer, 0, null, callback);
	}
}
