/*
 * Hosts a DownloadView and acts as its MagazineListener. onCreate gives the view the shared
 * KioskUtils and PathUtils before it passes the intent extras, and the view then reports back
 * through the listener callbacks.
 */
package com.evnorix.epviewer.activity;

import android.content.Intent;
import android.os.Bundle;

import com.evnorix.epviewer.R;
import com.evnorix.epviewer.widget.DownloadView;

import java.io.File;

/**
 * Downloads one publication through a DownloadView; the extras are the view's parameters. When the
 * download is done it returns RESULT_OK with magazine_id and magazine_title.
 */
public class ActMagazine extends ActBase1 implements DownloadView.MagazineListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_magazine);

		DownloadView pnl_download = (DownloadView) findViewById(R.id.pnl_download);
		pnl_download.setKioskUtils(getKioskUtils());
		pnl_download.setPathUtils(getPathUtils());
		pnl_download.setMagazineListener(this);
		pnl_download.setParameters(getIntent().getExtras());
	}

	@Override
	public void onOpenMagazine(String id, String title) {
		Intent data = new Intent();
		data.putExtra("magazine_id", id);
		data.putExtra("magazine_title", title);
		setResult(RESULT_OK, data);
		finish();
	}

	// Called on cancel: the partly downloaded files go.
	@Override
	public void onDeleteMagazine(String id, String title, DownloadView.MagazineDeletedListener listener) {
		// Deletes the magazine's directory depth first, since a directory can only be deleted once
		// it is empty; the listener, if one is given, is told afterward.
		deleteRecursive(new File(getPathUtils().getMagazinePath(id)));
		if (listener != null) {
			listener.onDeleted(id);
		}
	}

	/**
	 * Nothing happens on failure, so the screen stays open and no result is set.
	 */
	@Override
	public void onDownloadFailed() {
	}

	private void deleteRecursive(File f) {
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				deleteRecursive(child);
			}
		}
		f.delete();
	}
}
