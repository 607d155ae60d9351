/*
 * Confirms a phone number with an SMS code, then, depending on intent flags, opens the
 * reset-password screen, opens the change-phone password screen, or posts a registration request.
 * onCreate reads the flags and the phone number, registers an SMSSDK event handler that forwards
 * each event to smsEventHandler, and requests the first code while a 60-second countdown runs on
 * the resend button. A correct code submission picks the next step. Registration runs on a worker
 * thread and reports back through registerHandler, which sets the result code and closes the
 * screen. onDestroy unregisters the SMS handler so events stop reaching a finished activity.
 */
package com.zenvanex.charge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ButtonCountDownTimer;
import com.zenvanex.charge.utils.ChargeUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 *  利用手机注册用户密码,
 * */

public class RegisterInputVerifyCodeActivity extends ActionBarActivity {

	private static final String logTag = "LoginActivity";
	
	//发送验证码按钮
    private Button resendCodeButton;
    //提交验证码按钮
    private Button checkCodeButton;
    private TextView messageTextView;
    private TextView phoneNumTextView;
    private EditText verifyCodeEditText;

    private ChargeApplication chargeApplication;
    
    /**
     * Phone number from the intent; used for every SMSSDK request, shown on screen, and forwarded
     * to the next screen or to the registration request.
     */
    private String nativePhoneNum = "";
    /**
     * Password, category and recommendedNum are read only to be sent in the registration request;
     * the other two paths ignore them.
     */
    private String password = "";
    private String category = "";
    private String recommendedNum = "";
    /**
     * isGetPassword and isChangeLoginPhoneNum pick the step after a correct code, and
     * isGetPassword is checked first. isBundLoginPhoneNum is only passed on to the change-phone
     * screen.
     */
    private boolean isGetPassword = false;
    private boolean isChangeLoginPhoneNum = false;
    private boolean isBundLoginPhoneNum = false;
    
    /**
     * Receives the registration outcome on the main thread. arg1 0 means the server replied
     * success and sets result 500; arg1 1 means a failure and sets 401. msg.obj must be the
     * progress dialog shown by registerAccount. The dialog is cancelled and the activity finishes
     * for any arg1, and unknown values leave the result unset.
     */
    private Handler registerHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
			case 0:
				setResult(500);
				break;
			case 1:
				setResult(401);
				break;
			default:
				break;
			}
			ProgressDialog progress = (ProgressDialog)msg.obj;
			progress.cancel();
			finish();
			return false;
		}
    	
    });

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_input_verify_code);
        
        //得到手机号码
        Intent intent = getIntent();
        nativePhoneNum = intent.getStringExtra("nativePhoneNum");
        password = intent.getStringExtra("password");
        category = intent.getStringExtra("category");
        recommendedNum = intent.getStringExtra("recommendedNum");
        isGetPassword = intent.getBooleanExtra("isgetpassword", false);
        isChangeLoginPhoneNum = intent.getBooleanExtra("ischangeloginPhonenum", false);
        isBundLoginPhoneNum = intent.getBooleanExtra("isBundLoginPhoneNum", false);
        
        //取得显示信息的TextView
        messageTextView = (TextView)findViewById(R.id.textViewMessage);
        //将手机号码显示到文本上
        phoneNumTextView = (TextView)findViewById(R.id.textViewPhoneNum);
        phoneNumTextView.setText(nativePhoneNum);
        //取得输入验证码的位置
        verifyCodeEditText = (EditText)findViewById(R.id.editTextVerifyCode);
        //取得提交验证码按钮
        checkCodeButton = (Button)findViewById(R.id.buttonCheckVerifyCode);
        // Empty input shows a toast and sends nothing. Otherwise the typed code goes to SMSSDK,
        // and its answer arrives later in smsEventHandler.
        checkCodeButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                //验证码不能为空
                if (!TextUtils.isEmpty(verifyCodeEditText.getText().toString())){
                	SMSSDK.submitVerificationCode("86", nativePhoneNum, 
                			verifyCodeEditText.getText().toString());
                }else{
                	Toast.makeText(RegisterInputVerifyCodeActivity.this, "验证码不能为空", Toast.LENGTH_LONG).show();
                }
            }
        });
        resendCodeButton = (Button)findViewById(R.id.buttonReSentVerifyCode);
        // Each tap requests a new code and starts a fresh countdown on the same button, lasting
        // 60000 ms and ticking every 1000 ms.
        resendCodeButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	SMSSDK.getVerificationCode("86", nativePhoneNum);
                ButtonCountDownTimer timeHelper = new ButtonCountDownTimer(RegisterInputVerifyCodeActivity.this, 60000L, 1000L, resendCodeButton);
                timeHelper.start();
            }
        });
        
        // Starts the first countdown to match the code requested at the end of onCreate.
        ButtonCountDownTimer timeHelper = new ButtonCountDownTimer(this, 60000L, 1000L, resendCodeButton);
        timeHelper.start();
        
        chargeApplication = (ChargeApplication)getApplication();
        // The SDK is initialised before the handler is registered and before the first code
        // request, so the result of that request has a receiver.
        chargeApplication.initSdk();// 初始化短信SDK
        // afterEvent copies event, result and data into a Message and posts it to smsEventHandler,
        // so all UI work for SDK results happens on the main thread. smsEventHandler is a field
        // initialiser, so it already exists here even though it is declared further down.
        SMSSDK.registerEventHandler(new EventHandler() {// 注册事件回调接口
            @Override
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                RegisterInputVerifyCodeActivity.this.smsEventHandler.sendMessage(msg);
            }
        });
        
        SMSSDK.getVerificationCode("86", nativePhoneNum);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }
    
    @Override
	protected void onDestroy() {
		// Removes every handler registered with SMSSDK, including the one from onCreate, before
		// the activity goes away.
		SMSSDK.unregisterAllEventHandler();//注销短信回调
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // Back shows a dialog instead of leaving. Because super.onKeyDown is skipped for this key,
	    // the default back handling does not close the screen; only the dialog's second button
	    // finishes it, and the first button just closes the dialog.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {//如果我们点下的是回退键
	    	//发送验证码环节用来提醒用户重新处理
	    	AlertDialog.Builder builder = new AlertDialog.Builder(RegisterInputVerifyCodeActivity.this);
	    	builder.setTitle("短信发送慢请客官稍等");
	    	builder.setMessage("短信发送时间根据网络情况一般需要大约一分钟，建议客官再等一会");
	    	builder.setNegativeButton("好", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					//不采取任何动作
				}
	    	});
	    	builder.setPositiveButton("算了", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					//退出按钮
					arg0.dismiss();
					RegisterInputVerifyCodeActivity.this.finish();
				}
	    	});
	    	builder.create().show();
	    	
	    	return false; 
	    }

		return super.onKeyDown(keyCode, event);
	}
    
    //短信SDK事件的处理逻辑
    Handler smsEventHandler = new Handler(){
		// Handles SDK results on the main thread. A completed submit picks the next step from the
		// flags, and a completed code request reveals messageTextView. Any non-complete result
		// treats data as a Throwable, prints it, clears the input and shows the wrong-code toast,
		// whichever request it came from.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			
			Log.e("event", "event=" + event);
			if (result == SMSSDK.RESULT_COMPLETE) {
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {//提交验证码成功
					if (isGetPassword){
						//如果是取回密码，那么直接进入新密码填写页面
						openResetPassword();
					}else if(isChangeLoginPhoneNum){
						//如果是改变登录手机号，那么直接进入设置密码页面
						openChangePhoneNumSetPassword();
					}else{
						//注册过程
						registerAccount();
					}
				}else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE){
					//验证码已经发送
					Toast.makeText(getApplicationContext(), "验证码已经发送", Toast.LENGTH_SHORT).show();
					messageTextView.setVisibility(View.VISIBLE);
				} else if (event ==SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES){//返回支持发送验证码的国家列表
					Toast.makeText(getApplicationContext(), "获取国家列表成功", Toast.LENGTH_SHORT).show();
				}
			} else {
				((Throwable) data).printStackTrace();
				//清除已经输入的验证码
				verifyCodeEditText.setText("");
				Toast.makeText(RegisterInputVerifyCodeActivity.this, "验证码错误,请查看后重新填写", Toast.LENGTH_SHORT).show();
			}
		}
    };
    
    /**
     * Opens the change-phone password screen with the phone number and the binding flag, then
     * finishes so back does not return to code entry.
     */
    protected void openChangePhoneNumSetPassword(){
    	Intent goToSetPassword = new Intent(RegisterInputVerifyCodeActivity.this, ChangePhoneNumSetPasswordActivity.class);
		goToSetPassword.putExtra("isBundLoginPhoneNum", isBundLoginPhoneNum);
		goToSetPassword.putExtra("nativePhoneNum", nativePhoneNum);
		startActivity(goToSetPassword);
		finish();
    }
    
    /**
	 * 如果取回密码成功，那么给用户拆入设置新密码页面
	 * */
	protected void openResetPassword() {
		// Passes only the phone number to the reset screen and finishes this one.
		Intent goToSetPassword = new Intent(RegisterInputVerifyCodeActivity.this, ReSetPasswordActivity.class);
		goToSetPassword.putExtra("nativePhoneNum", nativePhoneNum);
		startActivity(goToSetPassword);
		finish();
	}

	/**
	 * 执行注册
	 * */
	public void registerAccount(){
    	//提交用户注册
		final ProgressDialog progress = new ProgressDialog(this);
		// The dialog cannot be cancelled by the user, so it stays up until registerHandler cancels
		// it after the worker thread reports.
		progress.setTitle("正在执行注册");
		progress.setMessage("正在执行注册,请等待！");  
		progress.setCancelable(false);
		progress.show();
		// The network call runs off the main thread. Each outcome path, including the catch, sends
		// registerHandler a message that carries the dialog.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// One generated id fills both userid and syncuuid.
					String userId = ChargeUtils.generateId();
					String path = AppConfig.baseUrl + "Charge/UserCenterController/login.do?action=register";
					JSONObject jsonParam = new JSONObject();
					jsonParam.put("userid", userId);
					jsonParam.put("nativephonenum", nativePhoneNum);
					jsonParam.put("password", password);
					jsonParam.put("category", category);
					jsonParam.put("recommendednum", recommendedNum);
					jsonParam.put("syncuuid", userId);
					
					// The JSON text goes through ChargeUtils.shiftChars before it is sent as a
					// UTF-8 body with a JSON content type.
					String encodePost = ChargeUtils.shiftChars(jsonParam.toString());
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(path);
					StringEntity postEntity = new StringEntity(encodePost,"UTF-8");
					postEntity.setContentType("application/json");
					httppost.setEntity(postEntity);
					HttpResponse resp = httpclient.execute(httppost);
					// Only HTTP 200 is read; any other status counts as failure with arg1 1.
					if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){ 
						String result = EntityUtils.toString(resp.getEntity(),"UTF-8");
						
						JSONObject retObj =new JSONObject(result);
						// The reply must carry a success field whose text is "true", and any other
						// value counts as failure. A missing field throws JSONException, which the
						// catch also reports as failure.
						if (retObj.getString("success").equals("true")){
							Message message = new Message();
							message.arg1 = 0;
							message.obj = progress;
							registerHandler.sendMessage(message);
							Log.i(logTag, "user register success!!!");
						}else{
							Message message = new Message();
							message.arg1 = 1;
							message.obj = progress;
							registerHandler.sendMessage(message);
							Log.d(logTag, "user register error!!!");
						}    
					}else{
						//服务器返回异常状态，按注册失败处理，关闭进度框
						Message message = new Message();
						message.arg1 = 1;
						message.obj = progress;
						registerHandler.sendMessage(message);
						Log.d(logTag, "user register error!!!");
					}
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {   
					//网络异常或应答无法解析，按注册失败处理，关闭进度框
					Log.d(logTag, "user register error: " + e);
					// obtainMessage(what, arg1, arg2, obj) puts 1 in arg1, so registerHandler sets
					// result 401, the same as for a refused registration.
					registerHandler.sendMessage(registerHandler.obtainMessage(0, 1, 0, progress));
				} 
			}
		}).start();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            ChargeUtils.shareApp(this);
            return true;
        }
        // Home finishes the screen and still passes the item on to super.
        if(id == android.R.id.home){
        	this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
