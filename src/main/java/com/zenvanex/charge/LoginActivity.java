/*
 * Drives the sign-in screen. A user logs in by phone number and password, or through QQ or WeChat,
 * but only after ticking the checkbox that accepts the service agreement and privacy policy. The
 * phone, QQ and WeChat paths all end in login(), which validates input and posts a JSON request on
 * a background thread. The result comes back as a numeric code to a main-thread Handler, which
 * dismisses the progress dialog and then opens MainActivity or shows an error, notice or upgrade
 * dialog. Saved credentials live in the "charge" preferences; with auto-login on and both values
 * saved, onCreate ticks the checkbox, whose listener fills the fields and logs in.
 */
package com.zenvanex.charge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zenvanex.charge.service.ClearDataService;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private final static String TAG = "LoginActivity";
    private EditText phoneNumEdit;
    EditText passwordEdit;
    private Button loginButton;
    private CheckBox agreeCheckBox;
    private TextView noviceGuideText;
    private SharedPreferences loginSettings;
    private TextView xieyiText;
    private TextView yinsiText;

    private ImageView qqLoginIcon;
    private ImageView weixinLoginIcon;
    private TextView registerText;
    private TextView getPasswordText;
    /**
     * Both start empty and are filled from the "charge" preferences in onCreate when auto-login is
     * on. Each login() call then overwrites them from the edit texts, and those values are the
     * ones the request sends and the success path saves.
     */
    private String phoneNum = "";
    private String password = "";
    /**
     * These defaults stay when readPhoneNumber cannot read the SIM or finds no matching country
     * entry; readPhoneNumber rewrites countryCode into its "+"-prefixed form.
     */
    private String countryIso = "CN";
    private String countryCode = "86";
    protected static final String TENCENT_APP_ID = "YOUR_QQ_APP_ID";
    /**
     * Created lazily by the QQ click handler from TENCENT_APP_ID and reused on later taps.
     */
    Tencent tencentInstance;
    private TextView officialWebsiteText;
    private TextView beianText;
    /**
     * Read from the "autologin" preference in onCreate, where it defaults to true. It gates both
     * filling the password and the automatic login in fillSavedLogin.
     */
    private boolean autoLogin;

    /**
     * Runs each time the agreement checkbox becomes checked, whether by the user, the policy
     * dialog's OK button or onCreate. The phone field is filled whenever a number is held, but the
     * password and the login also need autoLogin. Filling the edit texts matters because login()
     * reads its credentials from them, not from the fields.
     */
    private void fillSavedLogin() {
        if (phoneNum != null && !phoneNum.equals("")) {
            phoneNumEdit.setText(phoneNum);
        }
        if (autoLogin && password != null && !password.equals("")) {
            passwordEdit.setText(password);
        }
        // Logs in only when both a phone number and a password are held; loginIfAgreed lets it
        // through because the checkbox was just checked.
        if (autoLogin && phoneNum != null && !phoneNum.equals("")) {
            if (password != null && !password.equals("")) {
                // 跳转到主界面
                loginIfAgreed("phone", "");
            }
        }
    }


    /**
     * 根据输入流获取String.
     */
    public static String readStream(InputStream is) {
        // Decodes the stream as UTF-8 and rebuilds the text line by line, so every line, the last
        // one included, ends with "\n", and "\r\n" endings become "\n". For example, "a\r\nb"
        // yields "a\nb\n", and an empty stream yields "". A read error is printed and the text
        // read so far is returned. The stream is left open for the caller.
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(is, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line = "";
        StringBuffer result = new StringBuffer("");
        try {
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Reads the SIM's line number and country only if any one of READ_SMS, READ_PHONE_NUMBERS or
     * READ_PHONE_STATE is granted; otherwise phoneNum, countryIso and countryCode keep their
     * values. Any exception, such as a null returned by the telephony calls, is caught and only
     * logged.
     */
    private void readPhoneNumber() {
        try {
            TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                this.phoneNum = tManager.getLine1Number();
                this.countryIso = tManager.getSimCountryIso().toUpperCase();
                // Each CountryCodes entry is split on commas, code first and ISO second. The first
                // entry whose trimmed ISO equals the SIM's uppercased ISO supplies the code; with
                // no match, the previous countryCode stays.
                String codeLands[] = this.getResources().getStringArray(R.array.CountryCodes);
                for (int i = 0; i < codeLands.length; i++) {
                    String codeLand[] = codeLands[i].split(",");
                    if (codeLand[1].trim().equals(this.countryIso.trim())) {
                        this.countryCode = codeLand[0];
                        break;
                    }
                }
                this.countryCode = "+" + this.countryCode;
                // Strips everything up to the end of the dialling prefix. For example, SIM ISO
                // "cn" becomes "CN", an entry "86,CN" gives "+86", and "+8612345678901" becomes
                // "12345678901". A number without that prefix is kept as returned.
                int index = this.phoneNum.indexOf(this.countryCode);
                if (index != -1) {
                    this.phoneNum = this.phoneNum.substring(index + this.countryCode.length(), this.phoneNum.length());
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "获取手机号失败" + ex.getMessage());
        }
    }

    /**
     * Creates the WeChat API object once per application and stores it on ChargeApplication. It
     * then registers the refresh receiver at most once per activity instance; that receiver
     * re-registers the app ID whenever the broadcast arrives. It is called before each WeChat
     * login request, so repeated taps reuse both objects.
     */
    private void registerWxApi() {
        if (((ChargeApplication) getApplicationContext()).wxApi == null) {
            // 通过WXAPIFactory工厂，获得IWXAPI的实例
            ((ChargeApplication) getApplicationContext()).wxApi = WXAPIFactory.
                    createWXAPI(this, "YOUR_WX_APP_ID", true);
            ((ChargeApplication) getApplicationContext()).wxApi.registerApp("YOUR_WX_APP_ID");
        }
        // 将该app注册到微信，接收者只注册一次，onDestroy 时注销
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (((ChargeApplication) getApplicationContext()).wxApi != null) {
                    ((ChargeApplication) getApplicationContext()).wxApi.registerApp("YOUR_WX_APP_ID");
                }
            }
        };
        IntentFilter refreshFilter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 该广播来自微信，Android 14 起须声明 RECEIVER_EXPORTED
            registerReceiver(mReceiver, refreshFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, refreshFilter);
        }

    }

    /**
     * Null until registerWxApi runs. Once set, it blocks a second registration and tells onDestroy
     * to unregister.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Shows a titled alert with a single dismiss button, and a null message shows nothing. Every
     * comma becomes a line break, so "a,b" displays on two lines, which also splits any
     * comma-bearing error text passed in by the handler.
     */
    public static final void showMessageDialog(final Context context, String message, String caption) {
        if (message == null) return;
        message = message.replace(",", "\n");
        Log.d("LoginActivity", message);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(caption).setMessage(message).setNegativeButton("知道了", null).create().show();
    }

    /**
     * Shows an asset text in a custom dialog. Only the exact name "yhsyxy.txt" gets the
     * service-agreement title, and any other name gets the privacy-policy title. Cancel unchecks
     * the agreement box and OK checks it; a check fires fillSavedLogin, which may start an
     * automatic login. Whatever the user picks, the first-open flag is stored as "false" as soon
     * as the dialog is shown.
     */
    private void showPolicyDialog(String fileName) {

        // Null when the asset cannot be opened, which leaves the content view empty.
        String xieyi = readAssetFile(fileName);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_xieyi_yinsi_style, null);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView tvCancle = (TextView) dialogView.findViewById(R.id.tv_cancle);
        TextView tvOk = (TextView) dialogView.findViewById(R.id.tv_ok);
        if (fileName.equals("yhsyxy.txt"))
            tvTitle.setText("服务协议");
        else
            tvTitle.setText("隐私政策");

        final TextView tvContent = (TextView) dialogView.findViewById(R.id.tv_content);
        tvContent.setText(xieyi);

        final Dialog dialog = new AlertDialog.Builder(LoginActivity.this)
                .setView(dialogView)
                .show();
        // The window attributes are fetched after show() and then resized to 800 by 1200 pixels;
        // the window background is also made transparent.
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        tvCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                agreeCheckBox.setChecked(false);
            }
        });
        tvOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                agreeCheckBox.setChecked(true);
            }
        });
        p.width = 800;
        p.height = 1200;
        dialog.getWindow().setAttributes(p);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        SharedPreferences.Editor loginSettingsEditor = loginSettings.edit();
        loginSettingsEditor.putString("isFirstOpen", "false");
        // commit() writes synchronously, so the flag is stored before this method returns.
        loginSettingsEditor.commit();
    }

    /**
     * Returns the whole asset as text via readStream, or null if opening or reading throws
     * IOException.
     */
    public String readAssetFile(String fileName) {
        InputStream is = null;
        String text = null;
        try {
            is = this.getAssets().open(fileName);
            text = readStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Holds the latest login progress dialog so that onDestroy can dismiss it if the activity goes
     * away while a request is running.
     */
    private ProgressDialog progressDialog;

    /**
     * Validates input on the main thread, then runs the request on a new thread and reports back
     * through the handler with a result code. The codes are: 0 success, 1 refused by the server, 2
     * exception, 4 HTTP status other than 200, 5 app version too old. Every early return happens
     * before the progress dialog is shown, so no dialog is left open on those paths.
     */
    public void login(final String loginType, final String thirdPartyId) {


        // Re-read from the edit texts on each call, overwriting values loaded from preferences.
        // The worker thread reads these fields, and they are what gets saved on success.
        phoneNum = phoneNumEdit.getText().toString();
        password = passwordEdit.getText().toString();

        if (!ChargeUtils.isNetworkConnected(LoginActivity.this)) {
            Toast.makeText(LoginActivity.this, "当前网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        // Format checks apply only to "phone" logins; QQ and WeChat logins skip straight to the
        // request, although the phone number and password are still put into its body.
        if (loginType.equals("phone")) {
            if (TextUtils.isEmpty(phoneNum)) {
                Toast.makeText(LoginActivity.this, "手机号不能为空", Toast.LENGTH_LONG).show();
                return;
            }

            if (!ChargeUtils.isMobileNumber(phoneNum)) {
                Toast.makeText(LoginActivity.this, "手机号格式不正确", Toast.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(password)) {
                Toast.makeText(LoginActivity.this, "登录密码不能为空", Toast.LENGTH_LONG).show();
                return;
            }

        }

        // The local copy is the one handed to sendResult, so each request dismisses its own
        // dialog; the field copy only serves onDestroy.
        final ProgressDialog progressDialog = this.progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setTitle("正在登陆");
        progressDialog.setMessage("正在登陆中,请稍后！");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                String loginUrl = AppConfig.baseUrl + "Charge/UserCenterController/login.do?action=login";
                try {
                    JSONObject holder = new JSONObject();
                    holder.put("phonenum", phoneNum);
                    holder.put("password", password);
                    holder.put("logintype", loginType);
                    // A WeChat ID goes under "wxopenid". Any other third-party ID, including the
                    // empty string for phone logins, goes under "openid".
                    if (loginType.equals("wx")) {
                        holder.put("wxopenid", thirdPartyId);
                    } else {
                        holder.put("openid", thirdPartyId);
                    }
                    holder.put("channel", "ucopen");
                    // The JSON text is passed through ChargeUtils.shiftChars, and that result is
                    // what is posted as the UTF-8 body.
                    String send = ChargeUtils.shiftChars(holder.toString());
                    HttpClient httpClient = new DefaultHttpClient();
                    // 创建http POST请求
                    HttpPost httpPost = new HttpPost(loginUrl);
                    StringEntity se = new StringEntity(send, "UTF-8");
                    se.setContentType("application/json");
                    httpPost.setEntity(se);

                    // execute blocks the calling thread until the response arrives, which is why
                    // the request runs on this worker thread rather than the main thread.
                    HttpResponse response = httpClient.execute(httpPost);
                    // 判断是否请求成功
                    if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                        String responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
                        httpClient.getConnectionManager().shutdown();
                        JSONObject root = new JSONObject(responseText);
                        // success is compared as the string "true". Any other value gives code 1,
                        // and a missing key throws JSONException, which gives code 2.
                        String success = root.getString("success");
                        if (success.equals("true")) {
                            String userinfo = root.getString("userinfo");
                            JSONObject userinfoResponse = new JSONObject(userinfo);
                            // Read before the preferences below are overwritten, so it still holds
                            // the previous account's ID for the comparison further down.
                            String oldUserid = chargePrefs.getString("userid", "");
                            String userid = userinfoResponse.getString("userid");
                            app.setUserId(userid);
                            app.setPhone(userinfoResponse.getString("phonenum"));
                            // The flags arrive as strings, and Boolean.valueOf gives true only for
                            // "true" in any letter case; "1" or "yes" give false.
                            app.setActivated(Boolean.valueOf(userinfoResponse.getString("isactivate")));
                            app.setInitialDataDone(Boolean.valueOf(userinfoResponse.getString("isinitialdata")));
                            app.setAppSyncUuid(userinfoResponse.getString("syncuuid"));
                            app.setAppCategory(userinfoResponse.getString("category"));
                            app.setLoginType(loginType);
                            app.setOpenId(userinfoResponse.getString("openid"));
                            app.setWxOpenId(userinfoResponse.getString("wxopenid"));

                            SharedPreferences.Editor chargePrefsEditor = chargePrefs.edit();
                            // Stores the typed credentials for the next auto-login, along with the
                            // sharing texts and URLs. This activity's upgrade and guide links read
                            // "chargeupdateurl" and "noviceguideurl" back from here.
                            chargePrefsEditor.putString("phonenum", phoneNum);
                            chargePrefsEditor.putString("password", password);

                            chargePrefsEditor.putString("userid", app.getCurrentUser());
                            chargePrefsEditor.putString("sharetitle", userinfoResponse.getString("sharetitle"));
                            chargePrefsEditor.putString("sharetitleurl", userinfoResponse.getString("sharetitleurl"));
                            chargePrefsEditor.putString("sharetext", userinfoResponse.getString("sharetext"));
                            chargePrefsEditor.putString("shareimageurl", userinfoResponse.getString("shareimageurl"));
                            chargePrefsEditor.putString("shareurl", userinfoResponse.getString("shareurl"));
                            chargePrefsEditor.putBoolean("profileinfoisallow", Boolean.valueOf(userinfoResponse.getString("isallow")));
                            chargePrefsEditor.putString("chargeupdateurl", userinfoResponse.getString("chargeupdateurl"));
                            chargePrefsEditor.putString("noviceguideurl", userinfoResponse.getString("noviceguideurl"));
                            chargePrefsEditor.commit();
                            // These fields are written on the worker thread before sendResult
                            // posts its message, and the handler reads them when deciding what to
                            // show for code 0.
                            showDialog = userinfoResponse.getString("isshowdialog");
                            dialogTitle = userinfoResponse.getString("dialogtitle");
                            dialogContent = userinfoResponse.getString("dialogcontent");
                            dialogButton = userinfoResponse.getString("dialogbutton");
                            canLogin = userinfoResponse.getString("iscanlogin");

                            try {
                                // If the installed version code is lower than the server's, code 5
                                // is sent and the method returns before the user-data check and
                                // before code 0, though the preferences and application state
                                // above are already saved. For example, installed 12 against
                                // server "13" gives code 5, while equal values continue. A
                                // NameNotFoundException is ignored and the login proceeds.
                                int versionCode = getPackageManager().getPackageInfo(
                                        getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
                                if (versionCode < Integer.valueOf(userinfoResponse.getString("versioncode"))) {
                                    sendResult(5, "");
                                    return;
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                            }
                            // A user ID different from the one saved last time wipes user, record,
                            // cache and sync data through ClearDataService before entering the
                            // app. This includes the first login, when no ID was saved and the old
                            // value is "".
                            if (!oldUserid.equals(userid))
                            {
                                ClearDataService cleardataservice =new ClearDataService(LoginActivity.this);
                                cleardataservice.clearUserData();
                                cleardataservice.clearRecordData();
                                cleardataservice.clearCacheData();
                                cleardataservice.clearSyncData();
                            }
                            sendResult(0, "");
                        } else {
                            sendResult(1, "");
                        }
                    } else {
                        httpClient.getConnectionManager().shutdown();
                        sendResult(4, "");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    sendResult(2, e.getMessage());
                    Log.d(TAG, String.valueOf(e.getMessage()));
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    sendResult(2, e.getMessage());
                    Log.d(TAG, String.valueOf(e.getMessage()));
                } catch (IOException e) {
                    e.printStackTrace();
                    sendResult(2, e.getMessage());
                    Log.d(TAG, String.valueOf(e.getMessage()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendResult(2, e.getMessage());
                    Log.d(TAG, String.valueOf(e.getMessage()));
                }
            }

            // Sends the code in arg1 and the dialog to dismiss in obj. errorMsg travels through a
            // shared field, which is why every non-error result passes an empty string.
            public void sendResult(int result, String errorMsg) {
                Message msg = new Message();
                msg.arg1 = result;
                LoginActivity.this.errorMsg = errorMsg;
                msg.obj = progressDialog;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Notice settings from the last successful login. A showDialog of "0" skips the notice, and a
     * canLogin of "0" lets the notice's button continue into the app.
     */
    String showDialog = "";
    String dialogTitle = "";
    String dialogContent = "";
    String dialogButton = "";
    String canLogin = "";
/**
 * Message from the last exception in the login thread; the handler shows it only for code 2.
 */
String errorMsg="";
/**
 * Built along with the activity on the main thread, so handleMessage runs on the UI thread and may
 * touch views. The dialog is dismissed before the code is handled, and any exception thrown while
 * handling it is swallowed.
 */
private Handler handler = new Handler(
        new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ProgressDialog loginDialog = (ProgressDialog) msg.obj;
                try {
                    if (loginDialog != null) {
                        loginDialog.dismiss();
                    }
                    switch (msg.arg1) {
                        case 0:
                            // For code 0, a showDialog of "0" enters the app at once. Otherwise a
                            // notice is shown whose button enters the app only when canLogin is
                            // "0"; if not, the button just closes the notice and the user stays
                            // here. For example, showDialog "1" with canLogin "1" shows the notice
                            // and blocks entry.
                            if (showDialog.equals("0")) {
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                LoginActivity.this.finish();
                            } else {
                                if (canLogin.equals("0")) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
                                            .setTitle(dialogTitle).setIcon(android.R.drawable.ic_dialog_info).setMessage(dialogContent)
                                            .setPositiveButton(dialogButton, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.cancel();
                                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                                    LoginActivity.this.finish();
                                                }
                                            }).create();
                                    alertDialog.show();
                                } else {
                                    AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
                                            .setTitle(dialogTitle).setIcon(android.R.drawable.ic_dialog_info).setMessage(dialogContent)
                                            .setPositiveButton(dialogButton, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.cancel();
                                                }
                                            }).create();
                                    alertDialog.show();
                                }
                            }
                            break;

                        case 1:
                            showMessageDialog(LoginActivity.this,"用户名或密码不正确","登录信息");

                            break;
                        case 2:
                            showMessageDialog(LoginActivity.this,"网络连接发生错误：\r\n" + errorMsg,"网络错误信息");

                            break;
                        case 3:
                            showMessageDialog(LoginActivity.this,"此平台账号还没有注册", "登录信息");

                            break;
                        case 4:
                            showMessageDialog(LoginActivity.this,"登录时网络不可用","网络错误信息");

                            break;
                        case 5:
                            // The download button tries the named browser component with the saved
                            // update URL. The catch covers building and showing the dialog; if
                            // that throws, the URL is opened through a plain view intent instead.
                            try {
                                AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
                                        .setTitle("版本升级").setIcon(android.R.drawable.ic_dialog_info).setMessage("您需要将该版本升级，才能继续使用该功能")
                                        .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                                                intent.setData(Uri.parse(chargePrefs.getString("chargeupdateurl", "")));
                                                startActivity(intent);
                                            }
                                        }).create();
                                alertDialog.show();

                            } catch (Exception e) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(chargePrefs.getString("chargeupdateurl", "")));
                                startActivity(intent);
                            }
                    }
                } catch (Exception e) {

                }
                // Returning false lets the Handler's own handleMessage run too, which does nothing
                // here because it is not overridden.
                return false;
            }
        });

    /**
     * Gate used by the login button and fillSavedLogin. Without the agreement ticked, only a toast
     * appears and no request starts.
     */
    public void loginIfAgreed(String loginType, String thirdPartyId) {
        if (!agreeCheckBox.isChecked()) {
            Toast.makeText(LoginActivity.this, "必须勾选已阅读并同意 服务协议 和 隐私政策 才能使用本软件", Toast.LENGTH_LONG).show();

        } else {
            login(loginType, thirdPartyId);
        }
    }

    /**
     * The "charge" preferences file, assigned in onCreate. It holds the saved credentials, the
     * autologin flag, the last user ID and the server-supplied URLs.
     */
    SharedPreferences chargePrefs;
    private ChargeApplication app;
    /**
     * Shared by tencentInstance.login and onActivityResult, so the result of the QQ screen reaches
     * TencentLoginCallback.
     */
    IUiListener loginListener = new TencentLoginCallback();


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "requestCode = " + requestCode + " resultCode" + resultCode
                + " data = " + data);
        Log.d(TAG, "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns a QQ authorisation result into a "qq" login. Errors and cancellations are only logged,
     * leaving the screen as it was.
     */
    class TencentLoginCallback implements IUiListener {

        @Override
        public void onError(UiError error) {
            Log.i(TAG, "onErrorCode:" + error.errorCode + ", msg:"
                    + error.errorMessage + ", detail:"
                    + error.errorDetail);
        }

        @Override
        public void onComplete(Object object) {
            // A null result or an empty JSON object ends in a failure dialog instead of a login.
            if (object == null || (object != null && ((JSONObject) object).length() == 0)) {
                showMessageDialog(LoginActivity.this, "返回为空", "登录失败");
                return;
            }
            handleResult((JSONObject) object);
        }

        protected void handleResult(JSONObject response) {
            Log.i(TAG, "JSONObject values = " + response);
            // optString yields "" when the response has no openid, in which case login runs with
            // an empty ID.
            login("qq", response.optString("openid"));
        }

        @Override
        public void onCancel() {
            Log.i(TAG, "onCancel");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The setup order at the end of this method matters. The checkbox listener is attached
        // before chargePrefs is read and the box is ticked, so a saved account starts logging in
        // immediately. chargePrefs is assigned before any tap can reach handlers that read it,
        // since taps only arrive after this method returns.
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView; calling it afterwards
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        phoneNumEdit = (EditText) this.findViewById(R.id.editTextLoginPhoneNum);
        passwordEdit = (EditText) this.findViewById(R.id.editTextPassword);
        loginButton = (Button) this.findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                loginIfAgreed("phone", "");
            }
        });
        agreeCheckBox = (CheckBox) this.findViewById(R.id.checkBox);
        hiddenImage = (ImageView) this.findViewById(R.id.imageView);
        // Hidden here; while it is visible, a tap shares the app through ChargeUtils.shareApp.
        hiddenImage.setVisibility(View.GONE);
        hiddenImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ChargeUtils.shareApp(LoginActivity.this);
            }
        });
        registerText = (TextView) this.findViewById(R.id.textViewRegister);
        registerText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Registration and password recovery both require the agreement, the same as
                // login.
                if (!agreeCheckBox.isChecked()) {
                    Toast.makeText(LoginActivity.this, "必须勾选已阅读并同意 服务协议 和 隐私政策 才能使用本软件", Toast.LENGTH_LONG).show();

                } else {
                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                    startActivity(intent);
                }
            }
        });
        getPasswordText = (TextView) this.findViewById(R.id.textViewGetPassword);
        getPasswordText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!agreeCheckBox.isChecked()) {
                    Toast.makeText(LoginActivity.this, "必须勾选已阅读并同意 服务协议 和 隐私政策 才能使用本软件", Toast.LENGTH_LONG).show();

                } else {
                    Intent intent = new Intent(LoginActivity.this, GetPasswordActivity.class);
                    startActivity(intent);
                }
            }
        });
        noviceGuideText = (TextView) this.findViewById(R.id.textViewNoviceGuide);
        noviceGuideText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!ChargeUtils.isNetworkConnected(LoginActivity.this)) {
                    Toast.makeText(LoginActivity.this, "当前网络不可用", Toast.LENGTH_LONG).show();

                } else {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // Tries the named browser component first. If that component is not
                        // installed, startActivity throws and the catch opens the same URL with
                        // any app that handles a view intent. The saved server URL is used when
                        // present, otherwise the built-in default.
                        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                        intent.setData(Uri.parse(chargePrefs.getString("noviceguideurl", "http://v.qq.com/page/m/k/0/m017962edk0.html")));
                        startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(chargePrefs.getString("noviceguideurl", "http://v.qq.com/page/m/k/0/m017962edk0.html")));
                        startActivity(intent);
                    }
                }
            }
        });

        beianText = (TextView) this.findViewById(R.id.textViewBeian);
        beianText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!ChargeUtils.isNetworkConnected(LoginActivity.this)) {
                    Toast.makeText(LoginActivity.this, "当前网络不可用", Toast.LENGTH_LONG).show();

                } else {
                    try {
                        Intent browserIntent = new Intent();
                        browserIntent.setAction(Intent.ACTION_VIEW);
                        // Any failure to open this page is silently ignored.
                        browserIntent.setData(Uri.parse("https://beian.miit.gov.cn/"));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                    }
                }
            }
        });
        officialWebsiteText = (TextView) this.findViewById(R.id.textViewOfficialWebsite);
        officialWebsiteText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!ChargeUtils.isNetworkConnected(LoginActivity.this)) {
                    Toast.makeText(LoginActivity.this, "当前网络不可用", Toast.LENGTH_LONG).show();

                } else {
                    // The website link needs both a network connection and the agreement.
                    if (!agreeCheckBox.isChecked()) {
                        Toast.makeText(LoginActivity.this, "必须勾选已阅读并同意 服务协议 和 隐私政策 才能使用本软件", Toast.LENGTH_LONG).show();

                    } else {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                            intent.setData(Uri.parse("http://www.vendor.example/"));
                            startActivity(intent);
                        } catch (Exception e) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://www.vendor.example/"));
                            startActivity(intent);
                        }
                    }
                }
            }
        });


        qqLoginIcon = this.findViewById(R.id.QQLogin);
        qqLoginIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ChargeUtils.isNetworkConnected(LoginActivity.this)) {
                    Toast.makeText(LoginActivity.this, "当前网络不可用", Toast.LENGTH_LONG).show();

                } else {
                    if (!agreeCheckBox.isChecked()) {
                        Toast.makeText(LoginActivity.this, "必须勾选已阅读并同意 服务协议 和 隐私政策 才能使用本软件", Toast.LENGTH_LONG).show();

                    } else {
                        // Created once and reused. The "all" scope request returns through
                        // onActivityResult to loginListener.
                        if (tencentInstance == null) {

                            tencentInstance = Tencent.createInstance(TENCENT_APP_ID, LoginActivity.this);
                        }
                        tencentInstance.login(LoginActivity.this, "all", loginListener);
                    }
                }
            }
        });
        weixinLoginIcon = findViewById(R.id.WeixinLogin);
        weixinLoginIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ChargeUtils.isNetworkConnected(LoginActivity.this)) {
                    Toast.makeText(LoginActivity.this, "当前网络不可用", Toast.LENGTH_LONG).show();

                } else {
                    if (!agreeCheckBox.isChecked()) {
                        Toast.makeText(LoginActivity.this, "必须勾选已阅读并同意 服务协议 和 隐私政策 才能使用本软件", Toast.LENGTH_LONG).show();

                    } else {
                // This request does not log in by itself; login("wx", ...) runs in onNewIntent
                // once an intent carrying an openId extra arrives.
                registerWxApi();
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "loginweixin";
                ((ChargeApplication) getApplicationContext()).wxApi.sendReq(req);
                    }
                }
            }
        });

        app = (ChargeApplication) getApplication();
        xieyiText = (TextView) findViewById(R.id.tv_xieyi);
        xieyiText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showPolicyDialog("yhsyxy.txt");
            }
        });

        yinsiText = (TextView) findViewById(R.id.tv_yinsi);
        yinsiText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showPolicyDialog(ChargeUtils.getAgreementFileName());
            }
        });

        loginSettings = getSharedPreferences("chargeFirstLoginSettings", MODE_PRIVATE);
        String isFirstOpen = loginSettings.getString("isFirstOpen", "true");
        // Any stored value other than "false", including the default when nothing is stored, shows
        // the dialog; showPolicyDialog then stores "false".
        if (!"false".equals(isFirstOpen)) {
            showPolicyDialog(ChargeUtils.getAgreementFileName());
        }
        // Only a check triggers fillSavedLogin; unchecking does nothing.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (state) {
                    fillSavedLogin();
                }
            }
        });

        chargePrefs = getSharedPreferences("charge", MODE_PRIVATE);
        autoLogin = chargePrefs.getBoolean("autologin", true);
        if (autoLogin) {
            phoneNum = chargePrefs.getString("phonenum", "");
            password = chargePrefs.getString("password", "");
            // Ticking the box fires the listener attached above. Ticking it before that listener
            // existed would fill nothing and start no login.
            if (phoneNum != null && !phoneNum.equals("")) {
                if (password != null && !password.equals("")) {
                    // 勾选协议后会自动填充并登录
                    agreeCheckBox.setChecked(true);
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog left by a request that is still running. The receiver is
        // unregistered only if registerWxApi created it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        // All four extras are copied into the static AppConfig fields. Each becomes null when its
        // extra is absent, overwriting earlier values.
        AppConfig.wxOpenId = intent.getStringExtra("openId");
        AppConfig.wxAccessToken = intent.getStringExtra("accessToken");
        AppConfig.wxRefreshToken = intent.getStringExtra("refreshToken");
        AppConfig.wxScope = intent.getStringExtra("scope");
        // Only a non-empty openId starts a "wx" login, which sends it as wxopenid.
        if (AppConfig.wxOpenId != null) {
            if (!TextUtils.isEmpty(AppConfig.wxOpenId)) {
                try {
                    login("wx", AppConfig.wxOpenId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Share shortcut image, set to GONE in onCreate.
     */
    ImageView hiddenImage;
}
