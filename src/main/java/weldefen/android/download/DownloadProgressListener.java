package weldefen.android.download;

public interface DownloadProgressListener {

	/**
	 * @param size the bytes received so far
	 */
	void onDownloadSize(int size);

	void onDownloadFailed();
}
