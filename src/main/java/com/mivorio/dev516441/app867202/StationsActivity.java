/*
 * Builds a plain list of station titles in code. A tap starts the activity whose class name sits
 * at the same position in a second string array.
 */
package com.mivorio.dev516441.app867202;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the stations by their titles and opens the one tapped.
 */
public class StationsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] classes = getResources().getStringArray(R.array.station_classes);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.station_titles)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The two arrays are matched only by position, so every title needs a class name
				// at its index.
				startActivity(new Intent().setClassName(StationsActivity.this, classes[position]));
			}
		});
		setContentView(list);
	}
}
