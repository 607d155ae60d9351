package com.zenvanex.charge.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

// Keeps the button disabled and showing the seconds left; enables it again at the end.
public class ButtonCountDownTimer extends CountDownTimer {

	private Button button;

	private CharSequence text;

	public ButtonCountDownTimer(Context context, long millisInFuture, long countDownInterval, Button button) {
		super(millisInFuture, countDownInterval);
		this.button = button;
		this.text = button.getText();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		button.setEnabled(false);
		button.setText(millisUntilFinished / 1000 + "秒");
	}

	@Override
	public void onFinish() {
		button.setEnabled(true);
		button.setText(text);
	}
}
