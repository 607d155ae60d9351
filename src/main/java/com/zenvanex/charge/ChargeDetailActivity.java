/*
 * Shows one charge record's line items and, when the intent flags it, a cover image. The intent
 * supplies "chargeid", "chargecover" and a parcelable list under "chargeDetailes". The cover is
 * read from the local charge image directory as chargeId plus ".jpg" when that file exists.
 * Otherwise a background thread builds an OSS client and asks GetObjectSamples to fetch the object
 * with the same name into coverView. GoodsAdapter renders each item's title, name, quantity, unit
 * price and line total, with prices in two decimals.
 */
package com.zenvanex.charge;

import base.storage.local.files.FileUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.sample.GetObjectSamples;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.utils.ChargeUtils;
import com.zenvanex.charge.utils.OssConfig;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ChargeDetailActivity extends ActionBarActivity {

	protected static final String TAG = "ChargeDetailActivity";
	
	private ListView goodsList;
	/**
	 * Pattern "#0.00" always prints two decimals with at least one integer digit, e.g. 3.5 becomes
	 * "3.50" and 0.456 becomes "0.46".
	 */
	private DecimalFormat priceFormat;
	private ImageView coverView;
	private String coverFlag;
	/**
	 * Names both the local cover file and the OSS object, as chargeId plus ".jpg".
	 */
	private String chargeId;
	
	// 下载消费记录细节图片
	private void loadCover(final String chargeId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 用服务器给的oss凭据创建客户端
				OssConfig.ossClient = OssConfig.createClient(getApplicationContext());
				if (OssConfig.ossClient != null) {
					new GetObjectSamples(ChargeDetailActivity.this, OssConfig.ossClient, OssConfig.bucketName, 
								chargeId + ".jpg").asyncGetObjectSample(coverView, chargeId);
				}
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
		
	
		// Only the exact string "1" shows the cover. Writing it this way round also handles a
		// missing extra, which is null, without an exception.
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
		// The adapter is attached only for a non-empty list, so with no items the ListView has no
		// adapter and shows nothing.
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
	
	/**
	 * Wraps the list passed in and renders it without copying. getItemId is simply the row
	 * position.
	 */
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
			// Reuses a recycled row view when one is given and inflates a new one only otherwise.
			// The inflate has no parent, so the row uses its layout's own sizing.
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
			// The price is stored as a string and parsed each time, so it must hold a decimal
			// number.
			price.setText(priceFormat.format(Double.parseDouble(item.getPrice())));
			// The line total is quantity (getLevel) times unit price. For example, level 3 and
			// price "2.5" give "合计:7.50".
			result.setText("合计:" + priceFormat.format((item.getLevel() * Double.valueOf(item.getPrice()))));
			return convertView;
		}
		
	}
}
