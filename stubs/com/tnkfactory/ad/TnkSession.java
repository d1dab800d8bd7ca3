/*
 * Stand-in for the ad network's offer wall (free charge through ads). The ad service can't be
 * had here: the wall opens under the given title with no offers in it.
 */
package com.tnkfactory.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class TnkSession {

	public static AlertDialog showAdList(Activity activity, String title) {
		ArrayAdapter<String> offers = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setAdapter(offers, null)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
