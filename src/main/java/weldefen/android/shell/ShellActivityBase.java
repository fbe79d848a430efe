/*
 * Boots a game packaged as a separate jar and native library, then hosts it inside this activity.
 * onCreate fills in MetaData defaults and starts start() on a worker thread. If the resource
 * archive has not been unpacked for this version name, it is found in assets or the work
 * directory, or downloaded, and then unpacked. Next a login runs through Pay_Connection, and any
 * patches that login lists are downloaded and unpacked. postLogin then copies the jar and
 * libgame.so into the app's data directory, loads the game class with a DexClassLoader and hands
 * it this activity and a Bundle of session data. Progress and dialogs reach the UI through
 * mHandler, and lifecycle calls are forwarded to the loaded game object by reflection.
 */
package weldefen.android.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;

import dalvik.system.DexClassLoader;

import weldefen.android.api.WeldeFenContext;
import weldefen.android.download.DownloadProgressListener;
import weldefen.android.download.FileDownloader;
import weldefen.android.http.HttpConnection;
import weldefen.android.http.SharePostMethod;
import weldefen.android.platform.base.WeldeFenActiveCodeActivity;
import weldefen.android.platform.base.LoginEvent;
import weldefen.android.platform.base.Pay_Connection;
import weldefen.android.platform.base.Pay_Factory;
import weldefen.android.user.LoginInfo;
import weldefen.android.user.UserInfo;
import weldefen.android.user.UserService;
import weldefen.android.user.UserSession;
import weldefen.android.utils.AndroidUtils;
import weldefen.android.utils.CollectionUtils;
import weldefen.android.utils.FileUtils;
import weldefen.android.utils.JSONUtils;
import weldefen.android.utils.MD5;
import weldefen.android.utils.PreferenceUtils;
import weldefen.android.utils.RUtils;
import weldefen.android.utils.StringUtils;
import weldefen.android.version.ApkUpdateView;
import weldefen.android.version.GameVersionInfo;
import weldefen.android.version.VersionInfo;
import weldefen.android.view.ActivityBase;
import weldefen.android.view.billing.InvoiceActivity;
import weldefen.android.view.billing.PackageActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Subclasses supply restart() and may override onUpdate(), which the base calls for a forced APK
 * update and leaves empty.
 */
public abstract class ShellActivityBase extends FragmentActivity {
	
	public static final String TAG = "ShellActivity";
	
	/**
	 * Message codes read by mHandler: each selects one loading-screen change or one dialog, and
	 * PROCESS carries a percentage in arg1.
	 */
	protected static final int CLOSE = 0;
	
	protected static final int UNZIP_LOCAL_PROCESS = 1;
	
	protected static final int DOWNLOAD_PATCH = 2;
	
	protected static final int PROCESS = 3;
	
	protected static final int INSTALL_PATCH = 4;
	
	protected static final int INIT_SDK = 5;
	
	protected static final int SDCARD_TIP = 6;
	
	protected static final int NO_NET_TIP = 7;
	
	protected static final int UPDATE_NO_WIFI_TIP = 8;
	
	protected static final int DOWNLOAD_RES_NO_WIFI_TIP = 9;
	
	/**
	 * Social service built in initUmeng; onActivityResult reads its SSO handler, so it stays null
	 * until start() has run on the UI thread.
	 */
	private UMSocialService controller;
	
	/**
	 * Game activity class loaded in LoadAPK; while it is null, invokeGame skips forwarding
	 * lifecycle calls.
	 */
	protected Class mActivityClass;

	/**
	 * Instance of mActivityClass made with its no-argument constructor, used as the receiver of
	 * every reflective call.
	 */
	protected Object mActivityInstance;
	
	/**
	 * External storage path GameDir/Source/ ending with a slash, so file names are appended to it
	 * directly.
	 */
	protected String workDir;
	
	/**
	 * Created in start() on the UI thread and used by the login success callback to check the
	 * version info.
	 */
	protected ApkUpdateView mApkUpdateView = null;
	
	private ImageView ivLoading;
	
	private LinearLayout llLoadingContainer;
	
	private ImageView ivTips;
	
	private TextView resLoadingTxt;
	
	//记录当前游戏的状态    是否暂停
	public static boolean isGamePause=true;
	
	/**
	 * dispatchMessage runs handleMessage at once on the caller's thread, not on the looper, which
	 * is why each show and close method below posts its UI work with runOnUiThread.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLOSE:
				closeResLoading();
				break;
			case UNZIP_LOCAL_PROCESS:
				showUnZipLocalLoading();
				break;
			case DOWNLOAD_PATCH:
				showDownPatchLoading();
				break;
			case PROCESS:
				showProcess(msg.arg1);
				break;
			case INSTALL_PATCH:
				showInstallPatchLoading();
				break;
			case INIT_SDK:
				showInitSdkLoading();
				break;
			case SDCARD_TIP:
				showNoSdcardTip();
				break;
			case NO_NET_TIP:
				showNoNetTip();
				break;
			case UPDATE_NO_WIFI_TIP:
				// The no-Wi-Fi update dialog needs the login result so its continue button can run
				// updateGame and postLogin with it.
				LoginInfo loginInfo = (LoginInfo) msg.obj;
				showUpdateNoWifiTip(loginInfo);
				break;
			case DOWNLOAD_RES_NO_WIFI_TIP:
				showResDownloadNoWifiTip();
				break;
			}
		}
		
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PreferenceUtils and RUtils are set up first because every later step reads flags or
		// resource ids through them.
		PreferenceUtils.instance(getApplicationContext());
		// Resource ids are resolved by name against the app's own R class, so this shell code can
		// run under any package name.
		RUtils.init(this.getApplication().getPackageName() + ".R");

		
		setContentView(RUtils.getLayoutId("main"));
		
		// MetaData values read here may be empty; the lines below fill in a default game
		// directory, jar name and game activity class, and those defaults depend on Site.
		MetaData.init(this);
		//读取游戏配置
		MetaData.GameDir = !StringUtils.isEmpty(MetaData.GameDir) ? MetaData.GameDir : (Site.isTaoMee() ? "taomee" : "weldefen");
		MetaData.GameJarName = !StringUtils.isEmpty(MetaData.GameJarName) ? MetaData.GameJarName : "dragonattack.jar";
		MetaData.GameActivityName = !StringUtils.isEmpty(MetaData.GameActivityName) ? MetaData.GameActivityName : (Site.isTaoMee() ? "com.taomee.dzlz.GameActivity" : "com.weldefen.dragonattack.CaiZhuActivity");
		
		Log.e(TAG, MetaData.GameDir);
		
		// Everything unpacked or downloaded lives under this directory, which is why start()
		// refuses to go on without mounted external storage.
		workDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MetaData.GameDir+ "/" + MetaData.Source + "/";
		Log.d(TAG, "workDir : " + workDir);
		// start() runs off the UI thread after a half-second pause, so the main layout is shown
		// before the storage and network checks.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// An interrupt lands in the catch, which only prints it, so start() is then
					// skipped.
					Thread.sleep(500);
					start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Runs on a worker thread, or on the UI thread when the no-network dialog's retry button calls
	 * it again. It stops with a dialog if storage is missing or there is no network, and otherwise
	 * sets up the SDK objects on the UI thread before choosing between login and resource setup.
	 */
	protected void start() {
		//检查是否有SDcard
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// A new Message is built for each dispatch because dispatchMessage does not recycle
			// it.
			Message msg = new Message();
			msg.what = SDCARD_TIP;
			mHandler.dispatchMessage(msg);
			return ;
		}
		//检查是否有网络
		if(!AndroidUtils.instance().isOpenNetwork(this)){
			Message msg = new Message();
			msg.what = NO_NET_TIP;
			mHandler.dispatchMessage(msg);
			return ;
		};
		
		// ApkUpdateView, the analytics and social setup, and the payment object are made on the UI
		// thread; the payment factory receives this activity.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mApkUpdateView = new ApkUpdateView(ShellActivityBase.this, RUtils.getLayoutId("hl_update"));
				
				initUmeng();
				
				UserSession.instance().init(getApplicationContext());
				WeldeFenContext.instance().init(getApplicationContext());
				
				// Pay_Connection.Instance must be set before preLogin, which calls
				// Instance.preLogin().
				Pay_Connection.Instance = Pay_Factory.factory(ShellActivityBase.this);
				Pay_Connection.Instance.init();
				Pay_Connection.Instance.registerLogoutListener();
				//如果之前已经解压过游戏包，则直接进入游戏
				if(loadZip()){
					// The resources for this version name are already unpacked, so the code goes
					// straight to login.
					preLogin();
				}else{//否则，检查是否有游戏资源的补丁，没有重新下载
					// Unpacking is moved to a Timer thread so this UI-thread runnable returns at
					// once; a failure there is only printed.
					TimerTask task = new TimerTask() {
						
						@Override
						public void run() {
							try {
								initResPatch();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					};
					Timer timer = new Timer();
					timer.schedule(task, 100);
				}
			}
			
		});
		
	}
	
	/**
	 * True once unZipResPatch has finished for the current MetaData.VersionName, so a new version
	 * name unpacks the resource archive again.
	 */
	protected boolean loadZip() {
		return PreferenceUtils.instance().getBoolean(MetaData.VersionName+".loaded",false);
	}
	
	/**
	 * Looks for the resource archive first among the asset root files and then in workDir, and
	 * downloads it only over Wi-Fi. Without Wi-Fi it shows a dialog and returns, and that dialog's
	 * continue button does the download and unpack itself.
	 */
	private void initResPatch() throws Exception {
		boolean hasPatch = false;
		boolean isAssetsRes = false;
		// Only the asset root is listed, so an archive in an asset subfolder is not found.
		String[] assetFiles = this.getAssets().list("");
		Log.e(TAG, String.valueOf(assetFiles.length));
		for(String filename : assetFiles){
			Log.e(TAG, filename);
			if(filename.equals(MetaData.GameApkName)){
				hasPatch = true;
				isAssetsRes = true;
			}
		}
		// An archive already in workDir, for example one downloaded on an earlier run whose
		// unpacking did not finish, is reused without a new download.
		if(!hasPatch){
			File patchFile = new File(workDir + MetaData.GameApkName);
			if(patchFile.exists()){
				hasPatch = true;
			}
		}
		
		// Reaching this point without an archive means downloading from the resource host.
		if(!hasPatch){
			if(!AndroidUtils.instance().isWifiConnected(this)){
				Message msg = new Message();
				msg.what = DOWNLOAD_RES_NO_WIFI_TIP;
				mHandler.dispatchMessage(msg);
				return;
			}else{
				downloadResPatch();
			}
		}
		
		// isAssetsRes stays false after a download, so the freshly downloaded file in workDir is
		// the one unpacked.
		unZipResPatch(isAssetsRes);
	}
	
	/**
	 * The loaded flag is written only after the unpack and the version read both return, so an
	 * exception in the unpack leaves it false and the next launch tries again.
	 */
	private void unZipResPatch(boolean fromAssets) throws Exception{
		readByZipInputStream(MetaData.GameApkName, workDir, fromAssets);
		readGameVersion();
		PreferenceUtils.instance().putBoolean(MetaData.VersionName+".loaded", true);
		preLogin();
	}
	
	/**
	 * Downloads the resource archive under a hidden temporary name and renames it to GameApkName
	 * afterwards. The rename follows download(), so the final name appears only after that call
	 * returns. Any exception shows a toast, closes the loading panel and is rethrown to the
	 * caller.
	 */
	private void downloadResPatch() throws Exception{
		Message msg = new Message();
		msg.what = DOWNLOAD_PATCH;
		mHandler.dispatchMessage(msg);
		
		String url = "http://"+MetaData.ResHostName+"/"+MetaData.GameCode+"/resPatch/"+MetaData.GameApkName;
		Log.e(TAG, "resPatch Url : " + url);
		// The leading dot hides the partial file, and putting the version name in it keeps
		// separate versions from sharing one partial file.
		String tempFileName = "."+MetaData.VersionName+".temp";
		FileDownloader resPatchLoader = null;
		final double length;
		try {
			// 利用下载框架下载更新包
			resPatchLoader = new FileDownloader(getApplicationContext(), url, workDir, tempFileName, 1);
			
			Log.d(TAG, "WorkDir:" + workDir + "\tfileName:" + tempFileName);
			
			// Read once before the download begins so each progress callback can divide by it.
			length = resPatchLoader.getFileSize();
			resPatchLoader.download(new DownloadProgressListener() {
				
				@Override
				public void onDownloadSize(int size) {
					// length is a double, so the division is not integer division: 512000 of
					// 1024000 bytes gives 0.5, which becomes arg1 = 50.
					double progress = size/length;

					Log.i(TAG, "post Progress " + progress + "%\t" + "size:" + size + "\t" + "length:" + length);

					Message msg = new Message();
					msg.what = PROCESS;
					msg.arg1 = (int) (progress * 100);
					mHandler.dispatchMessage(msg);
				}
				
				@Override
				public void onDownloadFailed() {
					Log.i(TAG, "onDownloadFailed");
					AndroidUtils.showToast(ShellActivityBase.this, 
							getResources().getString(RUtils.getStringId("hl_res_down_failed")), 
							Toast.LENGTH_LONG);
					Message msg = new Message();
					msg.what = CLOSE;
					mHandler.dispatchMessage(msg);
				}
			});
			// initResPatch looks for the archive under this final name, so the rename is what lets
			// a later launch skip the download.
			File file = new File(workDir + tempFileName);
            file.renameTo(new File(workDir + MetaData.GameApkName));
		} catch (Exception e) {
			e.printStackTrace();
			AndroidUtils.showToast(ShellActivityBase.this, 
					getResources().getString(RUtils.getStringId("hl_res_down_failed")), 
					Toast.LENGTH_LONG);
			Message msg1 = new Message();
			msg1.what = CLOSE;
			mHandler.dispatchMessage(msg1);
			// Rethrown so that the showResDownloadNoWifiTip task does not go on to unZipResPatch.
			throw e;
		}
	}
	
	/**
	 * Reads the first line of res/version under the game code folder as a float into
	 * MetaData.GameVersion and stores it as "gameVersion". If the file is missing or the line is
	 * not a number, the exception is only printed and the earlier value is kept.
	 */
	private void readGameVersion() {
		Log.d(TAG, "read game version from version file");
		try {
			// workDir already ends with a slash, so the path has a doubled separator, which File
			// accepts.
			File file = new File(workDir + "/" + MetaData.GameCode + "/res/version");
			BufferedReader reader = new BufferedReader(new FileReader(file));			
			MetaData.GameVersion = Float.parseFloat(reader.readLine().trim());
			PreferenceUtils.instance().putFloat("gameVersion", MetaData.GameVersion);
			Log.d(TAG, "GameVersion: " + MetaData.GameVersion);
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run on the UI thread before onActivityResult, because it sets the controller field that
	 * method dereferences.
	 */
	private void initUmeng() {
		MobclickAgent.onError(this);
		MobclickAgent.updateOnlineConfig(this);
		controller =  UMServiceFactory.getUMSocialService(TAG, RequestType.SOCIAL);
		controller.getConfig().setSinaSsoHandler(new SinaSsoHandler());
	}
	
	/**
	 * Registers exactly one login listener and then starts the login through the payment
	 * connection. On success, a maintenance strategy stops the flow after the version check, a
	 * forced APK update calls onUpdate, an empty patch list goes straight to postLogin, and
	 * otherwise patches are installed first, over Wi-Fi or after the user confirms.
	 */
	private void preLogin() {
		// Clearing first means a retry, or a second call, does not leave an earlier listener to
		// fire twice.
		LoginEvent.clear();
		LoginEvent.add(new LoginEvent.LoginListener(){

			@Override
			public void onFailed(JSONObject reason) {
				AndroidUtils.showToast(ShellActivityBase.this, 
						getResources().getString(RUtils.getStringId("network_error")), 
						Toast.LENGTH_LONG);
				Message msg = new Message();
				msg.what = CLOSE;
				mHandler.dispatchMessage(msg);
			}
			@Override
			public void onSuccessed(final LoginInfo loginInfo) {
				// checkVersion runs before the strategy test, so a maintenance notice can be shown
				// and the flow then simply stops.
				mApkUpdateView.checkVersion(loginInfo.versionInfo);
				if (VersionInfo.Strategy.MAINTENANCE.equals(loginInfo.versionInfo.getStrategy())) {
					return;
				}
				// Both conditions are needed: an APK update that is needed but not forced falls
				// through to the patch handling.
				if(loginInfo.versionInfo.isApkNeedUpdate() && loginInfo.versionInfo.isApkForceUpdate()){
					onUpdate();
				} else if (CollectionUtils.isEmpty(loginInfo.gameVersionList)){
					// No patches are listed, so the game is launched with what is already on disk.
					postLogin(loginInfo);
				} else{
					// Patches are not downloaded over a mobile connection without the user's
					// consent through the no-Wi-Fi dialog.
					if(!AndroidUtils.instance().isWifiConnected(ShellActivityBase.this)){
						Message msg = new Message();
						msg.what = UPDATE_NO_WIFI_TIP;
						msg.obj = loginInfo;
						mHandler.dispatchMessage(msg);
					}else{
						// 游戏更新
						TimerTask task = new TimerTask() {
							
							@Override
							public void run() {
								try {
									updateGame(loginInfo);
									postLogin(loginInfo);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
						};
						// postLogin runs after updateGame only when no exception escapes, so a
						// failed patch never launches the game.
						Timer timer = new Timer();
						timer.schedule(task, 100);
					}
				}
			}
		});
		Pay_Connection.Instance.preLogin();
	}
	
	/**
	 * Downloads every listed patch first, then unpacks them in list order. The progress text runs
	 * 0 to 100 once over the downloads and again over the unpacking. Any failure is rethrown, so
	 * the caller skips postLogin.
	 */
	private void updateGame(LoginInfo loginInfo) throws Exception {
		try {
			Message msg = new Message();
			msg.what = DOWNLOAD_PATCH;
			mHandler.dispatchMessage(msg);
			
			// number and idx let downloadGamePatch place each archive's progress within the whole
			// run.
			int number = CollectionUtils.size(loginInfo.gameVersionList);
			int idx = 0;
			for(GameVersionInfo verInfo : loginInfo.gameVersionList){
				++idx;
				Log.d(TAG, "downloadGamePatch: " + verInfo.getFileName());
				downloadGamePatch(verInfo,workDir, number, idx );
			}
			Message msg1 = new Message();
			msg1.what = INSTALL_PATCH;
			mHandler.dispatchMessage(msg1);
			
			// Total entries across all patches, taken from the count in each file name, so the
			// unpack percentage covers the whole set rather than restarting at each archive.
			int totalFiles=0;
			
			for(GameVersionInfo verInfo : loginInfo.gameVersionList){
				totalFiles += getFileNumbers(verInfo.getFileName());
			}
			
			int loadedFiles = 0;
			// Example: with patches of 30 and 70 files, the second starts at loadedFiles = 30, and
			// its first file shows 31 of 100, that is 31%.
			for(GameVersionInfo verInfo : loginInfo.gameVersionList){
				Log.d(TAG, "unPackPatch: " + verInfo.getFileName());
				try {
					unPackPatch(verInfo.getFileName(), workDir, totalFiles, loadedFiles);
					loadedFiles += getFileNumbers(verInfo.getFileName());
					readGameVersion();
					// After the version file is read, the stored "gameVersion" is overwritten with
					// this patch's listed version, so the list value wins over the file.
					PreferenceUtils.instance().putFloat("gameVersion", verInfo.getVersion());
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
			
			Message msg2 = new Message();
			msg2.what = CLOSE;
			mHandler.dispatchMessage(msg2);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Static, so it is shared by every instance, and each downloadGamePatch call replaces it.
	 */
	private static FileDownloader gamePatchLoader;
	public void downloadGamePatch(GameVersionInfo version, String workDir, int number, int idx) throws Exception {
		final String fileName = version.getFileName();
		try {
			gamePatchLoader = new FileDownloader(
					getApplicationContext(), version.getZipUrl(), workDir, fileName, 1);
			final double length;
			
			Log.d(TAG, "WorkDir:" + workDir + "\tfileName:" + fileName);
			
			length = gamePatchLoader.getFileSize();
			gamePatchLoader.download(new DownloadProgressListener() {
				
				@Override
				public void onDownloadSize(int size){
					// Each archive takes an equal share of the bar: with number = 3 and idx = 2,
					// half of the second file gives 0.5/3 + 1/3 = 0.5, that is 50%.
					double progress = size/length/number; 
					progress += (double)(idx-1)/number;

					Log.i(TAG, "post Progress " + progress + "%\tsize:" + size);

					Message msg = new Message();
					msg.what = PROCESS;
					msg.arg1 = (int) (progress * 100);
					mHandler.dispatchMessage(msg);
				}
				
				@Override
				public void onDownloadFailed() {
					Log.i(TAG, "onDownloadFailed");
					AndroidUtils.showToast(ShellActivityBase.this, 
							getResources().getString(RUtils.getStringId("hl_update_download_failed")), 
							Toast.LENGTH_SHORT);
					Message msg = new Message();
					msg.what = CLOSE;
					mHandler.dispatchMessage(msg);
				}
				
			});
		} catch(Exception e) {
			e.printStackTrace();
			AndroidUtils.showToast(ShellActivityBase.this, 
					getResources().getString(RUtils.getStringId("hl_update_download_failed")), 
					Toast.LENGTH_SHORT);
			Message msg = new Message();
			msg.what = CLOSE;
			mHandler.dispatchMessage(msg);
			throw e;
		}
	}
	
	/**
	 * Refreshes the gold package in the background, copies libgame.so and the game jar into the
	 * app's data directory once per version name, packs the session and host data into a Bundle,
	 * and loads the game on the UI thread.
	 */
	public void postLogin(final LoginInfo loginInfo) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
	                // Runs on its own thread so the network call does not hold up the game launch;
	                // a failure is only printed.
	                WeldeFenContext.instance().getPayProxy().getGoldPackage(loginInfo.userInfo.getScreenName(), loginInfo.userInfo.getAccessToken(), false);      
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		final String packName = this.getApplicationContext().getPackageName();
		try{
			// The copy flags are keyed by version name, so each version copies at most once here;
			// unPackPatch copies again after any patch.
			boolean copysofor = PreferenceUtils.instance().getBoolean(MetaData.VersionName+".copysofor", false);
			Log.d(TAG, "copysofor: " + copysofor);
			if(!copysofor){
				// A failed copy is printed and the flag stays unset, so the next launch tries the
				// copy again; loading still goes ahead with whatever file is already there.
				FileUtils.copyfile(new File(workDir + MetaData.GameCode + "/libs/libgame.so"),
						new File("/data/data/" + packName + "/libgame.so"),true);
				PreferenceUtils.instance().putBoolean(MetaData.VersionName+".copysofor", true);
			}
			boolean copydexfor = PreferenceUtils.instance().getBoolean(MetaData.VersionName+".copydexfor", false);
			Log.d(TAG, "copydexfor: " + copydexfor);
			if(!copydexfor){
				FileUtils.copyfile(new File(workDir + MetaData.GameCode + "/" + MetaData.GameJarName),
						new File("/data/data/" + packName + "/" + MetaData.GameJarName),true);
				PreferenceUtils.instance().putBoolean(MetaData.VersionName+".copydexfor", true);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		// These keys are what the game reads in its onCreate, and workDir points at the game code
		// folder rather than the shell's own directory.
		final Bundle paramBundle = new Bundle();
		paramBundle.putString("screenName", loginInfo.userInfo.getScreenName());
		paramBundle.putString("nickName", loginInfo.userInfo.getNickName());
		paramBundle.putString("password", loginInfo.userInfo.getPassword());
		paramBundle.putString("accessToken", loginInfo.userInfo.getAccessToken());
		paramBundle.putBoolean("newUser", loginInfo.userInfo.isNewUser());
		paramBundle.putString("source", MetaData.Source);
		paramBundle.putString("gameHost", MetaData.GameHostName);
		paramBundle.putString("platHost", MetaData.PayHostName);
		paramBundle.putString("workDir", workDir + MetaData.GameCode + "/");
		paramBundle.putString("gameVersion", String.valueOf(MetaData.GameVersion));
		paramBundle.putString("apkVerionName", String.valueOf(MetaData.VersionName));
		paramBundle.putString("gameAreas", JSONUtils.fromList(loginInfo.gameAreaList).toString());
		// Marks the launch as coming from this shell.
		paramBundle.putBoolean("KEY_START_FROM_OTHER_ACTIVITY", true);
		Log.e(TAG, JSONUtils.fromList(loginInfo.gameAreaList).toString());
		//LoadAPK
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The jar is loaded from the app's data directory, where postLogin or unPackPatch
				// copied it, and that same directory holds the optimized dex output.
				String dexpath = "/data/data/" + packName + "/" + MetaData.GameJarName;
				String dexoutputpath = "/data/data/" + packName + "/";
				LoadAPK(paramBundle, dexpath, dexoutputpath);
			}
		});
	}

	/**
	 * Loads MetaData.GameActivityName from the jar, creates it with its no-argument constructor,
	 * passes this activity to setActivity(Activity) and then calls onCreate(Bundle). Both methods
	 * must be declared on that class itself, because getDeclaredMethod does not search
	 * superclasses. Any failure is only printed, so the screen stays on the shell layout.
	 */
	public void LoadAPK(Bundle paramBundle, String dexpath, String dexoutputpath) {
		Log.d(TAG, "Load Apk from dexpath: " + dexpath	+ ", dexoutputpath: " + dexoutputpath);
		// The system class loader is the parent, so the game jar resolves framework classes, but
		// not this app's own classes, through it.
		ClassLoader parentClassLoader = ClassLoader.getSystemClassLoader();
		DexClassLoader dexClassLoader = new DexClassLoader(dexpath,
				dexoutputpath, null, parentClassLoader);
		try {
			// The class is stored before the constructor call, so if construction fails invokeGame
			// still runs with a null instance and its exception is printed.
			Class gameClass = dexClassLoader.loadClass(MetaData.GameActivityName);
			this.mActivityClass = gameClass;

			Constructor constructor = gameClass.getConstructor();
			Object instance = constructor.newInstance();
			Log.d(TAG, "instance = " + instance);
			this.mActivityInstance = instance;
			
			Method setActivityMethod = gameClass.getDeclaredMethod(
					"setActivity", Activity.class);
			// setAccessible allows these methods to be called even when they are not public.
			setActivityMethod.setAccessible(true);
			setActivityMethod.invoke(instance, this);

			Method onCreateMethod = gameClass.getDeclaredMethod("onCreate",
					Bundle.class);
			onCreateMethod.setAccessible(true);
			onCreateMethod.invoke(instance, paramBundle);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads an entry count from an archive name: the text after the last underscore, up to ".hl",
	 * parsed as an int. So "_120.hl" gives 120 if substringBefore cuts at that marker. If parsing
	 * fails, the result stays 1, so the percentage divisors are never zero.
	 */
	private int getFileNumbers(String archive){
		int i=1;
		try {
			// With no underscore, lastIndexOf returns -1 and the whole name is parsed, which
			// normally fails and leaves 1.
			int idx = archive.lastIndexOf("_");
			i = Integer.parseInt(StringUtils.substringBefore(archive.substring(idx+1), ".hl"));
		} catch (Exception e) {
			
		}
		return i;
	}
	
	/**
	 * Unpacks the resource archive from assets or workDir into decompressDir and reports progress
	 * after each file. Afterward it creates a .nomedia file under the game's res folder and closes
	 * the loading panel. I/O errors propagate, and the stream is closed in the finally block.
	 */
	public void readByZipInputStream(String archive, String decompressDir, boolean fromAssets) throws FileNotFoundException, IOException {
		Message msg = new Message();
		msg.what = UNZIP_LOCAL_PROCESS;
		mHandler.dispatchMessage(msg);
		int files = 0;
		// The count comes from the file name, so the percentage is only as accurate as that name;
		// showProcess caps anything above 100.
		int totalFiles = getFileNumbers(archive);
		InputStream is;
		if(fromAssets){
			is = getAssets().open(archive);
		}else{
			is = new FileInputStream(new File(workDir + archive));
		}
		
		// The CRC32 is kept as the bytes are read, but nothing in this method reads its value.
		CheckedInputStream csumi = new CheckedInputStream(is, new CRC32());
		ZipInputStream zipIn = new ZipInputStream(csumi);
		BufferedInputStream bi = new BufferedInputStream(zipIn);
		ZipEntry ze;
		try {
			while ((ze = zipIn.getNextEntry()) != null) {
				String entryName = ze.getName();
				// An entry whose name leads outside decompressDir throws before any file is
				// created, which ends the whole unpack.
				checkEntry(decompressDir, entryName);
				if (ze.isDirectory()) {
					File decompressDirFile = new File(decompressDir + "/" + entryName);
					if (!decompressDirFile.exists()) {
						decompressDirFile.mkdirs();
					}
					// Directory entries add to the count without a progress message, so the next
					// file's percentage includes them.
					files++;
				} else {
					Log.d(TAG, "zip to :" + decompressDir + "/" + entryName);
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(decompressDir + "/" + entryName));
					try {
						int readCount = 0;
						byte[] buffer = new byte[8192];
						while ((readCount = bi.read(buffer)) != -1) {
							bos.write(buffer, 0, readCount);
						}
					} finally {
						bos.close();
					}
					files++;

					Message msg1 = new Message();
					msg1.what = PROCESS;
					Log.d(TAG, "files: " + files + ", totalFile: " + totalFiles + ", process=" + files/totalFiles);
					// The cast to double comes before the division: 3 of 8 files gives 37, whereas
					// integer division would show 0 until the end.
					msg1.arg1 = (int)((double)files/totalFiles*100);
					mHandler.dispatchMessage(msg1);
				}
			}
		} finally {
			bi.close();
		}
		// The .nomedia marker keeps the media scanner from indexing the game's images and sounds.
		FileUtils.createNewFile(this.workDir + MetaData.GameCode + "/res", ".nomedia");
		Message msg2 = new Message();
		msg2.what = CLOSE;
		mHandler.dispatchMessage(msg2);
	}
	
	/**
	 * Unpacks one downloaded patch over workDir and then copies libgame.so and the jar to the data
	 * directory every time. Progress starts from loadedFiles, the count of earlier patches, so
	 * that several patches share one percentage. Unlike readByZipInputStream, it neither shows a
	 * loading step nor closes the panel; updateGame does both.
	 */
	public void unPackPatch(String fileName, String workDir, int totalFiles, int loadedFiles) throws FileNotFoundException, Exception {
		// The workDir parameter hides the field and must end with a separator, since entry names
		// are appended to it directly.
		int files = loadedFiles;
		File file = new File(workDir + fileName);
		InputStream is = new FileInputStream(file);
		CheckedInputStream csumi = new CheckedInputStream(is, new CRC32());
		ZipInputStream zipIn = new ZipInputStream(csumi);
		BufferedInputStream bi = new BufferedInputStream(zipIn);
		ZipEntry ze;
		try {
			while ((ze = zipIn.getNextEntry()) != null) {
				String entryName = ze.getName();
				// The same containment check as the resource unpack, made against the patch target
				// directory.
				checkEntry(workDir, entryName);
				if (ze.isDirectory()) {
					File decompressDirFile = new File(workDir + entryName);
					if (!decompressDirFile.exists()) {
						decompressDirFile.mkdirs();
					}
				} else {
					Log.d(TAG, "zip to :" + workDir + entryName);
					// A patch file overwrites any existing file with the same path, which is how a
					// patch replaces resources.
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(workDir + entryName));
					try {
						int readCount = 0;				
						byte[] buffer = new byte[1024];
						while ((readCount = bi.read(buffer)) != -1) {
							bos.write(buffer, 0, readCount);
						}
					} finally {
						bos.close();
					}
					files++;

					Message msg = new Message();
					msg.what = PROCESS;
					Log.d(TAG, "files: " + files + ", totalFile: " + totalFiles + ", process=" + files/totalFiles);
					msg.arg1 = (int)((double)files/totalFiles*100);
					mHandler.dispatchMessage(msg);
				}
			}
		} finally {
			bi.close();
		}
		// 解压完成之后，把so文件和lib复制到对应路径
		final String packName = this.getApplicationContext().getPackageName();
		// The copy is repeated here because a patch may replace the jar or library; a copy failure
		// is printed but does not fail the patch.
		try {
			FileUtils.copyfile(new File(workDir + MetaData.GameCode + "/libs/libgame.so"),
                    new File("/data/data/"+packName+"/libgame.so"),true);
			FileUtils.copyfile(new File(workDir + MetaData.GameCode + "/" + MetaData.GameJarName),
                    new File("/data/data/"+packName+"/"+MetaData.GameJarName),true);
			FileUtils.createNewFile(workDir + MetaData.GameCode + "/res", ".nomedia");
        }catch(Exception ex){
            ex.printStackTrace();
        }
	}
	
	/**
	 * An archive entry must unpack inside dir: a name that climbs out of it stops the unpacking.
	 */
	private static void checkEntry(String dir, String entryName) throws IOException {
		// A separator is appended to both paths so that root "/a/b/" does not accept the sibling
		// "/a/bc"; an entry that resolves to dir itself still passes.
		String root = new File(dir).getCanonicalPath() + File.separator;
		// Example: with dir "/sdcard/g/s/", the entry "../../x" resolves to "/sdcard/x/", which
		// does not start with the root, so IOException is thrown.
		if (!new File(dir, entryName).getCanonicalPath().concat(File.separator).startsWith(root)) {
			throw new IOException("zip entry outside " + dir + ": " + entryName);
		}
	}
	
	/**
	 * Receives the role and area chosen in the game, records the area for later share requests,
	 * and refreshes the gold package when the area id is above 1.
	 */
	public void loginCallBack(Bundle bundle) {
		// 记录角色名、角色id、区号
		String roleName = bundle.getString("roleName");
		int roleId = bundle.getInt("roleId");
		// The default of 1 applies when the Bundle has no areaId; area 1 skips the refresh below.
		final int areaId = bundle.getInt("areaId", 1);
		UserService.instance().setAreaId(areaId);
		
		Log.d(TAG, "RoleName: " + roleName + ", RoleId: " + roleId + ", AreaId: " + areaId);
		if(areaId > 1){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						UserInfo userInfo = UserSession.instance().buildCachedUserInfoForce();
			            WeldeFenContext.instance().getPayProxy().getGoldPackage(userInfo.getScreenName(), userInfo.getAccessToken(), false);      
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	public void openUserProfile(Bundle bundle) {
		ActivityBase.show(this, InvoiceActivity.class);
	}
	
	/**
	 * Drops the cached gold package and then fetches a fresh one for the cached user, off the UI
	 * thread.
	 */
	public void payCallBack(Bundle bundle){
		Log.e(TAG, "payCallBack");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
	                // The reset comes first so that the fetch that follows does not reuse the
	                // stale cache.
	                WeldeFenContext.instance().getPayProxy().resetCachedGoldPackage();
	                WeldeFenContext.instance().getPayProxy().getGoldPackage(UserSession.instance().buildCachedUserInfoForce().getScreenName(),UserSession.instance().buildCachedUserInfoForce().getAccessToken(), false);
				} catch (Exception e) {
					
					e.printStackTrace();
					
				}
				
			}
		}).start();
		
	}

	/**
	 * isGamePause is cleared before the store opens; onResume sets it back to true when this
	 * activity returns.
	 */
	public void openStore(Bundle bundle) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				isGamePause=false;
				Intent intent = new Intent(ShellActivityBase.this,PackageActivity.class);
				ShellActivityBase.this.startActivity(intent);
			}
		});
		
	}

	/**
	 * Left empty: calling it has no effect.
	 */
	public void openBBS(Bundle bundle) {
	}
	
	public void openFeedBack(Bundle bundle) {
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.startFeedbackActivity();
	}
	
	/**
	 * The no-argument form passes null; the Bundle is not read.
	 */
	public void activeCD(){
		activeCD(null);
	}
	
	public void activeCD(Bundle bundle) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isGamePause=false;
				Intent intent = new Intent(ShellActivityBase.this,WeldeFenActiveCodeActivity.class);
				ShellActivityBase.this.startActivity(intent);
			}
		});
		
	}

	/**
	 * Clears the saved user preferences and hands over to the subclass's restart().
	 */
	public void logout(Bundle bundle) {
		UserService.instance().cleanPreference();
		restart();
	}

	/**
	 * Asks for confirmation on the UI thread; confirming ends the process at once rather than
	 * finishing the activity.
	 */
	public void onExit(Bundle bundle) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String title = getResources().getString(RUtils.getStringId("hl_tip_title"));
				String message = getResources().getString(RUtils.getStringId("hl_quit_question"));
				String positiveButtonTip = getResources().getString(RUtils.getStringId("hl_confirm"));
				String negativeButtonTip = getResources().getString(RUtils.getStringId("hl_cancle"));
				AlertDialog exitDialog = new AlertDialog.Builder(ShellActivityBase.this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveButtonTip,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								android.os.Process.killProcess(android.os.Process.myPid());
								System.exit(0);
							}
						})
						.setNegativeButton(negativeButtonTip,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								}).create();
				exitDialog.show();
			}
		});
	}

	/**
	 * Shares a text chosen by type, with the image at picPath when it can be decoded, and then
	 * reports the share to the server. Types 0 to 5 pick a string resource, any other type shares
	 * empty text, and the 360 source uses the "hl_qihoo_" string prefix.
	 */
	public void share(Bundle bundle) {
		final String path = bundle.getString("picPath");
		int type = bundle.getInt("type");
		String prefix = "hl_";
		if(Site.MOBILE_ANDROID_360.getName().equalsIgnoreCase(MetaData.Source)){
			prefix = "hl_qihoo_";
		}
		
		String shareContent = "";
		switch (type) {
		case 0:
			shareContent = this.getResources().getString(RUtils.getStringId(prefix + "share_tujian"));
			break;
		case 1:
			shareContent = this.getResources().getString(RUtils.getStringId(prefix + "share_petbox"));
			break;
		case 2:
			shareContent = this.getResources().getString(RUtils.getStringId(prefix + "share_choujiang"));
			break;
		case 3:
			shareContent = this.getResources().getString(RUtils.getStringId(prefix + "share_score"));
			break;
		case 4:
			shareContent = this.getResources().getString(RUtils.getStringId(prefix + "share_team"));
			break;
		case 5:
			shareContent = this.getResources().getString(RUtils.getStringId(prefix + "share_petinfo"));
			break;
		default:
			break;
		}
		
		// A path that cannot be decoded, or a null path, leads to a text-only share with a null
		// picture.
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if(bmp == null) {
			Log.d("Share", "Faild to read file: " + path);
			final String s = shareContent;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					UMServiceFactory.shareTo(ShellActivityBase.this, s, null);
					sendShare();
				}
			});
		} else {				
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The bitmap is encoded to PNG bytes; PNG is lossless, so the quality argument has no
			// effect. The bytes are taken before the bitmap is recycled.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			final byte[] picture = stream.toByteArray();
			if(bmp != null && !bmp.isRecycled())
				bmp.recycle();//回收图片所占的内存
			
			final String s = shareContent;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					UMServiceFactory.shareTo(ShellActivityBase.this, s, picture);
					sendShare();
				}
			});
		}
	}
	
	/**
	 * Posts the share record with the user's credentials, area and a timestamped signature. The
	 * signature is the MD5 of access token, a fixed salt, game code and time, and the time is sent
	 * alongside it so the server can rebuild the same string.
	 */
	protected void sendShare() {
		final String SHARE_URL = "http://" + MetaData.PayHostName + ":" + MetaData.PayPort + "/share?gameCode=" + MetaData.GameCode;
		final SharePostMethod post = new SharePostMethod(SHARE_URL);
		NameValuePair usernameNV = new BasicNameValuePair("screenName", UserSession.instance().buildCachedUserInfoForce().getScreenName());
		NameValuePair passwdNV = new BasicNameValuePair("passwd", UserSession.instance().buildCachedUserInfoForce().getPassword());
		NameValuePair accessTokenNV = new BasicNameValuePair("accessToken", UserSession.instance().buildCachedUserInfoForce().getAccessToken());
		NameValuePair areaIdNV = new BasicNameValuePair("area", Integer.valueOf(UserService.instance().getAreaId()).toString());
		
		String time = String.valueOf(System.currentTimeMillis());
		NameValuePair timeNV = new BasicNameValuePair("time", time);
		
		// The same time value goes into both the hash and the "time" field, so both must use one
		// value.
		String sign = MD5.encode(UserSession.instance().buildCachedUserInfoForce().getAccessToken() + "_SIGN_SALT_" + MetaData.GameCode + "_" + time);
		
		NameValuePair signNV = new BasicNameValuePair("sign", sign);
		post.setRequestBody(new NameValuePair[]{usernameNV, passwdNV, accessTokenNV, areaIdNV, signNV, timeNV});
		// share() calls this on the UI thread, so the request goes out on a thread of its own
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					HttpConnection.syncConnect(post.getUrl(), post.getRequestParamList());
				} catch (Exception e) {
					Log.e("Pay_Connection", e.getMessage(), e);
				}
			}
		}).start();
	}
	
	/**
	 * Called after logout has cleared the saved user.
	 */
	public abstract void restart();
	
	/**
	 * The dialog cannot be cancelled, so its one button, which ends the process, is the only way
	 * out.
	 */
	private void showNoSdcardTip() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String title = getResources().getString(RUtils.getStringId("app_name"));
				String message = getResources().getString(RUtils.getStringId("hl_sdcard_not_exists"));
				String positiveButtonTip = getResources().getString(RUtils.getStringId("hl_quit_game"));
				
				AlertDialog apkUpdateDialog = new AlertDialog.Builder(ShellActivityBase.this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(
						positiveButtonTip,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
								dialog.dismiss();
								android.os.Process.killProcess(android.os.Process.myPid());
								System.exit(0);
							}
						})
				.create();
				apkUpdateDialog.setCancelable(false);
				apkUpdateDialog.show();
			}
		});
	}
	
	private void showNoNetTip() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String title = getResources().getString(RUtils.getStringId("app_name"));
				String message = getResources().getString(RUtils.getStringId("hl_check_network"));
				String positiveButtonTip = getResources().getString(RUtils.getStringId("hl_retry"));
				String negativeButtonTip = getResources().getString(RUtils.getStringId("hl_quit"));

				
				AlertDialog tipDialog = new AlertDialog.Builder(ShellActivityBase.this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(
						positiveButtonTip,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
								dialog.dismiss();
								// Retry runs start() again on the UI thread; its checks repeat,
								// and its SDK setup is still posted with runOnUiThread.
								start();
							}
						})
				.setNegativeButton(
						negativeButtonTip,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
								dialog.dismiss();
								android.os.Process.killProcess(android.os.Process.myPid());
								System.exit(0);
							}
						})
				.create();
				tipDialog.setCancelable(false);
				tipDialog.show();
			}
		});
	}
	
	/**
	 * Asks before downloading patches over a mobile connection. Continue runs updateGame and then
	 * postLogin on a Timer thread, and quit ends the process.
	 */
	private void showUpdateNoWifiTip(final LoginInfo loginInfo) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String title = getResources().getString(RUtils.getStringId("hl_update_title"));
				String message = getResources().getString(RUtils.getStringId("hl_update_no_wifi"));
				String positiveButtonTip = getResources().getString(RUtils.getStringId("hl_update_go_on"));
				String negativeButtonTip = getResources().getString(RUtils.getStringId("hl_quit_game"));

				AlertDialog gameUpdateDialog = new AlertDialog.Builder(ShellActivityBase.this)
				.setMessage(message)
				.setTitle(title)
				.setPositiveButton(positiveButtonTip, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 游戏更新
						TimerTask task = new TimerTask() {
							
							@Override
							public void run() {
								try {
									updateGame(loginInfo);
									postLogin(loginInfo);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
						};
						Timer timer = new Timer();
						timer.schedule(task, 100);
					}
				})
				.setNegativeButton(negativeButtonTip, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				})
				.create();
				gameUpdateDialog.setCancelable(false);
				gameUpdateDialog.show();
			}
		});
		
	}
	
	private void showResDownloadNoWifiTip() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String title = getResources().getString(RUtils.getStringId("hl_res_down_title"));
				String message = getResources().getString(RUtils.getStringId("hl_res_down_no_wifi"));
				String positiveButtonTip = getResources().getString(RUtils.getStringId("hl_update_go_on"));
				String negativeButtonTip = getResources().getString(RUtils.getStringId("hl_quit_game"));

				// Continue downloads the resource archive into workDir and unpacks it from there,
				// since this path is reached only when neither assets nor workDir held it.
				AlertDialog resDownloadDialog = new AlertDialog.Builder(ShellActivityBase.this)
				.setMessage(message)
				.setTitle(title)
				.setPositiveButton(positiveButtonTip, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 游戏资源下载
					TimerTask task = new TimerTask() {
						
						@Override
						public void run() {
							try {
								// If the download throws, the unpack is skipped and the exception
								// is only printed; the panel has already been closed.
								downloadResPatch();
								unZipResPatch(false);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					};
					Timer timer = new Timer();
					timer.schedule(task, 100);
					}
				})
				.setNegativeButton(negativeButtonTip, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				})
				.create();
				resDownloadDialog.setCancelable(false);
				resDownloadDialog.show();
			}
		});
		
	}
	
	/**
	 * Hides the loading panel; the view is looked up on the first call and cached in the field.
	 */
	public void closeResLoading() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(llLoadingContainer == null) {
					llLoadingContainer = (LinearLayout) findViewById(RUtils.getViewId("hl_loading_container"));
				}
				llLoadingContainer.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Shows the panel with the same tip image as showUnZipLocalLoading. No message code dispatches
	 * to this method outside the handler, which maps INIT_SDK to it.
	 */
	public void showInitSdkLoading() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(ivLoading == null) {
					ivLoading = (ImageView) findViewById(RUtils.getViewId("hl_loading"));
				}
				if(ivTips == null) {
					ivTips = (ImageView) findViewById(RUtils.getViewId("hl_res_loading_image"));
				}
				// The four show methods differ only in this tip image; each looks up its views on
				// first use and restarts the rotation animation.
				ivTips.setImageResource(RUtils.getDrawableId("hl_unzip_local_patch"));
				
				if(llLoadingContainer == null) {
					llLoadingContainer = (LinearLayout) findViewById(RUtils.getViewId("hl_loading_container"));
				}
				llLoadingContainer.setVisibility(View.VISIBLE);
				
				Animation anim = AnimationUtils.loadAnimation(ShellActivityBase.this, RUtils.getAnimId("rotate_loading"));
				ivLoading.startAnimation(anim);
			}
		});
	}
	
	public void showUnZipLocalLoading() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(ivLoading == null) {
					ivLoading = (ImageView) findViewById(RUtils.getViewId("hl_loading"));
				}
				if(ivTips == null) {
					ivTips = (ImageView) findViewById(RUtils.getViewId("hl_res_loading_image"));
				}
				ivTips.setImageResource(RUtils.getDrawableId("hl_unzip_local_patch"));
				
				if(llLoadingContainer == null) {
					llLoadingContainer = (LinearLayout) findViewById(RUtils.getViewId("hl_loading_container"));
				}
				llLoadingContainer.setVisibility(View.VISIBLE);
				
				Animation anim = AnimationUtils.loadAnimation(ShellActivityBase.this, RUtils.getAnimId("rotate_loading"));
				ivLoading.startAnimation(anim);
			}
		});
	}
	
	public void showDownPatchLoading() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(ivLoading == null) {
					ivLoading = (ImageView) findViewById(RUtils.getViewId("hl_loading"));
				}
				if(ivTips == null) {
					ivTips = (ImageView) findViewById(RUtils.getViewId("hl_res_loading_image"));
				}
				ivTips.setImageResource(RUtils.getDrawableId("hl_download_res_patch"));
				
				if(llLoadingContainer == null) {
					llLoadingContainer = (LinearLayout) findViewById(RUtils.getViewId("hl_loading_container"));
				}
				llLoadingContainer.setVisibility(View.VISIBLE);
				
				Animation anim = AnimationUtils.loadAnimation(ShellActivityBase.this, RUtils.getAnimId("rotate_loading"));
				ivLoading.startAnimation(anim);
			}
		});
	}
	
	public void showInstallPatchLoading() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(ivLoading == null) {
					ivLoading = (ImageView) findViewById(RUtils.getViewId("hl_loading"));
				}
				if(ivTips == null) {
					ivTips = (ImageView) findViewById(RUtils.getViewId("hl_res_loading_image"));
				}
				ivTips.setImageResource(RUtils.getDrawableId("hl_unzip_patch"));
				
				if(llLoadingContainer == null) {
					llLoadingContainer = (LinearLayout) findViewById(RUtils.getViewId("hl_loading_container"));
				}
				llLoadingContainer.setVisibility(View.VISIBLE);
				
				Animation anim = AnimationUtils.loadAnimation(ShellActivityBase.this, RUtils.getAnimId("rotate_loading"));
				ivLoading.startAnimation(anim);
			}
		});
	}
	
	/**
	 * Sets the percentage text, capped at 100; negative values pass through unchanged.
	 */
	public void showProcess(final int process) {
		final int showProcess = process <= 100? process : 100;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(resLoadingTxt == null) {
					resLoadingTxt = (TextView) findViewById(RUtils.getViewId("hl_res_loading_txt"));
				}
				
				resLoadingTxt.setText(String.valueOf(showProcess) + "%");
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMSsoHandler sinaSsoHandler = controller.getConfig().getSinaSsoHandler();
        // Only a result with that one request code is handed to the SSO handler; every result
        // still goes to the payment connection below.
        if (sinaSsoHandler != null && requestCode == 64132) {
            sinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        
        Pay_Connection.Instance.onResult(requestCode, resultCode, data);
    }
	
	/**
	 * The lifecycle overrides forward each event by name to the loaded game object, and before
	 * LoadAPK succeeds they do nothing beyond the framework call.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		invokeGame("onStart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set to true each time this activity comes back to the front; openStore and activeCD set
		// it to false as they leave.
		isGamePause=true;
		MobclickAgent.onResume(this);
		invokeGame("onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		invokeGame("onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		invokeGame("onStop");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		invokeGame("onDestroy");
	}
	
	/**
	 * Hook for a forced APK update; the base does nothing, so the flow stops after checkVersion
	 * unless a subclass acts.
	 */
	protected void onUpdate() {
		
	}
	
	/**
	 * Calls a no-argument method of that name declared on the game class itself; a missing method
	 * or an exception it throws is printed and ignored.
	 */
	private void invokeGame(String methodName) {
		if(mActivityClass != null) {
			try {
				Method method = mActivityClass.getDeclaredMethod(methodName);
				method.setAccessible(true);
				method.invoke(mActivityInstance);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
