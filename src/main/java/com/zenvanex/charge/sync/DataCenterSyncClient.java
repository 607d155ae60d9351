/*
 * Sends the user's charge orders, charge details, persons, goods and feedback to a remote service
 * as JSON POST requests and, once the service answers, applies the matching change to the local
 * SQLite tables. Each write method makes a fresh sync id with ChargeUtils.generateId and sends it
 * with the user id. The JSON text is passed through ChargeUtils.shiftChars and posted with a new
 * DefaultHttpClient to a URL built from AppConfig.baseUrl plus an action name. After a successful
 * answer most methods store that sync id through updateLocalSyncUuid, which writes it to both the
 * application object and the "charge" shared preferences. Nearly every failure inside a try block
 * is rethrown as RuntimeException, so callers get true/false or an unchecked exception;
 * getPersonPaymentCharges instead logs the error and returns what it has collected. Each request
 * blocks the calling thread until the server answers.
 */
package com.zenvanex.charge.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvanex.charge.ChargeApplication;
import com.zenvanex.charge.db.ChargeDbHelper;
import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.model.Goods;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据中心同步报单
 */
public class DataCenterSyncClient {
    /**
     * Log tag shared by every log line in this class.
     */
    private String tag = "SyncData";
    /**
     * Used to reach the application object, the "charge" shared preferences and ChargeDbHelper;
     * setContext can swap it, and later calls then use the new one.
     */
    private Context context;
    /**
     * Sent as "userid" in every request body; setUserId changes it for all later calls.
     */
    private String userId;

    public DataCenterSyncClient(Context context, String userId) {
        this.context = context;
        this.userId = userId;
    }

    /**
     * Keeps the in-memory and persisted sync id equal by writing the same value to
     * ChargeApplication and to the "syncuuid" preference. commit() writes synchronously, and its
     * boolean result is not checked. Callers reach this only after the server has reported
     * success, so the stored id matches the last confirmed change.
     */
    private void updateLocalSyncUuid(String syncUUID) {
        Log.i(tag, "updateLocalSyncUUID syncuuid = " + syncUUID);
        ChargeApplication application = (ChargeApplication) context.getApplicationContext();
        application.setAppSyncUuid(syncUUID);

        SharedPreferences chargeSharedPreferences = context.getSharedPreferences("charge", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = chargeSharedPreferences.edit();
        editor.putString("syncuuid", syncUUID);

        editor.commit();
    }

    //同步报单及明细
    public boolean syncChargeAndDetail(ChargeOrder charge, String copiedChargeId, String operationType) {
        // Posts only the order header, with no "chargedetail" array, to the
        // syncchargeandchargedetail action. On HTTP 200 the order is added locally only when
        // operationType equals "insert", ignoring case; any other type leaves the database as it
        // is. This method does not touch the stored sync id. The copiedChargeId argument is not
        // read here.
        try {
            //生成本次同步uuid
            String synuuid = ChargeUtils.generateId();

            //服务器地址
            String action = "syncchargeandchargedetail";
            // With action "syncchargeandchargedetail" the URL is AppConfig.baseUrl followed by
            // "Charge/SyncDataCenterController?action=syncchargeandchargedetail"; every method in
            // this class builds its URL this way.
            String url = AppConfig.baseUrl + "Charge/SyncDataCenterController?action=" + action;

            JSONObject requestJson = new JSONObject();
            requestJson.put("userid", userId);
            requestJson.put("opertiontype", operationType);
            // The key is spelled "opertiontype" in every request here, so it has to match what the
            // server reads.
            requestJson.put("syncuuid", synuuid);

            JSONObject chargeJson = new JSONObject();
            chargeJson.put("chargeid", charge.getId());
            chargeJson.put("personid", charge.getPersonId());
            chargeJson.put("money", charge.getMoney());
            chargeJson.put("desc", charge.getDesc());
            chargeJson.put("time", charge.getDate());
            chargeJson.put("paytime", charge.getPayTime());
            chargeJson.put("ispay", charge.getIsPay());
            chargeJson.put("cover", charge.getCover());

            requestJson.put("charge", chargeJson);

            // The serialized JSON goes through ChargeUtils.shiftChars before it becomes the UTF-8
            // body; the content type is still set to application/json.
            String body = ChargeUtils.shiftChars(requestJson.toString());

            HttpClient client = new DefaultHttpClient();
            HttpPost httpost = new HttpPost(url);
            StringEntity entity = new StringEntity(body, HTTP.UTF_8);
            entity.setContentType("application/json");

            httpost.setEntity(entity);
            HttpResponse response = client.execute(httpost);
            // Only status 200 counts as success; the response body is never read here.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Log.i(tag, "uploadChargeAndChargeDetails success!!!");
                if (operationType.equalsIgnoreCase("insert")) {
                    // The local insert runs only after the server accepted the order, so a failed
                    // upload leaves no local row.
                    insertLocalCharge(ChargeDbHelper.getInstance(context).getWritableDatabase(), charge);
                }

                return true;
            } else {
                Log.i(tag, "update charges error!!!");
            }
        } catch (Exception e) {
            Log.i(tag, "uploadChargeAndChargeDetails error!!!");
            // Any exception, including one from the local insert after a 200, is logged and
            // rethrown unchecked, so false is returned only for a non-200 status.
            throw new RuntimeException(e);
        }

        return false;
    }

    //本地新增报单
    private void insertLocalCharge(SQLiteDatabase db, ChargeOrder charge) {
        // Adds the charge row (id, person, money, desc, time, ispay, cover) and then sets that
        // person's chargetime to the current local time in yyyy-MM-dd HH:mm:ss. The two statements
        // run without a transaction, so if the second one fails the charge row stays.
        db.execSQL("insert into charge(chargeid,personid,money,desc,time,ispay,cover) values(?,?,?,?,?,?,?)",
                new Object[]{charge.getId(), charge.getPersonId(), charge.getMoney(),
                        charge.getDesc(), charge.getDate(), charge.getIsPay(), charge.getCover()});

        //更新本地联系人最后一次报单时间
        db.execSQL("update person set chargetime=? where personid=?",
                new Object[]{(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()),
                        charge.getPersonId()});
    }

    //同步报单及明细
    public boolean syncChargeWithDetails(ChargeOrder charge, List<ListItem> chargeDetailList, String operationType) {
        // Posts the header plus all its detail lines in one request and, on 200, mirrors an
        // "insert" or "update" locally and then stores the new sync id. The sync id is saved for
        // every operationType once the status is 200, including types that match neither branch.
        try {
            //生成本次同步uuid
            String synuuid = ChargeUtils.generateId();

            //服务器地址
            String action = "syncchargeandchargedetail";
            String url = AppConfig.baseUrl + "Charge/SyncDataCenterController?action=" + action;

            JSONObject requestJson = new JSONObject();
            requestJson.put("userid", userId);
            requestJson.put("opertiontype", operationType);
            requestJson.put("syncuuid", synuuid);

            JSONObject chargeJson = new JSONObject();
            chargeJson.put("chargeid", charge.getId());
            chargeJson.put("personid", charge.getPersonId());
            chargeJson.put("money", charge.getMoney());
            chargeJson.put("desc", charge.getDesc());
            chargeJson.put("time", charge.getDate());
            chargeJson.put("paytime", charge.getPayTime());
            chargeJson.put("ispay", charge.getIsPay());
            chargeJson.put("cover", charge.getCover());

            requestJson.put("charge", chargeJson);

            JSONArray chargedetailArray = new JSONArray();
            // A null list is still sent, as an empty "chargedetail" array.
            if (chargeDetailList != null) {
                for (ListItem chargeDetail : chargeDetailList) {
                    JSONObject detailJson = new JSONObject();
                    // Each detail's id comes from getTitle and its amount from getLevel; the local
                    // insert and update below use the same mapping, so the two must be changed
                    // together.
                    detailJson.put("detailid", chargeDetail.getTitle());
                    detailJson.put("chargeid", charge.getId());
                    detailJson.put("goodsid", chargeDetail.getGoodsId());
                    detailJson.put("goodsname", chargeDetail.getName());
                    detailJson.put("goodsfactor", chargeDetail.getFactor());
                    detailJson.put("goodsstandard", chargeDetail.getStandard());
                    detailJson.put("goodsunit", chargeDetail.getUnit());
                    detailJson.put("goodsprice", chargeDetail.getPrice());
                    // Every detail carries the parent order's id rather than one of its own, which
                    // ties it to this order on the server.
                    detailJson.put("goodsamount", chargeDetail.getLevel());

                    chargedetailArray.put(detailJson);
                }
            }

            requestJson.put("chargedetail", chargedetailArray);

            String body = requestJson.toString();
            // The body is passed through shiftChars exactly as the other requests are.
            body = ChargeUtils.shiftChars(body);

            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            StringEntity entity = new StringEntity(body, HTTP.UTF_8);
            entity.setContentType("application/json");

            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            // Local writes begin only after a 200, so a rejected or failed upload leaves the
            // database untouched.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Log.i(tag, "uploadChargeAndChargeDetails success!!!");

                // One writable database handle serves every statement in this branch.
                SQLiteOpenHelper helper = ChargeDbHelper.getInstance(context);
                SQLiteDatabase db = helper.getWritableDatabase();
                // The header goes in through insertLocalCharge, which also updates the person's
                // chargetime, and then one chargedetail row is added for each list item.
                if (operationType.equalsIgnoreCase("insert")) {
                    insertLocalCharge(db, charge);
                    if (chargeDetailList != null) {
                        for (ListItem chargedetail : chargeDetailList) {
                            // The column order must match the array order; detailid gets getTitle
                            // and goodsamount gets getLevel.
                            db.execSQL("insert into chargedetail(detailid,chargeid,goodsid,goodsname,goodsfactor,goodsstandard," +
                                            "goodsunit,goodsprice,goodsamount) values(?,?,?,?,?,?,?,?,?)",
                                    new Object[]{chargedetail.getTitle(), charge.getId(), chargedetail.getGoodsId(), chargedetail.getName(),
                                            chargedetail.getFactor(), chargedetail.getStandard(), chargedetail.getUnit(), chargedetail.getPrice(), chargedetail.getLevel()});
                        }
                    }
                } else if (operationType.equalsIgnoreCase("update")) {
                    // An update rewrites only money and desc on the local header; ispay, paytime,
                    // cover and time keep their stored values.
                    db.execSQL("update charge set money=?, desc=? where chargeid=?",
                            new Object[]{charge.getMoney(), charge.getDesc(), charge.getId()});
                    // A null list is replaced by an empty one, so the loop simply does nothing.
                    for (ListItem chargedetail : chargeDetailList != null ? chargeDetailList : new ArrayList<ListItem>()) {
                        // An empty summary marks a detail that has no local row yet. For example,
                        // with two items whose summaries are "" and "x", the first is inserted and
                        // the second only has its amount updated. If getSummary returned null,
                        // equals would throw, and the catch below would rethrow it.
                        if (chargedetail.getSummary().equals("")) {
                            db.execSQL("insert into chargedetail(detailid,chargeid,goodsid,goodsname,goodsfactor,goodsstandard," +
                                            "goodsunit,goodsprice,goodsamount) values(?,?,?,?,?,?,?,?,?)",
                                    new Object[]{chargedetail.getTitle(), charge.getId(), chargedetail.getGoodsId(), chargedetail.getName(),
                                            chargedetail.getFactor(), chargedetail.getStandard(), chargedetail.getUnit(), chargedetail.getPrice(), chargedetail.getLevel()});
                        } else {
                            // Only goodsamount changes, matched by detailid (from getTitle); the
                            // other goods fields keep their local values.
                            db.execSQL("update chargedetail set goodsamount=? where detailid=?",
                                    new Object[]{chargedetail.getLevel(), chargedetail.getTitle()});
                        }
                    }
                }

                //更新本地报单同步uuid
                updateLocalSyncUuid(synuuid);

                return true;
            } else {
                Log.i(tag, "update charges error!!!");
            }
        } catch (Exception e) {
            Log.i(tag, "uploadChargeAndChargeDetails error!!!");
            // Failures are logged with the same text as the single-order method and rethrown
            // unchecked.
            throw new RuntimeException(e);
        }

        return false;
    }

    //设置报单
    public boolean syncCharges(List<ChargeOrder> chargeList, String operationType) {
        //服务器地址
        String action = "synccharges";
        // The URL is built before the try, and the whole list goes in one request under the
        // "charges" key.
        String url = AppConfig.baseUrl + "Charge/SyncDataCenterController?action=" + action;
        try {
            //生成同步uuid
            String synuuid = ChargeUtils.generateId();

            JSONObject requestJson = new JSONObject();
            requestJson.put("userid", userId);
            requestJson.put("opertiontype", operationType);
            requestJson.put("syncuuid", synuuid);

            JSONArray chargearray = new JSONArray();
            // Each order gets the same eight fields as the single-order methods. A null list
            // throws inside the try and surfaces as RuntimeException. An empty list still posts an
            // empty array and, on 200, stores a new sync id.
            for (ChargeOrder charge : chargeList) {
                JSONObject chargeJson = new JSONObject();
                chargeJson.put("chargeid", charge.getId());
                chargeJson.put("personid", charge.getPersonId());
                chargeJson.put("money", charge.getMoney());
                chargeJson.put("desc", charge.getDesc());
                chargeJson.put("time", charge.getDate());
                chargeJson.put("paytime", charge.getPayTime());
                chargeJson.put("ispay", charge.getIsPay());
                chargeJson.put("cover", charge.getCover());

                chargearray.put(chargeJson);
            }
            requestJson.put("charges", chargearray);

            String body = requestJson.toString();
            body = ChargeUtils.shiftChars(body);

            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            StringEntity entity = new StringEntity(body, HTTP.UTF_8);
            entity.setContentType("application/json");

            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            // The operationType that was sent to the server also decides which local update runs;
            // names are compared ignoring case.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Log.i(tag, "set charges pay success!!!");

                // "chargepay" copies each order's ispay and paytime into its local row.
                if (operationType.equalsIgnoreCase("chargepay")) {
                    SQLiteOpenHelper helper = ChargeDbHelper.getInstance(context);
                    SQLiteDatabase db = helper.getWritableDatabase();
                    for (ChargeOrder charge : chargeList) {
                        db.execSQL("update charge set ispay=?, paytime=? where chargeid=?",
                                new Object[]{charge.getIsPay(), charge.getPayTime(), charge.getId()});
                    }
                } else if (operationType.equalsIgnoreCase("chargerevert")) {
                    // "chargerevert" takes ispay from the order but always writes an empty string
                    // for paytime, whatever the order holds.
                    SQLiteOpenHelper helper = ChargeDbHelper.getInstance(context);
                    SQLiteDatabase db = helper.getWritableDatabase();
                    for (ChargeOrder charge : chargeList) {
                        db.execSQL("update charge set ispay=?, paytime=? where chargeid=?",
                                new Object[]{charge.getIsPay(), "", charge.getId()});
                    }
                } else if (operationType.equalsIgnoreCase("insert")) {
                    // This batch insert writes six columns, without cover, and does not update
                    // person.chargetime the way insertLocalCharge does.
                    SQLiteOpenHelper helper = ChargeDbHelper.getInstance(context);
                    SQLiteDatabase db = helper.getWritableDatabase();
                    for (ChargeOrder charge : chargeList) {
                        db.execSQL("insert into charge(chargeid,personid,money,desc,time,ispay) values(?,?,?,?,?,?)",
                                new Object[]{charge.getId(), charge.getPersonId(), charge.getMoney(),
                                        charge.getDesc(), charge.getDate(), charge.getIsPay()});
                    }
                } else if (operationType.equalsIgnoreCase("update")) {
                    // "update" changes only money and desc, matching the update branch of
                    // syncChargeWithDetails.
                    SQLiteOpenHelper helper = ChargeDbHelper.getInstance(context);
                    SQLiteDatabase db = helper.getWritableDatabase();
                    for (ChargeOrder charge : chargeList) {
                        db.execSQL("update charge set money=?, desc=? where chargeid=?",
                                new Object[]{charge.getMoney(), charge.getDesc(), charge.getId()});
                    }
                }

                //更新本地报单同步uuid
                updateLocalSyncUuid(synuuid);

                // Any other operationType changes no rows, yet the sync id is still stored and
                // true is returned.
                return true;
            } else {
                Log.i(tag, "update charges error!!!");
            }
        } catch (Exception e) {
            // This catch rethrows without logging.
            throw new RuntimeException(e);
        }

        return false;
    }

    /**
     * Posts the feedback text to the UserCenterController endpoint rather than the sync
     * controller. It sends no sync id and changes neither the database nor the stored sync id.
     */
    public boolean uploadFeedback(String feedback) {
        try {
            //调用HttpPost上传反馈信息
            Log.i(tag, "upload feedback start!!!");

            String action = "uploadfeedback";
            String url = AppConfig.baseUrl + "Charge/UserCenterController?action=" + action;

            JSONObject requestJson = new JSONObject();
            requestJson.put("userid", userId);
            requestJson.put("feedbackmsg", feedback);

            String body = requestJson.toString();
            body = ChargeUtils.shiftChars(body);

            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            StringEntity entity = new StringEntity(body, HTTP.UTF_8);
            entity.setContentType("application/json");

            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Unlike the sync uploads, this call reads the body and requires a "success" value
                // equal to "true". A missing field throws JSONException, which the catch rethrows,
                // and any other value returns false.
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("success").equals("true")) {
                    Log.i(tag, "upload feedback success!!!");

                    return true;
                } else {
                    Log.i(tag, "upload feedback error!!!");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return false;
    }

    /**
     * Uploads persons in one batch and, on 200, stores the new sync id only; no local person row
     * is written here.
     */
    public boolean syncPersons(List<AreaEntry> persons, String operationType) {
        //上传用户修改的数据
        try {
            //调用HttpPost上传用户更新的数据
            Log.i(tag, operationType + " upload Person start!!!");

            //生成uuid
            String synuuid = ChargeUtils.generateId();
            //服务器地址
            String action = "syncperson";
            String url = AppConfig.baseUrl + "Charge/SyncDataCenterController?action=" + action;

            JSONObject requestJson = new JSONObject();
            requestJson.put("userid", userId);
            requestJson.put("opertiontype", operationType);
            requestJson.put("syncuuid", synuuid);

            JSONArray personArray = new JSONArray();
            // Wire fields come from AreaEntry as follows: personid from getCode, name from
            // getNameCn, phone from getNameEn and address from getParentCode.
            for (AreaEntry person : persons) {
                JSONObject personJson = new JSONObject();
                personJson.put("personid", person.getCode());
                personJson.put("name", person.getNameCn());
                personJson.put("phone", person.getNameEn());
                personJson.put("address", person.getParentCode());

                personArray.put(personJson);
            }

            requestJson.put("persons", personArray);

            String body = requestJson.toString();
            body = ChargeUtils.shiftChars(body);

            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            StringEntity entity = new StringEntity(body, HTTP.UTF_8);
            entity.setContentType("application/json");

            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            // The body of the answer is ignored; status 200 alone counts as success.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                //不获取返回结果，默认服务器端更新完成后直接返回成功，并更新本地同步uuid
                Log.i(tag, "upload person success!!!");

                //保存新的本地同步uuid
                updateLocalSyncUuid(synuuid);

                return true;
            } else {
                Log.i(tag, "upload person error!!!");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    //同步物品数据，向服务器发送json参数包
    public boolean syncGoodses(List<Goods> goodsList, String operationType) {
        //服务器地址
        String action = "syncusergoodses";
        // Uploads goods in one batch under "goodses"; on 200 only the sync id is stored and no
        // goods table is written.
        String url = AppConfig.baseUrl + "Charge/SyncDataCenterController?action=" + action;
        try {
            //生成同步uuid
            String synuuid = ChargeUtils.generateId();

            JSONObject requestJson = new JSONObject();
            requestJson.put("userid", userId);
            requestJson.put("opertiontype", operationType);
            requestJson.put("syncuuid", synuuid);

            JSONArray goodsarray = new JSONArray();
            for (Goods goods : goodsList) {
                JSONObject goodsobj = new JSONObject();
                // Six fields go out for each item, including price from getPrice.
                goodsobj.put("goodsid", goods.getGoodsId());
                goodsobj.put("name", goods.getName());
                goodsobj.put("factor", goods.getFactor());
                goodsobj.put("standard", goods.getStandard());
                goodsobj.put("unit", goods.getUnit());
                goodsobj.put("price", goods.getPrice());

                goodsarray.put(goodsobj);
            }
            requestJson.put("goodses", goodsarray);

            String body = requestJson.toString();
            body = ChargeUtils.shiftChars(body);

            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            StringEntity entity = new StringEntity(body, HTTP.UTF_8);
            entity.setContentType("application/json");

            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            // As with persons, status 200 alone counts as success and the body is not read.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Log.i(tag, "update goodses success!!!");

                //更新本地同步uuid
                updateLocalSyncUuid(synuuid);

                return true;
            } else {
                Log.i(tag, "update goodses error!!!");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return false;
    }

    //同步删除人员数据，向服务器发送json参数包
    public void deletePersons(List<String> personIdlist) {
        //服务器地址
        String action = "deletepersons";
        // Requests deletion of several persons at once. No operation type is sent, and ids go as
        // objects {"personid": id} in "personids". The method returns nothing, so a non-200 status
        // or a "success" other than "true" is only logged, or passes silently, and the caller
        // cannot tell.
        String url = AppConfig.baseUrl + "Charge/SyncDataCenterController?action=" + action;
        try {
            //生成同步uuid
            String synuuid = ChargeUtils.generateId();

            JSONObject requestJson = new JSONObject();
            requestJson.put("userid", userId);
            requestJson.put("syncuuid", synuuid);

            JSONArray personidarray = new JSONArray();
            for (String personId : personIdlist) {
                JSONObject persobj = new JSONObject();
                persobj.put("personid", personId);

                personidarray.put(persobj);
            }
            requestJson.put("personids", personidarray);

            String body = requestJson.toString();
            body = ChargeUtils.shiftChars(body);

            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            StringEntity entity = new StringEntity(body, HTTP.UTF_8);
            entity.setContentType("application/json");

            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject jsonObject = new JSONObject(result);
                String delResult = jsonObject.getString("success");

                // Local rows are removed only when the server's "success" is exactly "true".
                if (delResult.equals("true")) {
                    Log.i(tag, "delete persons success!!!");

                    //删除本地同步数据表的数据
                    SQLiteOpenHelper helper = ChargeDbHelper.getInstance(context);
                    // Each id gets its own delete; getWritableDatabase on a SQLiteOpenHelper
                    // returns the same open database on each call. Only person rows are removed,
                    // and charges that refer to those persons stay.
                    for (String personId : personIdlist) {
                        SQLiteDatabase db = helper.getWritableDatabase();
                        db.execSQL("delete from person where personid=?", new Object[]{personId});
                    }

                    //更新本地同步uuid
                    updateLocalSyncUuid(synuuid);
                } else {
                    Log.d(tag, "delete persons error!!!");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    //删除物品数据，向服务器发送json参数包
    public void deleteGoods(String goodsid) {
        //服务器地址
        String action = "deletegoods";
        // Asks the server to delete one goods item. On confirmed success only the sync id is
        // stored, and no local table is changed.
        String url = AppConfig.baseUrl + "Charge/SyncDataCenterController?action=" + action;
        try {
            //生成同步uuid
            String synuuid = ChargeUtils.generateId();

            JSONObject requestJson = new JSONObject();
            requestJson.put("userid", userId);
            requestJson.put("goodsid", goodsid);
            requestJson.put("syncuuid", synuuid);

            String body = requestJson.toString();
            body = ChargeUtils.shiftChars(body);

            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            StringEntity entity = new StringEntity(body, HTTP.UTF_8);
            entity.setContentType("application/json");

            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject jsonObject = new JSONObject(result);
                // getString throws if "success" is absent, and the catch then rethrows the error
                // as RuntimeException.
                String delResult = jsonObject.getString("success");

                if (delResult.equals("true")) {
                    Log.i(tag, "delete charge success!!!");

                    //更新本地同步uuid
                    updateLocalSyncUuid(synuuid);
                } else {
                    Log.d(tag, "delete charge error!!!");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    //同步删除人员数据，向服务器发送json参数包
    public void deletePerson(String personId) {
        //服务器地址
        String action = "deleteperson";
        // Asks the server to delete a single person. On confirmed success only the sync id is
        // stored; unlike deletePersons, no local person row is removed here.
        String url = AppConfig.baseUrl + "Charge/SyncDataCenterController?action=" + action;
        try {
            //生成同步uuid
            String synuuid = ChargeUtils.generateId();

            JSONObject requestJson = new JSONObject();
            requestJson.put("userid", userId);
            requestJson.put("personid", personId);
            requestJson.put("syncuuid", synuuid);

            String body = requestJson.toString();
            body = ChargeUtils.shiftChars(body);

            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            StringEntity entity = new StringEntity(body, HTTP.UTF_8);
            entity.setContentType("application/json");

            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject jsonObject = new JSONObject(result);
                // The server's "success" must be exactly "true"; any other value is only logged at
                // debug level.
                String delResult = jsonObject.getString("success");

                if (delResult.equals("true")) {
                    Log.i(tag, "delete person success!!!");

                    //更新本地同步uuid
                    updateLocalSyncUuid(synuuid);
                } else {
                    Log.d(tag, "delete person error!!!");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    //删除报单及其明细
    public boolean deleteCharge(String chargeId) {
        // Deletes an order and its detail lines, first on the server and then locally. It returns
        // true only when the server reports "success" as "true" and both local deletes finish.
        try {
            //生成同步uuid
            String synuuid = ChargeUtils.generateId();

            //服务器地址
            String action = "deletecharge";
            String url = AppConfig.baseUrl + "Charge/SyncDataCenterController?action=" + action;

            JSONObject requestJson = new JSONObject();
            requestJson.put("userid", userId);
            requestJson.put("chargeid", chargeId);
            requestJson.put("syncuuid", synuuid);

            String body = requestJson.toString();
            body = ChargeUtils.shiftChars(body);

            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            StringEntity entity = new StringEntity(body, HTTP.UTF_8);
            entity.setContentType("application/json");

            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            // A non-200 status skips the body and falls through to return false.
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject jsonObject = new JSONObject(result);
                String delResult = jsonObject.getString("success");

                if (delResult.equals("true")) {
                    Log.i(tag, "delete charge success!!!");

                    //删除本地同步数据表的报单数据
                    SQLiteOpenHelper helper = ChargeDbHelper.getInstance(context);
                    SQLiteDatabase db = helper.getWritableDatabase();
                    // The header and its detail rows are deleted in two statements with no
                    // transaction; if the second throws, the header is already gone and the error
                    // surfaces as RuntimeException.
                    db.execSQL("delete from charge where chargeid=?", new Object[]{chargeId});
                    db.execSQL("delete from chargedetail where chargeid=?", new Object[]{chargeId});

                    //更新本地同步uuid
                    updateLocalSyncUuid(synuuid);

                    return true;
                } else {
                    Log.d(tag, "delete charge error!!!");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return false;
    }

    /**
     * Plain accessor for the context used by all database and preference work.
     */
    public Context getContext() {
        return context;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Replacing the context also changes which application object and database later calls use.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Later requests send the new user id as "userid".
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 从服务器查询人员的缴费报单记录
     *
     * @param personId 人员id
     * @return 缴费记录列表
     */
    public List<ChargeOrder> getPersonPaymentCharges(String personId) {
        // The list is created before the request, so callers always get a non-null list, which is
        // empty when the call fails or the server reports failure.
        List<ChargeOrder> charges = new ArrayList<ChargeOrder>();
        try {
            //服务器地址
            String action = "getpersonpaymentcharges";
            String url = AppConfig.baseUrl + "Charge/SyncDataCenterController?action=" + action;

            JSONObject requestJson = new JSONObject();
            requestJson.put("userid", userId);
            // This is a read-only query, so it sends no sync id or operation type and changes
            // nothing locally.
            requestJson.put("personid", personId);

            String body = requestJson.toString();
            body = ChargeUtils.shiftChars(body);

            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            StringEntity entity = new StringEntity(body, HTTP.UTF_8);
            entity.setContentType("application/json");

            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject jsonObject = new JSONObject(result);
                // Orders are parsed only when "success" is "true"; otherwise the empty list is
                // returned.
                String success = jsonObject.getString("success");

                if (success.equals("true")) {
                    //返回的结果存储 到数组中
                    String chargelist = jsonObject.getString("charges");
                    JSONArray chargesArray = new JSONArray(chargelist);

                    ChargeService chargeService = new ChargeService(context);
                    //由JSONObject转换为ChargeOrder
                    for (int i = 0; i < chargesArray.length(); i++) {
                        JSONObject chargeJson = chargesArray.getJSONObject(i);

                        ChargeOrder chargeOrder = new ChargeOrder();
                        // The server's answer uses "id" and "description", not the "chargeid" and
                        // "desc" keys this class sends. It also supplies isconfirm, and cover is
                        // not read.
                        chargeOrder.setId(chargeJson.getString("id"));
                        chargeOrder.setPersonId(chargeJson.getString("personid"));
                        chargeOrder.setMoney(chargeJson.getString("money"));
                        chargeOrder.setDesc(chargeJson.getString("description"));
                        chargeOrder.setDate(chargeJson.getString("time"));
                        chargeOrder.setPayTime(chargeJson.getString("paytime"));
                        chargeOrder.setIsPay(chargeJson.getString("ispay"));
                        chargeOrder.setIsConfirm(chargeJson.getString("isconfirm"));

                        charges.add(chargeOrder);
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d(tag, "InitialCharge" + e.getMessage());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Log.d(tag, "InitialCharge" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(tag, "InitialCharge" + e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Holds whatever was parsed before any error, or nothing.
        return charges;
    }
}
