package weldefen.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import weldefen.android.shell.MetaData;

/**
 * Pictures from the game's unpacked resources.
 */
public class ImageService {

	private static ImageService instance = new ImageService();

	private ImageService() {
	}

	public static ImageService instance() {
		return instance;
	}

	/**
	 * The picture of that name under the work dir's <GameCode>/res/, null where there is none.
	 */
	public Bitmap getAvatarImage(String fileName) {
		String resDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MetaData.GameDir
				+ "/" + MetaData.Source + "/" + MetaData.GameCode + "/res/";
		return BitmapFactory.decodeFile(resDir + fileName);
	}
}
