// Stands in for ToastUtils of an image-picker library (app.image.picker) that no registry serves.
package app.image.picker.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
