/*
 * Registers an account from a phone number, a password and an industry category picked in a
 * spinner, which a worker thread fills through DataInitializer. A click validates the input, shows
 * a progress dialog and calls UserCenterApi.checkRegistered on a worker thread. That callback
 * posts to checkHandler, which either rejects a number already in use or opens a confirmation
 * dialog. The confirmation either posts the registration JSON in register() or, when the
 * "isRegistered" preference is "true", hands the data to RegisterInputVerifyCodeActivity and waits
 * for its result code. Messages to checkHandler and registerHandler use arg1 0 for success and 1
 * for failure, with obj being the dialog to cancel.
 */
package com.zenvanex.charge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvanex.charge.sync.DataInitializer;
import com.zenvanex.charge.sync.UserCenterApi;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;
import com.zenvanex.charge.utils.DeleteCallback;
import com.zenvanex.charge.utils.StringListCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegisterActivity extends ActionBarActivity {

    private static final String logTag = "RegisterActivity";
    /**
     * Overwritten from the input field on each click, then read by the check task, by register()
     * and by the confirmation dialog.
     */
    String phoneNum = "";

    EditText phoneNumInput;

    EditText passwordInput;

    Spinner categorySpinner;

    /**
     * These defaults stay in place when detection fails or finds no match; detectPhoneNumber
     * replaces countryIso and prefixes countryCode with "+".
     */
    private String countryIso = "CN";
    private String countryCode = "86";

    private List<String> categories = new ArrayList<String>();

    Button registerButton;

    /**
     * arg1 0 comes from the check callback's onSuccess and is treated as the number being taken;
     * arg1 1 comes from onFailure and leads on to confirmation. In both cases the dialog is
     * cancelled and the button re-enabled.
     */
    Handler checkHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch(message.arg1){
                case 0:
                    Toast.makeText(RegisterActivity.this, "该手机号已经注册，请更换手机号或者回到登录页面找回密码！", Toast.LENGTH_LONG).show();
                    passwordInput.setText("");
                    break;
                case 1:
                    showConfirmDialog();
                    break;
            }
            ProgressDialog dialog = (ProgressDialog) message.obj;
            dialog.cancel();
            registerButton.setEnabled(true);
            return false;
        }
    });

    /**
     * On success it stores "isRegistered" = "true" in the "charge" preferences, which switches
     * later confirmations in showConfirmDialog to the SMS verification path, and then finishes.
     * Failure only shows a toast.
     */
    private Handler registerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            ProgressDialog dialog = (ProgressDialog) message.obj;
            switch(message.arg1){
                case 0:
                    Toast.makeText(RegisterActivity.this, "恭喜您，注册成功！请用注册的手机号登录！", Toast.LENGTH_LONG).show();
                    SharedPreferences sp = getSharedPreferences("charge", MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("isRegistered", "true");
                    ed.commit();

                    RegisterActivity.this.finish();

                    break;
                case 1:
                    Toast.makeText(RegisterActivity.this, "注册失败，请查看手机号是否正确或已经注册！", Toast.LENGTH_LONG).show();
                    break;
            }
            dialog.cancel();
            return false;
        }

    });

    /**
     * Bound to the main thread's looper because the activity is constructed there. It replaces
     * categories with the list from DataInitializer and sets a new adapter on the spinner. Until
     * this runs the spinner has no adapter, so getSelectedItem returns null and the click listener
     * rejects the input.
     */
    private Handler categoryHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            categories = (List<String>) msg.obj;
            //创建一个ArrayAdapter<String>对象保存数据（泛型指定的数据类型要与集合一致）
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(RegisterActivity.this,
                    R.layout.categorys_item_view,
                    R.id.textviewCategorys,
                    categories);
            //Spinner对象关联ArrayAdapter<String>
            categorySpinner.setAdapter(adapter);
        }
    };


    /**
     * Reads the SIM's line number and country, maps the country to a dialing code through the
     * CountryCodes array, and strips that code from the number. Each array entry is split on a
     * comma into a code and an ISO name. Example: a line number "+86123456789" with ISO "cn"
     * becomes "CN" and matches an entry such as "86,CN", so countryCode becomes "+86". That prefix
     * is found at index 0, and the number becomes "123456789".
     */
    private void detectPhoneNumber(){
        try{
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNum = tm.getLine1Number();
            countryIso = tm.getSimCountryIso().toUpperCase();
            String[] codeLands = this.getResources().getStringArray(R.array.CountryCodes);

            for(int i=0;i<codeLands.length;i++){
                String[] codeLand = codeLands[i].split(",");
                if(codeLand[1].trim().equals(countryIso.trim())){
                    countryCode = codeLand[0];
                    break;
                }
            }
            // The "+" is added whether or not a match was found, so with no match the default 86
            // becomes "+86".
            countryCode  = "+"+countryCode;
            int indexOf = phoneNum.indexOf(countryCode);
            if(indexOf != -1){
                phoneNum = phoneNum.substring(indexOf+countryCode.length(), phoneNum.length());
            }
            if(phoneNum != null && !phoneNum.equals("")){
                phoneNumInput.setText(phoneNum);
            }
        }catch(Exception e){
            // Any exception, such as a null line number reaching indexOf, is only logged, and the
            // input field is left unchanged.
            Log.d(logTag, "获取手机号失败"+e.getMessage());
        }
    }

    /**
     * 注册用户
     */
    public void register(){

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("正在执行注册");
        dialog.setMessage("正在执行注册,请等待！");
        dialog.setCancelable(false);
        dialog.show();

        // On a worker thread, builds the JSON body with one fresh id used as both userid and
        // syncuuid, transforms it with ChargeUtils.shiftChars and posts it to the register
        // endpoint. Only HTTP 200 with a "success" value equal to the string "true" counts as
        // success. Any other status, a false flag or any exception sends arg1 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String registerId = ChargeUtils.generateId();
                    String registerUrl = AppConfig.baseUrl + "Charge/UserCenterController/login.do?action=register";
                    JSONObject json = new JSONObject();
                    json.put("userid", registerId);
                    json.put("nativephonenum", phoneNum);
                    json.put("password", passwordInput.getText().toString());
                    json.put("category", categorySpinner.getSelectedItem().toString());
                    json.put("recommendednum", "");
                    json.put("syncuuid", registerId);

                    String content = ChargeUtils.shiftChars(json.toString());
                    HttpClient httpClient = new DefaultHttpClient();

                    HttpPost httpPost = new HttpPost(registerUrl);
                    StringEntity entity = new StringEntity(content, "UTF-8");
                    entity.setContentType("application/json");
                    httpPost.setEntity(entity);
                    HttpResponse resp = httpClient.execute(httpPost);

                    if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){

                        String result = EntityUtils.toString(resp.getEntity(), "UTF-8");
                        JSONObject retObj = new JSONObject(result);
                        boolean isSuccess = retObj.getString("success").equals("true") ;
                        if(isSuccess){
                            Message message = new Message();
                            message.arg1 = 0;
                            message.obj = dialog;
                            registerHandler.sendMessage(message);
                            Log.i(logTag, "user register success!!!");
                        }else {
                            Message message = new Message();
                            message.arg1 = 1;
                            message.obj = dialog;
                            registerHandler.sendMessage(message);
                            Log.d(logTag, "user register error!!!");
                        }
                    }else {
                        // obtainMessage(0, 1, 0, dialog) sets what to 0, arg1 to 1, arg2 to 0 and
                        // obj to the dialog, which is the same failure message the branch above
                        // sends.
                        registerHandler.sendMessage(registerHandler.obtainMessage(0, 1, 0, dialog));
                    }
                    httpClient.getConnectionManager().shutdown();

                }catch(Exception ex){
                    Log.d(logTag, "user register error: " + ex);
                    registerHandler.sendMessage(registerHandler.obtainMessage(0, 1, 0, dialog));
                }
            }
        }).start();

    }

    /**
     * 确认手机号对话框
     */
    public void showConfirmDialog() {
        // The "isRegistered" preference chooses both the message and the action of the "好" button.
        // An absent or "false" value registers directly, and "true" goes through SMS verification.
        // Any other value leaves the dialog with no message and the button with no effect.
        final SharedPreferences sp = getSharedPreferences("charge", MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
        builder.setTitle("请确认手机号：" + phoneNum);
        if (sp.getString("isRegistered", "false").equals("false")) {
            builder.setMessage("请再次确认您注册的手机号： " + phoneNum + " 是否正确？\n还要确保此手机号是您本人所有！\n找回密码需要此手机号接收短信验证码！");
        } else if (sp.getString("isRegistered", "").equals("true")) {
            builder.setMessage("我们将发送验证短信到此手机：\n " + countryCode + " " + phoneNum);
        }

        // The negative slot carries the confirm label and the positive slot the cancel label, so
        // the confirm action is wired here.
        builder.setNegativeButton("好", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    if (sp.getString("isRegistered", "false").equals("false")) {
                        register();
                    } else if (sp.getString("isRegistered", "").equals("true")) {
                        Intent intent = new Intent(RegisterActivity.this, RegisterInputVerifyCodeActivity.class);
                        intent.putExtra("CountryZipCode", countryCode);
                        intent.putExtra("nativePhoneNum", phoneNum);
                        intent.putExtra("password", passwordInput.getText().toString());

                        intent.putExtra("category", categorySpinner.getSelectedItem().toString());
                        intent.putExtra("recommendedNum", "");
                        // Request code 200 is matched in onActivityResult, where result 500 means
                        // registration succeeded and 401 means it failed; other result codes are
                        // ignored.
                        startActivityForResult(intent, 200);
                    }



                } catch (Exception e) {
                    Log.d(logTag, "submitRegister error" + e.getMessage());
                }
            }
        });
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.create().show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 && resultCode == 500) {
            Toast.makeText(this, "恭喜您，注册成功！请用手机号登录", Toast.LENGTH_LONG).show();
            RegisterActivity.this.finish();
        } else if (requestCode == 200 && resultCode == 401) {
            Toast.makeText(this, "注册失败，请查看手机号是否正确或已经注册", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        phoneNumInput = (EditText) findViewById(R.id.editTextPhoneNum);
        passwordInput = (EditText) findViewById(R.id.editTextPassword);
        categorySpinner = (Spinner) findViewById(R.id.spinnerIndustryCategory);

        // Category loading starts before the click listener is set, and its list arrives later
        // through categoryHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataInitializer datainit = new DataInitializer(RegisterActivity.this, null);
                datainit.loadIndustryCategories(new StringListCallback() {
                    @Override
                    public void onSuccess(List<String> cat) {
                        Message message = new Message();
                        message.obj = cat;
                        categoryHandler.sendMessage(message);
                    }
                });

            }
        }).start();



        registerButton = (Button) findViewById(R.id.buttonRegister);
        registerButton.setOnClickListener(new RegisterClickListener(this));
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item shares the app; the Up button finishes the activity but still falls
        // through to the superclass handler.
        if (id == R.id.action_settings) {
            ChargeUtils.shareApp(this);
            return true;
        }else if(id == android.R.id.home){
            RegisterActivity.this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 开始注册
     *
     */
    class RegisterClickListener implements View.OnClickListener {

        final RegisterActivity registerActivity;
        RegisterClickListener(RegisterActivity registerActivity){
            this.registerActivity = registerActivity;
        }

        @Override
        public void onClick(View v) {
            // The number is copied before the checks so the worker thread and dialogs read this
            // field. The checks run in order: network, empty number, number format, empty
            // password, then category. The first one to fail shows a toast and returns.
            registerActivity.phoneNum = registerActivity.phoneNumInput.getText().toString();

            if (!ChargeUtils.isNetworkConnected(registerActivity)) {
                Toast.makeText(registerActivity, "当前网络不可用", Toast.LENGTH_LONG).show();
                return ;
            }

            if (TextUtils.isEmpty(registerActivity.phoneNum)) {
                Toast.makeText(registerActivity, "手机号不能为空", Toast.LENGTH_LONG).show();
                return;
            }

            if (!ChargeUtils.isMobileNumber(registerActivity.phoneNum)) {
                Toast.makeText(registerActivity, "手机号格式不正确", Toast.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(registerActivity.passwordInput.getText().toString())) {
                Toast.makeText(registerActivity, "登录密码不能为空", Toast.LENGTH_LONG).show();
                return;
            }

            if (registerActivity.categorySpinner.getSelectedItem() == null) {
                Toast.makeText(registerActivity, "行业不能为空", Toast.LENGTH_LONG).show();
                return;
            }

            // This second category check catches a selected item whose text is empty; the null
            // case is handled just above.
            if (registerActivity.categorySpinner.getSelectedItem() != null &&
                    TextUtils.isEmpty(registerActivity.categorySpinner.getSelectedItem().toString())) {
                Toast.makeText(registerActivity, "行业不能为空", Toast.LENGTH_LONG).show();
                return;
            }

            //插入注册时的开始挡窗
            final ProgressDialog dialog = new ProgressDialog(registerActivity);
            dialog.setTitle("正在执行注册前检查");
            dialog.setMessage("正在检查手机号是否被注册,请等待！");
            dialog.setCancelable(false);
            dialog.show();
            // Only checkHandler re-enables the button, so it stays disabled for the whole duration
            // of the check.
            registerActivity.registerButton.setEnabled(false);

            new Thread(new RegisterTask(this, dialog)).start();
        }
    }

    class RegisterTask implements Runnable {

        final RegisterClickListener listener;
        final ProgressDialog dialog;

        RegisterTask(RegisterClickListener listener, ProgressDialog dialog){
            this.listener = listener;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            UserCenterApi userCenterApi = new UserCenterApi();
            // checkRegistered reports through a DeleteCallback; RegisterResultCallback maps
            // onSuccess to arg1 0 and onFailure to arg1 1 for checkHandler.
            userCenterApi.checkRegistered(listener.registerActivity.phoneNum, new RegisterResultCallback(this));
        }
    }

    class RegisterResultCallback implements DeleteCallback{
        final RegisterTask task;

        RegisterResultCallback(RegisterTask task){
            this.task = task;
        }

        /**
         * This failure path is what checkHandler treats as a free number, so it is the one that
         * leads to the confirmation dialog and registration.
         */
        @Override
        public void onFailure() {
            Message message = new Message();
            message.arg1 = 1;
            message.obj = task.dialog;
            task.listener.registerActivity.checkHandler.sendMessage(message);
        }

        @Override
        public void onSuccess() {
            Message message = new Message();
            message.arg1 = 0;
            message.obj = task.dialog;
            task.listener.registerActivity.checkHandler.sendMessage(message);
        }
    }
}
