package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenronor.service.babyreminder.R;

/**
 * Single-choice list dialog that reports the chosen item to its host activity.
 */
public class SingleChoiceDialogFragment extends DialogFragment {
	String[] items = null;
	int checkedItem;
	AlertPositiveListener callback;

	/**
	 * Items passed through the constructor are not kept in the arguments bundle; they are saved
	 * with the instance state, so a fragment the system recreates gets them back.
	 */
	public SingleChoiceDialogFragment(String[] items, int checkedItem) {
		this.items = items;
		this.checkedItem = checkedItem;

	}

	/** Used by the system when it recreates the fragment. */
	public SingleChoiceDialogFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("items", items);
		outState.putInt("checkedItem", checkedItem);
	}

	/*
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface.
	 */
	interface AlertPositiveListener {
		public void onItemChosen(int id, int position);
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callback = (AlertPositiveListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a clear message so a host that does not implement the interface fails
			// at attach time, not on click.
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}

	}

	DialogInterface.OnClickListener positiveListener = new DialogChoiceListener(this);

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The initial selection comes from the "position" argument; a missing argument bundle
		// throws here.
		int checkedPosition = getArguments().getInt("position");
		if (savedInstanceState != null) {
			items = savedInstanceState.getStringArray("items");
			checkedItem = savedInstanceState.getInt("checkedItem");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.choose));
		builder.setSingleChoiceItems(items, checkedPosition, null);

		builder.setPositiveButton("OK", positiveListener);
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}

}
