// Stands in for the PutObjectSamples helper that came beside the OSS object-store SDK (not part of
// the served oss-android-sdk): uploads a local file as bucket/key through the real OSSClient.
package com.alibaba.sdk.android.oss.sample;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

public class PutObjectSamples {

	private OSSClient oss;
	private String bucket;
	private String key;
	private String uploadFilePath;

	public PutObjectSamples(OSSClient oss, String bucket, String key, String uploadFilePath) {
		this.oss = oss;
		this.bucket = bucket;
		this.key = key;
		this.uploadFilePath = uploadFilePath;
	}

	public void asyncPutObjectFromLocalFile() {
		PutObjectRequest put = new PutObjectRequest(bucket, key, uploadFilePath);
		oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest request, PutObjectResult result) {
				Log.d("PutObject", "uploaded " + request.getObjectKey() + ", ETag " + result.getETag());
			}

			@Override
			public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
				Log.e("PutObject", "upload of " + request.getObjectKey() + " failed", clientException != null ? clientException : serviceException);
			}
		});
	}
}
