// Stands in for the GetObjectSamples helper that came beside the OSS object-store SDK (not part of
// the served oss-android-sdk): downloads bucket/key through the real OSSClient, saves it as
// FileUtils.getChargeImageDir() + chargeId + ".jpg" and shows it in an ImageView on the main thread.
package com.alibaba.sdk.android.oss.sample;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import base.storage.local.files.FileUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;

public class GetObjectSamples {

	private Context context;
	private OSSClient oss;
	private String bucket;
	private String key;

	public GetObjectSamples(Context context, OSSClient oss, String bucket, String key) {
		this.context = context;
		this.oss = oss;
		this.bucket = bucket;
		this.key = key;
	}

	public void asyncGetObjectSample(final ImageView imageView, final String chargeId) {
		GetObjectRequest get = new GetObjectRequest(bucket, key);
		oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
			@Override
			public void onSuccess(GetObjectRequest request, GetObjectResult result) {
				try {
					InputStream in = result.getObjectContent();
					FileOutputStream out = new FileOutputStream(FileUtils.getChargeImageDir() + chargeId + ".jpg");
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.close();
					in.close();
				} catch (IOException e) {
					Log.e("GetObject", "saving " + request.getObjectKey() + " failed", e);
					return;
				}
				final Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getChargeImageDir() + chargeId + ".jpg");
				new Handler(context.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}

			@Override
			public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
				Log.e("GetObject", "download of " + request.getObjectKey() + " failed", clientException != null ? clientException : serviceException);
			}
		});
	}
}
