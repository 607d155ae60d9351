// Stands in for FileUtils of an image-picker library (app.image.picker) that no registry serves:
// the file the camera writes and the file the cropped photo is saved to, in a folder on external
// storage that is created when missing.
package app.image.picker.utils;

import java.io.File;

import android.os.Environment;

public class FileUtils {

	public static File getCameraFile() {
		return new File(getPhotoDir(), "camera.jpg");
	}

	public static File getCropFile() {
		return new File(getPhotoDir(), "crop.jpg");
	}

	private static File getPhotoDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "charge/photo");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
