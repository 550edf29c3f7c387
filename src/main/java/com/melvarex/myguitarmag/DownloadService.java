package com.melvarex.myguitarmag;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.URLUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bound service that downloads one file at a time into a "_tmp" file and reports status through
 * local broadcasts tagged with the request id.
 */
public class DownloadService extends Service {


	public static final String DOWNLOAD_SERVICE_EVENT = "download_service_event";
	public static final String DOWNLOAD_ACTION = "download_action";
	public static final String RESULT = "result";
	public static final String FILE_URL = "file_url";
	public static final String SPARE_URL = "spare_url";
	public static final String DOWNLOAD_PATH = "download_path";
	public static final String DOWNLOADED_SIZE = "downloaded_size";
	public static final String REQUEST_ID = "request_id";

	/**
	 * Values sent under RESULT; only in-progress events also carry DOWNLOADED_SIZE.
	 */
	public static final int STATUS_FINISHED = 1;
	public static final int STATUS_IN_PROGRESS = 2;
	public static final int STATUS_ERROR = 3;
	public static final int STATUS_STOPPED = 4;
	public static final int STATUS_CANCELLED = 5;

	/**
	 * Runs one download at a time, so a restarted download waits until the stopped one has
	 * released the shared connection, streams and temp file.
	 */
	private static final Executor DOWNLOAD_EXECUTOR = Executors.newSingleThreadExecutor();

	private IBinder binder;
	/**
	 * Cancellation flag of the latest started download. Each start gets its own flag, so a stopped
	 * task still sees its cancellation after a new download has started.
	 */
	private AtomicBoolean isDownloadCancelled = new AtomicBoolean();
	private BufferedInputStream bufferedInputStream;
	private HttpURLConnection urlConnection;
	private File outputFile;

	private int requestId;
	private String downloadPath;
	private String fileUrl;
	private DownloadFileTask downloadFileTask;
	private String spareUrl;

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new LocalBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
	    return binder;
	}

	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	public void executeCommand(Bundle bundle) {
		switch (bundle.getString(DOWNLOAD_ACTION)) {
			case "com.melvarex.myguitarmag.action.START_DOWNLOAD":
				startDownload(bundle);
				break;
			case "com.melvarex.myguitarmag.action.STOP_DOWNLOAD":
				// The status is broadcast before cancelling, under the flag's lock so that no
				// progress report of the task follows it; stop and cancel differ only in that
				// status. The partial file is kept, so a later start resumes from its length.
				synchronized (isDownloadCancelled) {
					publishDownloadEvent(STATUS_STOPPED, null);
					stopDownload();
				}
				break;
			case "com.melvarex.myguitarmag.action.CANCEL_DOWNLOAD":
				synchronized (isDownloadCancelled) {
					publishDownloadEvent(STATUS_CANCELLED, null);
					stopDownload();
				}
				break;
			default:
		}
	}

	private void startDownload(Bundle bundle) {
		isDownloadCancelled = new AtomicBoolean();
		final AtomicBoolean downloadCancelled = isDownloadCancelled;
		fileUrl = bundle.getString(FILE_URL);
		spareUrl = bundle.getString(SPARE_URL);
		downloadPath = bundle.getString(DOWNLOAD_PATH);
		requestId = bundle.getInt(REQUEST_ID, 0);

		downloadFileTask = new DownloadFileTask(new TaskDelegate() {
			@Override
			public String executeAsynchronously() {
				boolean success = !Utils.isEmptyString(fileUrl) && downloadData(fileUrl, downloadCancelled);
				return Boolean.toString(success);
			}

			@Override
			public void executeOnCompletion(String result) {
				if (Boolean.parseBoolean(result)) {
					publishDownloadEvent(STATUS_FINISHED, null);
				} else {
					// A cancelled download already published its own status, so no error is
					// broadcast for it.
					if (!downloadCancelled.get()) {
						publishDownloadEvent(STATUS_ERROR, null);
					}
				}
			}
		});
		// The download executor runs this download in parallel with other AsyncTasks instead of
		// queueing behind them; it queues only behind an earlier download that is still ending.
		downloadFileTask.executeOnExecutor(
				DOWNLOAD_EXECUTOR);
	}

	private static class DownloadFileTask extends AsyncTask<Void, Void, Boolean> {

		private final TaskDelegate taskDelegate;

		private DownloadFileTask(TaskDelegate taskDelegate) {
			this.taskDelegate = taskDelegate;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return taskDelegate != null && Boolean.parseBoolean(taskDelegate.executeAsynchronously());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (taskDelegate != null) {
				// AsyncTask skips onPostExecute after cancel(true), so a cancelled task never
				// reaches this callback.
				taskDelegate.executeOnCompletion(Boolean.toString(result));
			}
		}
	}

	private void stopDownload() {
		isDownloadCancelled.set(true);

		if (downloadFileTask != null) {
			downloadFileTask.cancel(true);
		}
	}

	private void publishDownloadEvent(int status, Bundle extras) {
		Intent intent = new Intent(DOWNLOAD_SERVICE_EVENT);
		// Every event carries the id of the latest startDownload, so listeners can ignore events
		// from other requests.
		intent.putExtra(REQUEST_ID, requestId);
		intent.putExtra(RESULT, status);

		if (extras != null) {
			intent.putExtra(DOWNLOADED_SIZE, extras.getLong(DOWNLOADED_SIZE));
		}

		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	private boolean downloadData(String fileUrl, AtomicBoolean downloadCancelled) {
		FileOutputStream fileOutPutStream = null;
		BufferedOutputStream bufferedOutPutStream = null;
		RandomAccessFile randomAccessFile = null;
		boolean result = false;

		try {
			configureURLConnection(fileUrl);
			int responseCode = urlConnection.getResponseCode();

			// Follow redirection for temporary link (302, 303)
			// and permanent link (301)
			switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					break;
				case HttpURLConnection.HTTP_MOVED_TEMP:
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_SEE_OTHER:
					// Reconnects to the Location target; configureURLConnection replaces
					// urlConnection and outputFile, and the temp name is guessed from the new URL.
					configureURLConnection(urlConnection.getHeaderField("Location"));
					break;
				default:
					// Only 4xx and 5xx responses are reported, and only a status listed among the
					// spare codes switches to the spare URL.
					if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
						MonitoringManager.sendMonitoringMessage(getApplicationContext(),
								MonitoringManager.MonitoringActionType.FILE_UNREACHABLE_ERROR,
								fileUrl);
						notifyDownloadSwitchedToSpareIfAvailable(fileUrl, responseCode);
					}
					break;
			}

			// Read again because the connection may have been replaced by a redirect or a spare
			// switch.
			responseCode = urlConnection.getResponseCode();

			// Keeps the first digit as the status class, e.g. 206 gives 2.
			int httpType = Integer.parseInt(Integer.toString(responseCode).substring(0, 1));

			if (httpType == 2) {
				long downloadedFileSize = 0;
				String downloadContentRange = urlConnection.getHeaderField("content-range");

				if (downloadContentRange != null) {
					// Skip the unit prefix and keep the start of the range
					downloadedFileSize = Long.parseLong(downloadContentRange
							.substring(6)
							.split("-")[0]
							.replaceAll("[^0-9]", ""));
				}

				// Without a range header the server sent the whole body, so any partial file is
				// discarded and rewritten.
				if (downloadContentRange == null && outputFile.exists()) {
					outputFile.delete();
				}

				// Appends at the range start only for a 206 reply; otherwise FileOutputStream
				// truncates and writes from byte zero.
				if (downloadedFileSize > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL) {
					randomAccessFile = new RandomAccessFile(outputFile, "rw");
					randomAccessFile.seek(downloadedFileSize);
				} else {
					fileOutPutStream = new FileOutputStream(outputFile);
					bufferedOutPutStream = new BufferedOutputStream(fileOutPutStream);
				}

				bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());

				int maxBufferSize = 8192;
				int bytesRead;

				byte[] buffer = new byte[maxBufferSize];

				// Cancellation is checked after each read, so the chunk just read is dropped and
				// the result is false.
				while ((bytesRead = bufferedInputStream.read(buffer, 0, maxBufferSize)) != -1) {
					if (downloadCancelled.get()) {
						break;
					}

					downloadedFileSize += bytesRead;

					if (randomAccessFile != null) {
						randomAccessFile.write(buffer, 0, bytesRead);
					} else {
						bufferedOutPutStream.write(buffer, 0, bytesRead);
					}

					Bundle bundle = new Bundle();
					bundle.putLong(DOWNLOADED_SIZE, downloadedFileSize);
					// One broadcast per chunk of at most 8192 bytes, e.g. about 128 for a 1 MB
					// file, and none once the download is stopped or cancelled.
					synchronized (downloadCancelled) {
						if (!downloadCancelled.get())
							publishDownloadEvent(STATUS_IN_PROGRESS, bundle);
					}
				}

				// Return true if download succeeded
				result = !downloadCancelled.get();
			}
		} catch (Exception e) {
			AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
			result = false;
		} finally {
			performCleanup(fileOutPutStream, bufferedOutPutStream, randomAccessFile);
		}

		return result;
	}

	/**
	 * Input stream and connection are closed in their own blocks, so a failure closing the output
	 * still releases them.
	 */
	private void performCleanup(FileOutputStream fileOutPutStream, BufferedOutputStream bufferedOutPutStream, RandomAccessFile randomAccessFile) {
		try {
			if (randomAccessFile != null) {
				randomAccessFile.close();
			} else {
				// The stream is closed even when the sync or the flush fails.
				try {
					if (fileOutPutStream != null) {
						fileOutPutStream.getFD().sync();
					}

					if (bufferedOutPutStream != null) {
						bufferedOutPutStream.flush();
					}
				} finally {
					if (bufferedOutPutStream != null) {
						bufferedOutPutStream.close();
					}
				}
			}
		} catch (IOException e) {
			AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
		}

		try {
			if (bufferedInputStream != null) {
				bufferedInputStream.close();
			}
		} catch (Exception e) {
			AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
		}

		if (urlConnection != null) {
			urlConnection.disconnect();
		}
	}

	private void configureURLConnection(String fileUrl) throws IOException {
		String filename = URLUtil.guessFileName(fileUrl, null, null);
		URL url = null;
		
		try {
			url = new URL(fileUrl);
			// A redirect or a spare switch replaces the connection, so the replaced one is released.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestMethod("GET");
			// 20 s to connect; reads may stall up to 900000 ms, i.e. 15 minutes.
			urlConnection.setConnectTimeout(20000);
			urlConnection.setReadTimeout(900000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(false);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("connection", "close");

			String in_progress_filename = String.format("%s_tmp", filename);

			outputFile = new File(downloadPath, in_progress_filename);

			// If the file has stalled because the network was lost, let's continue the download at the
			// file's size. Otherwise, start the download from zero bytes
			if (outputFile.exists()) {
				// An existing temp file means an interrupted earlier attempt; the Range header
				// asks only for the bytes after its current length.
				urlConnection.setAllowUserInteraction(true);
				urlConnection.setRequestProperty("Range",
						"bytes=" + outputFile.length() + "-");
			}

			urlConnection.connect();
		} catch (IOException e) {
			AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
			// On a connect failure, the download retries recursively with the spare URL when "999"
			// is a spare code and the spare URL is on another host, so a failing spare ends the
			// retries; otherwise the exception propagates.
			boolean isFallbackEnabled = url != null && !Utils.isEmptyString(spareUrl) && !spareUrl.contains(url.getHost());

			// Switch to the spare URL when the "999" spare code is enabled
			if (AppParameters.SPARE_APPLIANCE_CODES.contains("999")
                    && isFallbackEnabled) {
				// Reports the originally requested URL held in the field, not the URL that just
				// failed.
				notifyDownloadSwitchedToSpare(this.fileUrl, "999");
				configureURLConnection(spareUrl);
			} else {
				throw e;
			}
		}
	}

	private void notifyDownloadSwitchedToSpareIfAvailable(String fileUrl, int responseCode) throws IOException {
		Iterator<String> iterator = AppParameters.SPARE_APPLIANCE_CODES.iterator();

		while (iterator.hasNext()) {
			String code = iterator.next();

			// Codes are parsed as integers; a non-numeric code throws, which fails the download.
			// Only the first matching code triggers a switch.
			if (responseCode == Integer.parseInt(code)) {
				notifyDownloadSwitchedToSpare(fileUrl, code);
				configureURLConnection(spareUrl);
				break;
			}
		}
	}

	private void notifyDownloadSwitchedToSpare(String fileUrl, String code) {
		Map<String, String> parameter = new HashMap<>();

		parameter.put("fileUrl", fileUrl);
		parameter.put("errorCode", code);

        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.NOTIFY_SPARE_ACTIVATION_URL)
				.withParameters(parameter)
				.build()
				.callWebservice();
	}
}
