// Stands in for FileUtils of a local-storage library (base.storage) that no registry serves: the
// folders for user pictures and charge photos on external storage (ending in a separator, created
// when missing) and a file check.
package base.storage.local.files;

import java.io.File;

import android.os.Environment;

public class FileUtils {

	public static String getUserImageDir() {
		return getDir("charge/images/user");
	}

	public static String getChargeImageDir() {
		return getDir("charge/images/charge");
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	private static String getDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + File.separator;
	}
}
