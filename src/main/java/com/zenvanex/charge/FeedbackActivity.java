/*
 * Sends typed feedback for the current user. The submit click checks the network, non-empty text
 * and a minimum length, then disables the button. It uploads on a new thread through
 * DataCenterSyncClient, taking the user from ChargeApplication. The result comes back through
 * handler to successRunnable or failureRunnable, and each of these enables the button again.
 */
package com.zenvanex.charge;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvanex.charge.sync.DataCenterSyncClient;
import com.zenvanex.charge.utils.ChargeUtils;

public class FeedbackActivity extends ActionBarActivity {
	protected static final String TAG = "FeedbackActivity";
	private EditText feedbackInput;
	private Button submitButton;
	/**
	 * Bound to the main thread's looper, since the activity is built there, so runnables posted
	 * from the upload thread may touch views.
	 */
	private Handler handler=new Handler();
	private Runnable successRunnable=new Runnable() {
		@Override
		public void run() {
			feedbackInput.setText("");
			Toast.makeText(FeedbackActivity.this, "您的意见提交成功,感谢您宝贵意见！！！", Toast.LENGTH_LONG).show();
			submitButton.setEnabled(true);
		}
	};
	private Runnable failureRunnable=new Runnable() {
		@Override
		public void run() {
			Toast.makeText(FeedbackActivity.this, "提交失败，还得麻烦您重新提交", Toast.LENGTH_LONG).show();
			submitButton.setEnabled(true);
		}
	};	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		feedbackInput=(EditText)this.findViewById(R.id.textViewFeedback);
		submitButton=(Button)this.findViewById(R.id.buttonSubmitFeedback);
		submitButton.setOnClickListener(new View.OnClickListener(){
 		 @Override
 		 public void onClick(View v) {
 			if(!ChargeUtils.isNetworkConnected(FeedbackActivity.this)){
 				Toast.makeText(FeedbackActivity.this, "当前网络不可用", Toast.LENGTH_LONG).show();
 				return;
 			}
 		 	
 		 	if (TextUtils.isEmpty(feedbackInput.getText().toString())) {
				Toast.makeText(FeedbackActivity.this, "需要先填写反馈意见，再提交", Toast.LENGTH_LONG).show();
				return;
			}
 		 	// Text of 9 characters is rejected here, and text of 10 or more goes on to upload.
 		 	if (feedbackInput.getText().toString().length()<10) {
				Toast.makeText(FeedbackActivity.this, "反馈意见不能少于12个字符，麻烦再多赐教一点，非常的感谢", Toast.LENGTH_LONG).show();
				return;
			}
 		 	
 		 	// Stays disabled while the upload runs, so a second tap cannot start another upload.
 		 	// Both result runnables turn it back on.
 		 	submitButton.setEnabled(false);
 		 	
 		 	new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						DataCenterSyncClient dataCenterSyncClient=new DataCenterSyncClient(FeedbackActivity.this, ((ChargeApplication)getApplicationContext()).getCurrentUser());
						if (dataCenterSyncClient.uploadFeedback(feedbackInput.getText().toString())) {
							handler.post(successRunnable);
						}else {
							handler.post(failureRunnable);
						}
					} catch (Exception e) {
						// String.valueOf turns a null message into the text "null". Any exception,
						// including one from building the client, counts as a failure.
						Log.d(TAG, String.valueOf(e.getMessage()));
						handler.post(failureRunnable);
					}
				}
 		 		
 		 	}).start();;
 		 }
		});
		
		ActionBar actionBar=this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);  
        actionBar.setDisplayShowHomeEnabled(true);  
        actionBar.setHomeButtonEnabled(true); 
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			ChargeUtils.shareApp(this);
			return true;
		}
		// Home finishes the screen and then still passes the item to the superclass.
		if(id==android.R.id.home){
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
