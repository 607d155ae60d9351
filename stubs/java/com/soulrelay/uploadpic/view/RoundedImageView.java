// Stands in for RoundedImageView of an image-upload library (com.soulrelay.uploadpic) that no
// registry serves: the layouts use it as an ImageView. Its corners are not rounded.
package com.soulrelay.uploadpic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
