/*
 * Wraps the server's debt-center actions as blocking HTTP calls, so callers must run them off the
 * UI thread. Each method builds a small JSON request, passes its text through
 * ChargeUtils.shiftChars, posts it as UTF-8 to AppConfig.baseUrl plus an action query, and reads a
 * JSON reply whose "success" field decides the outcome. The list methods copy each element of a
 * named reply array into an existing model type, and return an empty list when the status is not
 * 200, success is not "true", or the request fails. The methods share no state other than the
 * static log tag, and each one creates its own HttpClient, so they can be called in any order.
 */
package com.zenvanex.charge.sync;

import android.util.Log;

import com.zenvanex.charge.model.Address;
import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.model.Contact;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.utils.ActionCallback;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonSyncTask {
	/**
	 * Log tag used by every Log call in the class; the messages add their own method-style prefix.
	 */
	private static String logTag = "DebtData";
	/**
	 * Fetches the detail lines of one charge for a user and maps each line onto a ListItem; the
	 * returned list is never null.
	 */
	public List<ListItem> getChargeDetails(String userid, String chargeId) {
		List<ListItem> list = new ArrayList<ListItem>();
		try {
			String url = AppConfig.baseUrl
					+ "Charge/DebtCenterController?action=getdebtchargedetails";
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("userid", userid);
			jsonObj.put("chargeid", chargeId);
			// The posted body is the JSON text after shiftChars, not the plain JSON, so the server
			// must receive it in the same form.
			String strPostContent = ChargeUtils.shiftChars(jsonObj.toString());

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(strPostContent, "UTF-8");

			se.setContentType("application/json");
			httpPost.setEntity(se);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statuscode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200 skips parsing and falls through to the final return, which
			// gives back the still-empty list.
			if (HttpStatus.SC_OK == statuscode) {
				HttpEntity entity = httpResponse.getEntity();
				String response = EntityUtils.toString(entity, "UTF-8");
				JSONObject jResponse = new JSONObject(response);
				// getString throws JSONException when "success" is absent, and that exception
				// lands in the catch below. A JSON boolean true is also read as the string "true".
				String flag = jResponse.getString("success");
				if (flag.equals("true")) { // 后台返回成功
					String result = jResponse.getString("chargedetails");
					// getString returns the text of a nested array, so parsing it again works
					// whether the server sends a real array or a string holding array text.
					JSONArray jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						ListItem item = new ListItem();
						// Field mapping: detailid goes to title, chargeid to summary, and amount
						// (below) to level.
						item.setTitle(jo.getString("detailid"));
						item.setSummary(jo.getString("chargeid"));
						item.setGoodsId(jo.getString("goodsid"));
						item.setName(jo.getString("name"));
						item.setFactor(jo.getString("factor"));
						item.setStandard(jo.getString("standard"));
						item.setUnit(jo.getString("unit"));
						item.setPrice(jo.getString("price"));
						// amount must be numeric; a non-numeric value throws JSONException.
						item.setLevel(jo.getInt("amount"));

						list.add(item);
					}
					return list;
				} else { // 后台返回失败
					return list;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.d(logTag, "InitialChargeDetail" + e.getMessage());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.d(logTag, "InitialChargeDetail" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(logTag, "InitialChargeDetail" + e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached after an exception or a non-200 status. The result may be empty, or may be
		// partly filled when parsing stopped midway.
		return list;
	}

	/**
	 * Fetches a user's point records, reusing Address as the holder: points is stored in province,
	 * time in zipCode, type in city and userid in street.
	 */
	public List<Address> getVipPointRecords(String userid) {
		List<Address> list = new ArrayList<Address>();
		try {
			String url = AppConfig.baseUrl
					+ "Charge/DebtCenterController?action=getvippointrecords";
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("userid", userid);
			String strPostContent = ChargeUtils.shiftChars(jsonObj.toString());

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(strPostContent, "UTF-8");

			se.setContentType("application/json");
			httpPost.setEntity(se);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statuscode = httpResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statuscode) {
				HttpEntity entity = httpResponse.getEntity();
				String response = EntityUtils.toString(entity, "UTF-8");
				JSONObject jResponse = new JSONObject(response);
				String flag = jResponse.getString("success");
				if (flag.equals("true")) { // 后台返回成功
					String result = jResponse.getString("points");
					JSONArray jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						Address record = new Address();
						record.setProvince(jo.getString("points"));
						record.setZipCode(jo.getString("time"));
						record.setCity(jo.getString("type"));
						record.setStreet(jo.getString("userid"));
						list.add(record);
					}
					return list;
				} else { // 后台返回失败
					return list;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.d(logTag, "InitialChargeDetail" + e.getMessage());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.d(logTag, "InitialChargeDetail" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(logTag, "InitialChargeDetail" + e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/*
	 * 方法名：confirmDebt 功能：确认赊账订单
	 */
	public boolean confirmDebt(String chargeId, String userId) {
		// Confirms one debt charge for a user. It returns true only when the status is 200 and
		// success is "true"; every other path, exceptions included, returns false.
		try {
			String url = AppConfig.baseUrl
					+ "Charge/DebtCenterController?action=confirmdebt";
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("chargeid", chargeId);
			jsonObj.put("userid", userId);
			String strPostContent = ChargeUtils.shiftChars(jsonObj.toString());

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(strPostContent, "UTF-8");

			se.setContentType("application/json");
			httpPost.setEntity(se);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statuscode = httpResponse.getStatusLine().getStatusCode();
			// A non-200 status leaves the if block and ends at the final return false.
			if (HttpStatus.SC_OK == statuscode) {
				HttpEntity entity = httpResponse.getEntity();
				String response = EntityUtils.toString(entity, "UTF-8");
				JSONObject jResponse = new JSONObject(response);
				String flag = jResponse.getString("success");
				if (flag.equals("true")) { // 后台返回成功
					return true;
				} else { // 后台返回失败
					return false;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.d(logTag, "getDebts" + e.getMessage());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.d(logTag, "getDebts" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(logTag, "getDebts" + e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Lists the debt charges between a user and one person. Each reply element must carry all ten
	 * keys read below, or parsing stops at that element.
	 */
	public List<ChargeOrder> getDebtCharges(String userid, String personid) {
		List<ChargeOrder> list = new ArrayList<ChargeOrder>();

		try {
			String url = AppConfig.baseUrl
					+ "Charge/DebtCenterController?action=getdebtcharges";
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("userid", userid);
			jsonObj.put("personid", personid);
			String strPostContent = ChargeUtils.shiftChars(jsonObj.toString());

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(strPostContent, "UTF-8");

			se.setContentType("application/json");
			httpPost.setEntity(se);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statuscode = httpResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statuscode) {
				HttpEntity entity = httpResponse.getEntity();
				String response = EntityUtils.toString(entity, "UTF-8");
				JSONObject jResponse = new JSONObject(response);
				String flag = jResponse.getString("success");
				if (flag.equals("true")) { // 后台返回成功
					// An empty "charges" array yields an empty list, which looks the same as a
					// failed request.
					String result = jResponse.getString("charges");
					JSONArray jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						ChargeOrder charge = new ChargeOrder();
						charge.setId(jo.getString("id"));
						charge.setPersonId(jo.getString("personid"));
						charge.setMoney(jo.getString("money"));
						// The reply key "description" is stored through setDesc, and "time"
						// through setDate.
						charge.setDesc(jo.getString("description"));
						charge.setDate(jo.getString("time"));
						charge.setPayTime(jo.getString("paytime"));
						charge.setIsPay(jo.getString("ispay"));
						charge.setIsConfirm(jo.getString("isconfirm"));
						charge.setHasDetail(jo.getString("hasdetail"));
						charge.setCover(jo.getString("cover"));
						list.add(charge);
					}
					return list;
				} else { // 后台返回失败
					return list;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.d(logTag, "getDebts" + e.getMessage());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.d(logTag, "getDebts" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(logTag, "getDebts" + e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Looks up debt entries by phone number and stores them in Contact objects; only the name,
	 * phone and address fields keep their usual meaning.
	 */
	public List<Contact> getDebts(String phone) {
		List<Contact> list = new ArrayList<Contact>();
		try {
			String url = AppConfig.baseUrl
					+ "Charge/DebtCenterController?action=getdebt";
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("phone", phone);
			String strPostContent = ChargeUtils.shiftChars(jsonObj.toString());

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(strPostContent, "UTF-8");

			se.setContentType("application/json");
			httpPost.setEntity(se);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statuscode = httpResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statuscode) {
				HttpEntity entity = httpResponse.getEntity();
				String response = EntityUtils.toString(entity, "UTF-8");
				JSONObject jResponse = new JSONObject(response);
				String flag = jResponse.getString("success");
				if (flag.equals("true")) { // 后台返回成功
					String result = jResponse.getString("debts");
					JSONArray jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						Contact contact = new Contact();
						// Mapping: userid goes to province, personid to city, isallow to district
						// and ishavecharge to email.
						contact.setProvince(jo.getString("userid"));
						contact.setCity(jo.getString("personid"));
						contact.setDistrict(jo.getString("isallow"));
						contact.setName(jo.getString("name"));
						contact.setPhone(jo.getString("phone"));
						contact.setAddress(jo.getString("address"));
						contact.setEmail(jo.getString("ishavecharge"));
						list.add(contact);
					}
					return list;
				} else { // 后台返回失败
					return list;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.d(logTag, "getDebts" + e.getMessage());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.d(logTag, "getDebts" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(logTag, "getDebts" + e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Sets on the server whether a user's charge details may be searched, and reports the result
	 * through the optional callback rather than a return value.
	 */
	public void setSearchChargeDetailsAllowed(String userid,
			boolean allowedState, ActionCallback callback) {
		try {
			String url = AppConfig.baseUrl
					+ "Charge/DebtCenterController?action=setallowsearchdebtchargedetails";
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("userid", userid);
			// isallow is written as a JSON boolean, not as a string.
			jsonObj.put("isallow", allowedState);
			String strPostContent = ChargeUtils.shiftChars(jsonObj.toString());

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(strPostContent, "UTF-8");

			se.setContentType("application/json");
			httpPost.setEntity(se);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statuscode = httpResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statuscode) {
				HttpEntity entity = httpResponse.getEntity();
				String response = EntityUtils.toString(entity, "UTF-8");
				JSONObject jResponse = new JSONObject(response);
				String flag = jResponse.getString("success");
				if (flag.equals("true")) {
					Log.i(logTag, "searchchargedetail is allow");
					// The callback may be null; in that case a successful result is only logged.
					if(callback != null){
						callback.onSuccess();
					}
				} else {
					Log.d(logTag, "searchchargedetail isnt allow");
					if(callback != null){
						callback.onFailure();
					}
				}
			} else if(callback != null){
				callback.onFailure();
			}
		} catch (Exception e) {
			Log.d(logTag, "searchchargedetail Exception");
			if(callback != null){
				callback.onFailure();
			} else {
				// With no callback to report to, the failure is rethrown as an unchecked
				// exception, so callers that pass null must be ready to catch it.
				throw new RuntimeException(e);
			}
		}
	}
}
