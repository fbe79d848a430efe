/*
 * Turns the version check into dialogs for the user. checkVersion picks a maintenance or an update
 * dialog on the UI thread, and the update dialog's button starts download. download shows a
 * progress dialog, fetches the apk on a worker thread, and posts progress and the outcome back to
 * the UI thread. install then hands the saved file to the package installer. The worker thread and
 * the UI callbacks share the progress views and the downloadFailed field.
 */
package weldefen.android.version;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import weldefen.android.download.DownloadProgressListener;
import weldefen.android.download.FileDownloader;
import weldefen.android.shell.MetaData;
import weldefen.android.utils.AndroidUtils;
import weldefen.android.utils.RUtils;
import weldefen.android.utils.StringUtils;

/**
 * Tells the user of maintenance or of a new apk after login, and fetches and installs the apk
 * when asked. The download dialog shows the layout given to the constructor.
 */
public class ApkUpdateView {

	private Activity activity;

	private int layoutId;

	private AlertDialog downloadDialog;

	private ProgressBar pbProgress;

	private TextView tvProgress;

	/**
	 * Written by the worker thread and by the download listener, and reset at the start of each
	 * download run.
	 */
	private boolean downloadFailed;

	public ApkUpdateView(Activity activity, int layoutId) {
		this.activity = activity;
		this.layoutId = layoutId;
	}

	/**
	 * Maintenance: a dialog whose only button quits. A new apk: a dialog that offers it, with
	 * "quit game" beside "update" when it is forced, "later" when it is not. Otherwise nothing.
	 */
	public void checkVersion(final VersionInfo versionInfo) {
		// The dialogs must be built on the UI thread, and the caller may be on another thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Maintenance is checked first, so it hides any update flag.
				if (VersionInfo.Strategy.MAINTENANCE.equals(versionInfo.getStrategy())) {
					showMaintenance(versionInfo);
				} else if (versionInfo.isApkNeedUpdate()) {
					showUpdate(versionInfo);
				}
			}
		});
	}

	private void showMaintenance(VersionInfo versionInfo) {
		String message = versionInfo.getMessage();
		if (StringUtils.isEmpty(message)) {
			message = getString("hl_maintenance_message");
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setTitle(getString("hl_maintenance_title"))
		.setMessage(message)
		.setPositiveButton(getString("hl_quit_game"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				quit();
			}
		})
		.create();
		// Not cancelable, so Back cannot skip the dialog; the only way out is the quit button.
		dialog.setCancelable(false);
		dialog.show();
	}

	private void showUpdate(final VersionInfo versionInfo) {
		String message = versionInfo.getMessage();
		if (StringUtils.isEmpty(message)) {
			message = getString("hl_update_apk_message");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
		.setTitle(getString("hl_update_title"))
		.setMessage(message)
		.setPositiveButton(getString("hl_update_now"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				download(versionInfo);
			}
		});
		if (versionInfo.isApkForceUpdate()) {
			builder.setNegativeButton(getString("hl_quit_game"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					quit();
				}
			});
		} else {
			builder.setNegativeButton(getString("hl_update_later"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
		}
		AlertDialog dialog = builder.create();
		// Back cannot dismiss this dialog, so the user must press one of its two buttons.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Saves the apk into the shell's work dir on a worker thread, then hands it to the installer.
	 * After a failed download a forced update is offered again, so the user can retry or quit.
	 */
	private void download(final VersionInfo versionInfo) {
		// Inflated fresh for each download, so pbProgress and tvProgress point at the views of the
		// current dialog.
		View view = activity.getLayoutInflater().inflate(layoutId, null);
		pbProgress = (ProgressBar) view.findViewById(RUtils.getViewId("hl_update_progress"));
		tvProgress = (TextView) view.findViewById(RUtils.getViewId("hl_update_progress_txt"));
		pbProgress.setProgress(0);
		tvProgress.setText("0%");
		downloadDialog = new AlertDialog.Builder(activity)
		.setTitle(getString("hl_update_downloading"))
		.setView(view)
		.create();
		downloadDialog.setCancelable(false);
		downloadDialog.show();

		// The apk is saved as external storage/GameDir/Source/GameCode.apk, and install later
		// reads the same path.
		final String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ MetaData.GameDir + "/" + MetaData.Source + "/";
		final String fileName = MetaData.GameCode + ".apk";
		new Thread(new Runnable() {

			@Override
			public void run() {
				downloadFailed = false;
				int length = -1;
				int downloaded = 0;
				try {
					FileDownloader loader = new FileDownloader(activity.getApplicationContext(),
							versionInfo.getApkUrl(), saveDir, fileName, 1);
					length = loader.getFileSize();
					// A final copy, so the listener's runnable can read the size reported before
					// the download started.
					final int total = length;
					downloaded = loader.download(new DownloadProgressListener() {

						@Override
						public void onDownloadSize(final int size) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Percent of the reported size, computed in long math so large
									// sizes don't overflow: 5,000,000 of 20,000,000 bytes gives
									// 25. An unknown size (0 or less) keeps the bar at 0.
									int percent = total > 0 ? (int) (size * 100L / total) : 0;
									pbProgress.setProgress(percent);
									tvProgress.setText(percent + "%");
								}
							});
						}

						@Override
						public void onDownloadFailed() {
							downloadFailed = true;
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					downloadFailed = true;
				}
				// A short count also counts as a failure: if the server reported 1000 bytes and
				// 900 arrived, failed is true. If getFileSize threw, length stays -1, but
				// downloadFailed is already set.
				final boolean failed = downloadFailed || downloaded < length;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						downloadDialog.dismiss();
						if (failed) {
							AndroidUtils.showToast(activity, getString("hl_update_download_failed"),
									Toast.LENGTH_SHORT);
							// Only a forced update loops back to its dialog; an optional update
							// just ends with the toast.
							if (versionInfo.isApkForceUpdate()) {
								showUpdate(versionInfo);
							}
						} else {
							install(new File(saveDir + fileName));
						}
					}
				});
			}
		}).start();
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK starts the installer in a task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	private void quit() {
		// Ends the whole process rather than finishing the activity, so no part of the game keeps
		// running.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	private String getString(String name) {
		// A name missing from R gives -1, and getString throws for that id.
		return activity.getResources().getString(RUtils.getStringId(name));
	}
}
