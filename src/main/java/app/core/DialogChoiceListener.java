/*
 * Reports the final single-choice selection: it reads the checked row from the dialog's list and
 * passes it, together with the owner fragment's checked item, to the owner's callback.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DialogChoiceListener implements DialogInterface.OnClickListener {
	final SingleChoiceDialogFragment owner;
    DialogChoiceListener(SingleChoiceDialogFragment fragment) {
		owner = fragment;
	}
	@Override
    public void onClick(DialogInterface dialog, int which) {
    	final int selected = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
    	owner.callback.onItemChosen(selected, owner.checkedItem); // callback for final choice
    }
}
