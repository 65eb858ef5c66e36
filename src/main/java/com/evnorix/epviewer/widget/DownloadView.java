/*
 * Displays one publication as a card with its cover, background, title and info, and drives its
 * download, unpacking, search indexing and opening. setParameters stores the publication's data
 * and calls setViews, which picks the ready or not-ready layout and loads images from disk or the
 * web service. A download tap goes through conditionalStartDownload, which may wait for a
 * subscription check answered through authorized or unauthorized. After that, MagazineDownloader
 * fetches the zip and summary, and MagazineUnzipper extracts them. Search data then comes from
 * SearchImporter or from SearchDownloader followed by SearchUnzipper, and each chain ends in
 * closeDownload. Every stage shares pbar_download_progress and resets it in onPreExecute.
 */
package com.evnorix.epviewer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnorix.epviewer.AppEpViewer;
import com.evnorix.epviewer.Database;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.activity.AuthorizationListener;
import com.evnorix.epviewer.util.AlertUtils;
import com.evnorix.epviewer.util.KioskUtils;
import com.evnorix.epviewer.util.PathUtils;

import eu.alnerio.android.os.ReaderAsyncTask;
import eu.alnerio.android.os.UnzipAsyncTask;
import eu.alnerio.android.os.compat.FileReaderAsyncTask;
import eu.alnerio.android.os.compat.VoidReaderAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;

/**
 * Acts as its own click handler and as the AuthorizationListener that KioskUtils calls back after
 * a subscription check.
 */
public class DownloadView extends FrameLayout implements View.OnClickListener, AuthorizationListener {

	/**
	 * Kept from init and used for inflation, string resources, the database and the web-service
	 * URLs built in every task.
	 */
	private Context context;

	/**
	 * Identifies the publication in service URLs, local file names, listener callbacks and rows of
	 * the search table.
	 */
	private String magazine_id;

	private String catalog_id;

	/**
	 * Directory that receives the downloaded zip and summary.xml, and into which the zip is
	 * extracted.
	 */
	private String magazine_path;

	/**
	 * Directory holding cover_big.png; setViews also uses it for background.png when no PathUtils
	 * is set.
	 */
	private String cover_path;

	private String title;

	private String info;

	private TextView btn_delete;

	private TextView lbl_download_title;

	private TextView lbl_download_info;

	private ImageView img_download_cover;

	private ImageView img_background;

	private LinearLayout lout_download_progress;

	private ImageView btn_download;

	private ProgressBar pbar_download_progress;

	private ProgressBar pbar_downloading;

	private KioskUtils kioskUtils;

	private PathUtils pathUtils;

	private MagazineListener magazineListener;

	/**
	 * The running download task, or null when idle; cancelDownload cancels it and clears it.
	 */
	private MagazineDownloader md;

	/**
	 * When true, a download waits for kioskUtils to call authorized or unauthorized instead of
	 * starting at once.
	 */
	private boolean check_subscription;

	private SearchImporter si;

	private SearchDownloader sd;

	public DownloadView(@NonNull Context context) {
		super(context);
		init(context);
	}

	public DownloadView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DownloadView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Called by every constructor: inflates widget_download into this frame and leaves it idle,
	 * with the progress row hidden, the download button shown and delete removed from the layout.
	 */
	public void init(Context context) {
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.widget_download, this, true);

		lbl_download_title = (TextView) findViewById(R.id.lbl_title);
		lbl_download_info = (TextView) findViewById(R.id.lbl_info);
		img_download_cover = (ImageView) findViewById(R.id.img_download_cover);
		img_download_cover.setOnClickListener(this);

		lout_download_progress = (LinearLayout) findViewById(R.id.lout_download_progress);

		lout_download_progress.setVisibility(INVISIBLE);
		btn_download = (ImageView) findViewById(R.id.btn_download);
		btn_download.setVisibility(VISIBLE);
		btn_download.setOnClickListener(this);

		pbar_downloading = (ProgressBar) findViewById(R.id.pbar_downloading);
		pbar_downloading.setVisibility(INVISIBLE);

		ImageView btn_download_cancel = (ImageView) findViewById(R.id.btn_download_cancel);
		btn_download_cancel.setVisibility(VISIBLE);
		btn_download_cancel.setOnClickListener(this);

		btn_delete = (TextView) findViewById(R.id.btn_delete);
		btn_delete.setVisibility(GONE);
		// The delete button's label is a single icon glyph rendered through IcoMoonFontSpan.
		btn_delete.setText(new IcoMoonFontSpan(getContext()).span("\uE90F"));
		btn_delete.setOnClickListener(this);

		img_background = (ImageView) findViewById(R.id.img_background);

		pbar_download_progress = (ProgressBar) findViewById(R.id.pbar_download_progress);

	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; ids without a case are ignored.
		switch (v.getId()) {
			case R.id.img_download_cover:
				// A ready magazine opens on a cover tap, while a missing one makes the cover
				// behave like the download button.
				if (pathUtils != null && pathUtils.isMagazineReady(magazine_id)) {
					if (magazineListener != null)
						magazineListener.onOpenMagazine(magazine_id, title);
				} else {
					conditionalStartDownload();
				}
				break;
			case R.id.btn_delete:
				if (magazineListener != null)
					magazineListener.onDeleteMagazine(magazine_id, title, new MagazineDeletedListener() {
						@Override
						public void onDeleted(String magazineId) {
							setViews();
						}
					});
				break;
			case R.id.btn_download:
				conditionalStartDownload();
				break;
			case R.id.btn_download_cancel:
				cancelDownload();
				break;
			// Cancels any running task, then reports a failed download to the listener through
			// closeDownload(false).
			case R.id.btn_download_close:
				cancelDownload();
				closeDownload(false);
				break;
		}
	}

	@Override
	public boolean shouldLogin() {
		return true;
	}

	@Override
	public void authorized() {
		startDownload();
	}

	@Override
	public void unauthorized() {
		// The subscription check failed, so no download starts; the dialog's OK handler does
		// nothing beyond dismissing it.
		final View form = LayoutInflater.from(context).inflate(R.layout.dlg_goto_account, null);
		AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AddBookmarkDialog))
				.setView(form).setTitle(R.string.label_goto_account).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				});

		AlertDialog alert = dialog.create();
		alert.show();
	}


	public void setMagazineListener(MagazineListener magazineListener) {
		this.magazineListener = magazineListener;
	}

	public void setKioskUtils(KioskUtils kioskUtils) {
		this.kioskUtils = kioskUtils;
	}

	public void setPathUtils(PathUtils pathUtils) {
		this.pathUtils = pathUtils;
	}

	/**
	 * Missing string keys leave their fields null, and check_subscription defaults to false; views
	 * are refreshed at the end so the card matches the new data.
	 */
	public void setParameters(Bundle parameters) {
		magazine_path = parameters.getString("magazine_path");
		magazine_id = parameters.getString("magazine_id");
		catalog_id = parameters.getString("catalog_id");
		cover_path = parameters.getString("cover_path");
		title = parameters.getString("title");
		info = parameters.getString("info");
		check_subscription = parameters.getBoolean("check_subscription", false);
		setViews();
	}

	private void setViews() {
		// Ready means pathUtils reports the magazine as present: the card shows delete and hides
		// download. Otherwise it shows download and removes delete. Both states hide the progress
		// widgets.
		if (pathUtils != null && pathUtils.isMagazineReady(magazine_id)) {
			lout_download_progress.setVisibility(INVISIBLE);
			pbar_downloading.setVisibility(INVISIBLE);
			btn_download.setVisibility(INVISIBLE);
			btn_delete.setVisibility(VISIBLE);
		} else {
			lout_download_progress.setVisibility(INVISIBLE);
			pbar_downloading.setVisibility(INVISIBLE);
			btn_download.setVisibility(VISIBLE);
			btn_delete.setVisibility(GONE);
		}

		// For example, with no PathUtils and cover_path "/c", the background is read from
		// "/c/background.png".
		String directory = pathUtils != null? pathUtils.getKioskPath() : cover_path;
		File background = new File(directory + "/background.png");
		// A readable cached background is shown right away, yet a fresh one is always requested
		// into the same file; ImageReader displays it when it arrives.
		if (img_background != null) {
			if (background.exists() && background.isFile() && background.canRead()) {
				img_background.setImageBitmap(BitmapFactory.decodeFile(background.getAbsolutePath()));
				img_background.setVisibility(VISIBLE);
			} else {
				img_background.setVisibility(INVISIBLE);
			}
			ImageReader reader = new ImageReader();
			FileReaderAsyncTask.FileSpec spec = new FileReaderAsyncTask.FileSpec();
			spec.url = AppEpViewer.getWebServiceURL(context.getString(R.string.kServiceRoot) + context.getString(R.string.kServiceApi), context) + "&" + "epservicePicture=true";
			spec.filename = background.getAbsolutePath();
			spec.tag = img_background;

			reader.start(context, spec);
		}

		File cover = new File(cover_path + "/cover_big.png");
		// The cover is fetched only when no readable cached file exists, from
		// publications/<kClient>/<magazine_id>/thumbnails/cover_big.png on the file service.
		if (cover.exists() && cover.isFile() && cover.canRead()) {
			img_download_cover.setImageBitmap(BitmapFactory.decodeFile(cover.getAbsolutePath()));
			img_download_cover.setVisibility(VISIBLE);
		} else {
			img_download_cover.setVisibility(INVISIBLE);
			ImageReader reader = new ImageReader();
			FileReaderAsyncTask.FileSpec spec = new FileReaderAsyncTask.FileSpec();
			spec.url = AppEpViewer.getWebServiceURL(context.getString(R.string.kServiceRoot) + context.getString(R.string.kFileService), context) + "&" + "file_name=publications/" + context.getString(R.string.kClient) + "/" + magazine_id + "/thumbnails/cover_big.png";
			spec.filename = cover.getAbsolutePath();
			spec.tag = img_download_cover;

			reader.start(context, spec);
		}
		lbl_download_title.setText(title);
		lbl_download_info.setText(info);

		// Restores the cover click that startDownload removed.
		img_download_cover.setOnClickListener(this);
	}

	private void conditionalStartDownload() {
		// With a subscription check, the outcome arrives asynchronously in authorized or
		// unauthorized; a missing KioskUtils throws IllegalStateException.
		if (check_subscription) {
			if (kioskUtils == null)
				throw new IllegalStateException("Kiosk Utils is not set in Download View");
			kioskUtils.checkSubscription(catalog_id, this);
		} else {
			startDownload();
		}
	}

	private void startDownload() {

		// Switches to the downloading state and detaches the cover click so a second tap cannot
		// start a parallel download.
		lout_download_progress.setVisibility(VISIBLE);
		pbar_downloading.setVisibility(VISIBLE);
		btn_download.setVisibility(INVISIBLE);
		img_download_cover.setOnClickListener(null);

		md = new MagazineDownloader();

		// The zip must stay at index 0, because MagazineDownloader.onSuccess unzips items[0]. For
		// magazine_id "42" and magazine_path "/m", the files are "/m/42.zip" and "/m/summary.xml".
		FileReaderAsyncTask.FileSpec[] to_download = new FileReaderAsyncTask.FileSpec[2];
		to_download[0] = new FileReaderAsyncTask.FileSpec();
		to_download[0].url = AppEpViewer.getWebServiceURL(context.getString(R.string.kServiceRoot) + context.getString(R.string.kFileService), context) + "&" + "file_name=publications/" + context.getString(R.string.kClient) + "/" + magazine_id + ".zip";
		to_download[0].filename = magazine_path + "/" + magazine_id + ".zip";

		to_download[1] = new FileReaderAsyncTask.FileSpec();
		to_download[1].url = AppEpViewer.getWebServiceURL(context) + "&" + "epservice=" + "getSummary" + "&" + "id_publication=" + magazine_id;
		to_download[1].filename = magazine_path + "/summary.xml";

		md.start(to_download);
	}

	public void cancelDownload() {
		// Cancels the task, resets the bar and buttons, and then asks the listener to delete the
		// magazine, passing a null title and callback. Finally, setViews recomputes the card
		// state.
		if (md != null && !md.isCancelled())
			md.cancel(true);
		md = null;
		lout_download_progress.setVisibility(INVISIBLE);
		pbar_downloading.setVisibility(INVISIBLE);
		btn_download.setVisibility(VISIBLE);
		pbar_download_progress.setProgress(0);
		if (magazineListener != null)
			magazineListener.onDeleteMagazine(magazine_id, null, null);
		setViews();
	}

	private void closeDownload(boolean success) {
		// Ends every download chain; views are refreshed first so the card reflects what is on
		// disk.
		setViews();

		if (!success) {
			if (magazineListener != null) {
				magazineListener.onDownloadFailed();
			}
			return;
		}

		// On success, the download is reported to the service with addDownloaded. The listener
		// opens the magazine only if that report succeeds; an error or exception here is treated
		// as a failed download even though the files are already extracted.
		VoidReaderAsyncTask.VoidSpec spec = new VoidReaderAsyncTask.VoidSpec();
		spec.url = AppEpViewer.getWebServiceURL(context) + "&" + "action=addDownloaded&id_publication=" + magazine_id;

		new VoidReaderAsyncTask() {
			@Override
			public void onSuccess(VoidSpec... items) {
				if (magazineListener != null)
					magazineListener.onOpenMagazine(magazine_id, title);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				if (magazineListener != null)
					magazineListener.onDownloadFailed();
			}

			@Override
			public void onException(Exception exception) {
				if (magazineListener != null)
					magazineListener.onDownloadFailed();
			}
		}.start(spec);
	}

	/**
	 * Extraction runs asynchronously in MagazineUnzipper, which continues the chain or fails it;
	 * the declared exceptions are caught by the caller and end the download with failure.
	 */
	private void unzip(String zipfile) throws FileNotFoundException, IOException {
		UnzipAsyncTask.Spec spec = new UnzipAsyncTask.Spec();

		spec.destination = new File(magazine_path);
		spec.zipFile = new File(zipfile);

		new MagazineUnzipper().execute(spec);
	}

	/**
	 * Loads search.json into the search table. The file is an object whose keys are index names
	 * and whose values are string arrays or null. For example, {"a":["1","2"],"b":null} inserts
	 * (id,"a","1") and (id,"a","2") and skips "b".
	 */
	private class SearchImporter extends AsyncTask<String, Long, String> {

		@Override
		protected void onPreExecute() {
			pbar_download_progress.setProgress(0);
		}

		@Override
		protected String doInBackground(String... params) {
			SQLiteDatabase db = Database.open(context);
			db.beginTransaction();
			JsonReader jr = null;
			try {
				// Existing rows for this magazine are removed inside the same transaction, so a
				// re-import never duplicates them.
				db.execSQL("delete from search where id_magazine = ?", new String[]{magazine_id});

				String searchJSON = new PathUtils(context).getMagazinePath(magazine_id) + "/search.json";				jr = new JsonReader(new FileReader(searchJSON));
				jr.beginObject();
				while (jr.hasNext()) {
					String index_name = jr.nextName();
					if (jr.peek() == JsonToken.NULL) { // If a JSON index exists, it may be null
						jr.nextNull();
						continue;
					}
					jr.beginArray();
					while (jr.hasNext()) {
						String index_id = jr.nextString();
						db.execSQL("insert into search values (?, ?, ?)", new String[]{magazine_id, index_name, index_id});
						// onProgressUpdate reads index 2 as the current value and index 3 as the
						// maximum, so each row leaves the bar at 0 of 100; the final call after
						// the import sets it to 100 of 100.
						publishProgress(1L, 1L, 0L, 100L);
					}
					jr.endArray();
				}
				jr.endObject();
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// the transaction is not marked successful, so the import is rolled back
			} finally {
				try { if (jr != null) jr.close(); } catch (IOException e) { }
			}

			// Commits only if setTransactionSuccessful ran; otherwise both the delete and the
			// inserts are undone.
			db.endTransaction();

			try {
				// Inserting 'optimize' into the column named after the table is SQLite's full-text
				// optimize command.
				db.execSQL("insert into search(search) values('optimize')");
			} catch (Exception e) {
				// optimizing the search index is optional
			}

			db.close();

			publishProgress(1L, 1L, 100L, 100L);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// doInBackground returns null on every path, so the download always completes as
			// successful whether or not the import worked.
			closeDownload(true);
		}

		@Override
		protected void onProgressUpdate(final Long... progress) {
			pbar_download_progress.setMax((int) progress[3].longValue());
			pbar_download_progress.setProgress((int) progress[2].longValue());
		}
	}

	/**
	 * Registers itself as the progress listener; partialProgress drives the bar, and overall
	 * progress is ignored.
	 */
	private class MagazineDownloader extends FileReaderAsyncTask implements ReaderAsyncTask.ProgressListener {
		MagazineDownloader() {
			setProgressListener(this);
		}

		@Override
		protected void onPreExecute() {
			pbar_download_progress.setProgress(0);
		}

		@Override
		public void onSuccess(FileReaderAsyncTask.FileSpec... items) {
			try {
				// items[0] is the zip, by the order in startDownload; any failure while unzipping
				// ends the download as failed.
				unzip(items[0].filename);
			} catch (Exception e) {
				closeDownload(false);
			}
		}

		@Override
		public void onError(int errorCode, String errorMessage) {
			closeDownload(false);
		}

		@Override
		public void onException(Exception exception) {
			closeDownload(false);
		}

		@Override
		public void partialProgress(Integer... progress) {
			// Index 0 is the current amount and index 1 the total.
			pbar_download_progress.setMax(progress[1]);
			pbar_download_progress.setProgress(progress[0]);
		}

		@Override
		public void overallProgress(Integer... progress) {}
	}

	/**
	 * Fetches the shared search.db.zip. Download errors still complete the magazine as successful,
	 * so it opens without search. onSuccess unzips from getSearchZip, the same path the request
	 * was given as its filename.
	 */
	private class SearchDownloader extends FileReaderAsyncTask {
		@Override
		protected void onPreExecute() {
			pbar_download_progress.setProgress(0);
		}

		@Override
		public void onSuccess(FileSpec... items) {
			UnzipAsyncTask.Spec spec = new UnzipAsyncTask.Spec();

			PathUtils pathUtils = new PathUtils(context);
			spec.destination = new File(pathUtils.getSearchPath());
			spec.zipFile = new File(pathUtils.getSearchZip());

			new SearchUnzipper().execute(spec);
		}

		@Override
		public void onError(int errorCode, String errorMessage) {
			closeDownload(true);
		}

		@Override
		public void onException(Exception exception) {
			closeDownload(true);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The reader publishes {type, current, max}.
			pbar_download_progress.setMax(progress[2]);
			pbar_download_progress.setProgress(progress[1]);
		}
	}

	/**
	 * Always completes the download as successful once extraction ends, whatever the result.
	 */
	private class SearchUnzipper extends UnzipAsyncTask {
		@Override
		protected void onPreExecute() {
			pbar_download_progress.setProgress(0);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			pbar_download_progress.setMax(progress[1]);
			pbar_download_progress.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(eu.alnerio.android.os.AsyncTaskResult<Spec[]> result) {
			super.onPostExecute(result);

			// a broken search index does not fail the magazine download
			closeDownload(true);
		}
	}

	private class MagazineUnzipper extends UnzipAsyncTask {
		@Override
		protected void onPreExecute() {
			pbar_download_progress.setProgress(0);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			pbar_download_progress.setMax(progress[1]);
			pbar_download_progress.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(eu.alnerio.android.os.AsyncTaskResult<Spec[]> result) {
			super.onPostExecute(result);
			// An extraction error fails the whole download before any search step runs.
			if (result.isError()) {
				closeDownload(false);
				return;
			}
			String searchVersion = context.getString(R.string.kSearchV2);
			// Only a kSearchV2 resource equal to exactly "true" selects the local JSON import; any
			// other value uses the downloaded search database.
			if (searchVersion != null && "true".equals(searchVersion)) {
				si = new SearchImporter();
				si.execute();
			} else {
				try {
					sd = new SearchDownloader();
					FileReaderAsyncTask.FileSpec[] specs = {new FileReaderAsyncTask.FileSpec()};
					// The search archive is fetched from publications/<kClient>/search.db.zip and
					// is shared by all publications of the client rather than held per magazine.
					specs[0].url = AppEpViewer.getWebServiceURL(context.getString(R.string.kServiceRoot) + context.getString(R.string.kFileService), context) + "&" + "file_name=publications/" + context.getString(R.string.kClient) + "/search.db.zip";
					specs[0].filename = new PathUtils(context).getSearchZip();
					sd.start(specs);
				} catch (Exception e) {
					// Failure to start the search download does not block opening the magazine.
					closeDownload(true);
				}
			}
		}
	}

	/**
	 * Puts the fetched image into the ImageView carried in spec.tag. Server errors are ignored,
	 * and only a ConnectException triggers the no-internet alert.
	 */
	private class ImageReader extends FileReaderAsyncTask {
		@Override
		public void onSuccess(FileSpec... items) {
			FileSpec f = items[0];
			if (f.tag != null) {
				ImageView view = (ImageView) f.tag;
				view.setImageBitmap(BitmapFactory.decodeFile(f.filename));
				view.setVisibility(VISIBLE);
			}
		}

		@Override
		public void onError(int errorCode, String errorMessage) {}

		@Override
		public void onException(Exception exception) {
			if (exception instanceof ConnectException) {
				new AlertUtils(context).alertNoInternet();
			}
		}
	}

	/**
	 * Callbacks to the screen hosting the card. onDeleteMagazine may get a null title and
	 * listener, as cancelDownload passes both.
	 */
	public interface MagazineListener {
		public void onOpenMagazine(String id, String title);

		public void onDeleteMagazine(String id, String title, MagazineDeletedListener listener);

		public void onDownloadFailed();
	}

	/**
	 * Signals a completed deletion; DownloadView only refreshes itself on it and ignores the id.
	 */
	public interface MagazineDeletedListener {
		public void onDeleted(String id);
	}
}
