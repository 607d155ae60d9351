// Stands in for ToastUtils of a common UI library (app.common.ui) that no registry serves.
package app.common.ui.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
