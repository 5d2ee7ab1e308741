package app.core;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Forwards item clicks to NavigationActivity, so a plain ListView behaves like a list screen's click
 * callback.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
	final NavigationActivity listScreen;

	ItemClickListener(NavigationActivity listScreen) {
		super();
		this.listScreen = listScreen;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The cast needs the listener attached to a ListView; any other AdapterView throws
		// ClassCastException.
		listScreen.onListItemClick((ListView)parent, view, position, id);
	}
}
