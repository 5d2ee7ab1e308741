/*
 * Builds a two-line list from the intent's string arrays; a tap fires that row's intent and always
 * closes the screen.
 */
package app.core;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opened from the prediction notification: lists the predicted addresses (with the reason in
 * extra "debug" below each), and starts the chosen row's navigation intent (extras "actions" and
 * "commands", parallel to "address").
 */
public class NavigationActivity extends ListActivity {

	private String[] commands;
	private String[] actions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String[] address = intent.getStringArrayExtra("address");
		String[] debug = intent.getStringArrayExtra("debug");
		commands = intent.getStringArrayExtra("commands");
		actions = intent.getStringArrayExtra("actions");
		// With no "address" extra the list is empty and the screen does not fail.
		if (address == null)
			address = new String[0];

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = 0; i < address.length; i++) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("address", address[i]);
			// "debug" may be missing or shorter than "address"; those rows get an empty second
			// line.
			row.put("debug", debug != null && i < debug.length ? debug[i] : "");
			rows.add(row);
		}
		// The keys map in order onto text1 and text2 of the platform's two-line item layout.
		setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "address", "debug" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A row only launches when both "commands" and "actions" reach its position; otherwise the
		// screen simply closes.
		if (commands != null && actions != null && position < commands.length && position < actions.length) {
			// The action string names the intent's action, and the command is parsed as its data
			// URI.
			Intent i = new Intent(actions[position], Uri.parse(commands[position]));
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.e("NavigationActivity", "no activity for " + commands[position]);
			}
		}
		finish();
	}
}
