/*
 * Shows the catalogues. onCreate wires the list and asks KioskUtils to read the kiosk data, which
 * fills all_items through getAllItems and then calls initKioskFinished. That callback collapses
 * the items to one row per distinct id_catalogue, labelled with the language_legend of the first
 * item that has that id. catalogue_ids and the adapter rows are filled in the same order, so a
 * tapped position is also the index of its catalogue id.
 */
package com.evnorix.epviewer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dd.plist.NSDictionary;
import com.evnorix.epviewer.R;

import java.util.ArrayList;

/**
 * Catalogue chooser (kCatalogue "true"): one row per catalogue of the kiosk data, named by its
 * language; a tap opens the kiosk on that catalogue.
 */
public class ActCatalogue extends ActBase1 implements AdapterView.OnItemClickListener {

	private ArrayList<NSDictionary> all_items = new ArrayList<NSDictionary>();
	private ArrayList<String> catalogue_ids = new ArrayList<String>();
	private ArrayAdapter<String> adp_catalogues;
	private ProgressBar pbar_loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_catalogue);

		pbar_loading = (ProgressBar) findViewById(R.id.pbar_loading);
		adp_catalogues = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lst_catalogues = (ListView) findViewById(R.id.lst_catalogues);
		lst_catalogues.setAdapter(adp_catalogues);
		lst_catalogues.setOnItemClickListener(this);

		getKioskUtils().readData();
	}

	@Override
	public void initKioskFinished() {
		// Both lists are cleared together because a repeated kiosk read calls this again, and the
		// two must stay aligned by position.
		catalogue_ids.clear();
		adp_catalogues.clear();
		for (NSDictionary item : all_items) {
			String id = item.getString("id_catalogue");
			if (!catalogue_ids.contains(id)) {
				catalogue_ids.add(id);
				adp_catalogues.add(item.getString("language_legend"));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ActKiosk.class);
		intent.putExtra("catalogue_id", catalogue_ids.get(position));
		startActivity(intent);
	}

	@Override
	public ArrayList<NSDictionary> getAllItems() {
		return all_items;
	}

	@Override
	public ProgressBar getPbarLoading() {
		return pbar_loading;
	}
}
