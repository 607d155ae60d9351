// Stands in for PhotoPopupWindow of an image-upload library (com.soulrelay.uploadpic) that no
// registry serves: a popup with an album button (R.id.btn_album) and a camera button
// (R.id.btn_photo_graph) whose clicks go to the given listener. Layout: stubs/res/layout/photo_popup_window.xml.
package com.soulrelay.uploadpic.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zenvanex.charge.R;

public class PhotoPopupWindow extends PopupWindow {

	public PhotoPopupWindow(Activity activity, View.OnClickListener listener) {
		super(activity);
		View view = activity.getLayoutInflater().inflate(R.layout.photo_popup_window, null);
		view.findViewById(R.id.btn_album).setOnClickListener(listener);
		view.findViewById(R.id.btn_photo_graph).setOnClickListener(listener);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
