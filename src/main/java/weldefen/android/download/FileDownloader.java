package weldefen.android.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one file over HTTP into saveDir + fileName. One connection is used whatever the
 * thread count.
 */
public class FileDownloader {

	private static final String TAG = "FileDownloader";

	private static final int BLOCK = 8192;

	private static final int CONNECT_TIMEOUT = 10000;

	private static final int READ_TIMEOUT = 30000;

	private String url;

	private String saveDir;

	private String fileName;

	public FileDownloader(Context context, String url, String saveDir, String fileName, int threads) {
		this.url = url;
		this.saveDir = saveDir;
		this.fileName = fileName;
	}

	/**
	 * The Content-Length the server gives (-1 when it gives none).
	 *
	 * @throws IOException when the server cannot be reached or does not answer 200
	 */
	public int getFileSize() throws IOException {
		HttpURLConnection conn = open();
		try {
			return conn.getContentLength();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Reports the bytes so far after every 8 KB and at the end. A failed transfer calls
	 * onDownloadFailed and then throws, so that the caller does not take a partial file.
	 *
	 * @return the bytes written
	 * @throws IOException when the transfer fails
	 */
	public int download(DownloadProgressListener listener) throws IOException {
		int downloaded = 0;
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {
			File dir = new File(saveDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			conn = open();
			InputStream in = conn.getInputStream();
			out = new FileOutputStream(new File(saveDir + fileName));
			byte[] buffer = new byte[BLOCK];
			int reported = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				downloaded += count;
				if (downloaded - reported >= BLOCK) {
					listener.onDownloadSize(downloaded);
					reported = downloaded;
				}
			}
			out.close();
			out = null;
			listener.onDownloadSize(downloaded);
		} catch (IOException e) {
			Log.e(TAG, "download failed: " + url, e);
			listener.onDownloadFailed();
			throw e;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return downloaded;
	}

	private HttpURLConnection open() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		// a compressed answer would hide the length
		conn.setRequestProperty("Accept-Encoding", "identity");
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return conn;
	}
}
