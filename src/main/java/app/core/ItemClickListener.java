package app.core;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Forwards item clicks to ListScreen, so a plain ListView behaves like a list screen's click
 * callback.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
	final ListScreen listScreen;

	ItemClickListener(ListScreen listScreen) {
		super();
		this.listScreen = listScreen;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
	{
		// The cast needs the listener attached to a ListView; any other AdapterView throws
		// ClassCastException.
		listScreen.onListItemClick((ListView)adapterview, view, i, l);
	}
}
