package weldefen.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Copies from to to. An existing target is replaced only when rewrite is set; a missing
	 * source copies nothing.
	 */
	public static void copyfile(File from, File to, boolean rewrite) throws IOException {
		if (!from.isFile() || (to.exists() && !rewrite)) {
			return;
		}
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static File createNewFile(String dir, String name) throws IOException {
		File folder = new File(dir);
		folder.mkdirs();
		File file = new File(folder, name);
		file.createNewFile();
		return file;
	}
}
