/*
 * Receives WeChat's callback after a login request, trades the returned code for OAuth tokens and
 * passes them to LoginActivity. onCreate makes sure the app-wide API object exists and hands it
 * the intent, and the SDK then calls onReq or onResp. onResp makes the token request on a new
 * thread. It goes back to the UI thread and starts LoginActivity only when an openid came back.
 * Both onReq and onResp end in finish(), so the screen does not stay open.
 */
package com.zenvanex.charge.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zenvanex.charge.ChargeApplication;
import com.zenvanex.charge.LoginActivity;
import com.zenvanex.charge.utils.AppConfig;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private final static String TAG = "WXEntryActivity";
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChargeApplication app = (ChargeApplication) getApplicationContext();
        // The API object lives on the application, so it is created and registered only when no
        // earlier screen has done so.
        if (app.wxApi == null) {
            app.wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
            app.wxApi.registerApp(WX_APP_ID);
        }
        // An intent the SDK can't handle closes the screen at once.
        if (!app.wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not served; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful auth response that carries a code goes on. Anything else, such as a
        // cancelled login (errCode not ERR_OK), just closes.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK || ((SendAuth.Resp) resp).code == null) {
            finish();
            return;
        }
        final String code = ((SendAuth.Resp) resp).code;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Made before the request so the worker thread can fill the extras and the UI
                // thread can read them.
                final Intent intent = new Intent(WXEntryActivity.this, LoginActivity.class);
                try {
                    // Exchanges the one-time code with grant_type=authorization_code, passing
                    // appid and secret in the query.
                    String url = AppConfig.wxOAuthUrl + "sns/oauth2/access_token?appid=" + WX_APP_ID + "&secret="
                            + WX_APP_SECRET + "&code=" + code + "&grant_type=authorization_code";
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(new HttpGet(url));
                    // Only a 200 reply is parsed. Each field is read with getString, which throws
                    // on a missing key, and openid is put last, so its presence later means all
                    // four were read.
                    if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                        JSONObject root = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
                        intent.putExtra("accessToken", root.getString("access_token"));
                        intent.putExtra("refreshToken", root.getString("refresh_token"));
                        intent.putExtra("scope", root.getString("scope"));
                        intent.putExtra("openId", root.getString("openid"));
                    }
                } catch (Exception e) {
                    Log.d(TAG, "access_token: " + e.getMessage());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-200 reply, a bad body or a network error leaves no openId, and
                        // LoginActivity is not started.
                        if (intent.hasExtra("openId")) {
                            // SINGLE_TOP lets a LoginActivity already on top take the intent
                            // through onNewIntent instead of a new copy being stacked.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                        finish();
                    }
                });
            }
        }).start();
    }
}
