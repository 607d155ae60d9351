package com.zenvanex.charge;

import base.storage.local.files.FileUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.sample.GetObjectSamples;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;
import com.zenvanex.charge.utils.OssConfig;

import java.text.DecimalFormat;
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

public class ChargeDetailActivity extends ActionBarActivity {

	protected static final String TAG = "ChargeDetailActivity";
	
	private ListView goodsList;
	private DecimalFormat priceFormat;
	private ImageView coverView;
	private String coverFlag;
	private String chargeId;
	
	// 下载消费记录细节图片
	private void loadCover(final String chargeId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 向服务器申请oss凭据
				JSONObject credential;
				
				try {
					String url = AppConfig.baseUrl + "Charge/UserCenterController/login.do?action=getStsToken";
					JSONObject json = new JSONObject();
					json.put("phonenum", ((ChargeApplication)getApplicationContext()).getPhone());
					String phonenum = ChargeUtils.shiftChars(json.toString());
					
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost post = new HttpPost(url);
					
					StringEntity entity = new StringEntity(phonenum, "UTF-8");
					entity.setContentType("application/json");
					post.setEntity(entity);
					
					HttpResponse response = httpClient.execute(post);
					
					if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
						return;
					}
					
					String result = EntityUtils.toString(response.getEntity(), "UTF-8");
					JSONObject resultObj = new JSONObject(result);
					
					if (!resultObj.getString("success").equals("true")) {
						// 申请oss凭据失败
						Log.d(TAG, "get error");
						return;
					}
					
					String userinfo = resultObj.getString("userinfo");
					credential = new JSONObject(userinfo);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, e.getMessage());
					return;		
				}	
				
				try {
					// 用凭据创建客户端
					OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(credential.getString("accessKeyId"), 
							credential.getString("secretKeyId"), credential.getString("securityToken"));
				
		            ClientConfiguration conf = new ClientConfiguration();
		            conf.setConnectionTimeout(15 * 1000);
		            conf.setSocketTimeout(15 * 1000);
		            conf.setMaxConcurrentRequest(5);
		            conf.setMaxErrorRetry(2);
		            
		            OSSLog.enableLog();
		            OssConfig.ossClient = new OSSClient(getApplicationContext(), OssConfig.endpoint, credentialProvider, conf);	
					
					new GetObjectSamples(ChargeDetailActivity.this, OssConfig.ossClient, OssConfig.bucketName, 
								chargeId + ".jpg").asyncGetObjectSample(coverView, chargeId);			
				} catch (Exception e) {}
			}			
		}).start();
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_detail);
		priceFormat = new DecimalFormat("#0.00");
		
		Intent intent = getIntent();
		chargeId = intent.getStringExtra("chargeid");
		coverFlag = intent.getStringExtra("chargecover");
		
	
		if ("1".equals(coverFlag)) {
			
			coverView = (ImageView)findViewById(R.id.imageViewChargeCover);
			coverView.setVisibility(View.VISIBLE);
			
			String coverPath = FileUtils.getChargeImageDir() + chargeId + ".jpg";
			
			if (!FileUtils.fileExists(coverPath)) {		
				loadCover(chargeId);
			} else {
				Bitmap bitmap = BitmapFactory.decodeFile(coverPath);
				coverView.setImageBitmap(bitmap);
			}			
		} 
		
		goodsList = (ListView)findViewById(R.id.listViewChargeGoodsDetail);
		
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			ArrayList<ListItem> chargeDetailes = bundle.getParcelableArrayList("chargeDetailes");
			if(chargeDetailes != null && chargeDetailes.size() > 0){
				GoodsAdapter goodsAdapter = new GoodsAdapter(chargeDetailes);
				goodsList.setAdapter(goodsAdapter);
			}
		}
		ActionBar ab = getSupportActionBar();
		//使ActionBar的回退按钮生效
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			ChargeUtils.shareApp(this);
			
			return true;
		}else if(id == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	public final class GoodsAdapter extends BaseAdapter{
		private List<ListItem> items;
		
		public GoodsAdapter(List<ListItem> items) {
			this.items = items;
		}
		
		public List<ListItem> getItems() {
			return items;
		}

		public void setItems(List<ListItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem item = items.get(position);
			if(convertView == null){
				convertView = LayoutInflater.from(ChargeDetailActivity.this).inflate(R.layout.charge_detail_item_view, null);
			}
			TextView id = (TextView)convertView.findViewById(R.id.detailid);
			TextView name = (TextView)convertView.findViewById(R.id.textViewGoodsName);
			TextView amount = (TextView)convertView.findViewById(R.id.textViewGoodsAmount);
			TextView price = (TextView)convertView.findViewById(R.id.textViewGoodsPrice);
			TextView result = (TextView)convertView.findViewById(R.id.textViewGoodsPriceResult);
			id.setText(String.valueOf(item.getTitle()));
			name.setText(item.getName());
			amount.setText(String.valueOf(item.getLevel()));
			price.setText(priceFormat.format(Double.parseDouble(item.getPrice())));
			result.setText("合计:" + priceFormat.format((item.getLevel() * Double.valueOf(item.getPrice()))));
			return convertView;
		}
		
	}
}
