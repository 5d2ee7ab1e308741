package app.core;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * An activity showing one ListView as its content; item clicks reach onListItemClick through
 * ItemClickListener.
 */
public class ListScreen extends Activity {

	protected ListAdapter adapter;
	protected ListView list;

	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	public void setListAdapter(ListAdapter adapter) {
		ensureList();
		this.adapter = adapter;
		list.setAdapter(adapter);
	}

	public ListView getListView() {
		ensureList();
		return list;
	}

	public ListAdapter getListAdapter() {
		return adapter;
	}

	private void ensureList() {
		if (list != null)
			return;
		list = new ListView(this);
		list.setId(android.R.id.list);
		list.setOnItemClickListener(new ItemClickListener(this));
		setContentView(list);
	}
}
