/*
 * Serves charge records to the app in three ways: direct SQLite reads and writes on the charge,
 * chargedetail, desc and person tables; background sync calls through DataCenterSyncClient; and
 * in-memory totals built from DataInitializer.charges and DataInitializer.persons. The sync
 * methods start one new Thread per call and report the outcome through an ActionCallback on that
 * worker thread. Every query method runs on the calling thread. Several queries fall back to the
 * in-memory builders when the database returns no rows. Money is carried as text throughout, and
 * sums come back either as SQLite text or as Double.toString output.
 */
package com.zenvanex.charge.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.zenvanex.charge.ChargeApplication;
import com.zenvanex.charge.db.ChargeDbHelper;
import com.zenvanex.charge.sync.DataCenterSyncClient;
import com.zenvanex.charge.sync.DataInitializer;
import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.model.Catalog;
import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.model.LoginCredentials;
import com.zenvanex.charge.model.UserSession;
import com.zenvanex.charge.utils.ActionCallback;
import com.zenvanex.charge.utils.ChargeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChargeService {
	protected static final String TAG = "ChargeService";

    /**
     * The sync methods cast this context's application context to ChargeApplication to get the
     * current user, so the Context passed in must belong to that application.
     */
    private Context context;
	/**
	 * Taken once from ChargeDbHelper.getInstance. Every insert, delete and query below opens its
	 * database through this helper.
	 */
	private ChargeDbHelper dbHelper;

	public ChargeService(Context context) {
	    this.context = context;
	    dbHelper = ChargeDbHelper.getInstance(context);
    }

    /**
     * Before syncing, overwrites payTime with the current timestamp and isPay with "false" on the
     * caller's own objects, so the change stays even when the sync fails. A false result or an
     * exception calls onFailure; the callback runs on this background thread.
     */
    public void revertCharges(final List<ChargeOrder> orders,final ActionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Created inside the worker rather than shared, because SimpleDateFormat is
                    // not thread-safe and each call runs on its own thread. The pattern yields
                    // 19-character timestamps.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String currentTimeString = sdf.format(new Date());
                    // Every order in the batch gets the same timestamp string, so one revert can
                    // be recognised by its shared payTime.
                    for(ChargeOrder order : orders) {
                        order.setPayTime(currentTimeString);
                        order.setIsPay("false");
                    }
                    // A new client is built for each call, using the user that ChargeApplication
                    // holds at the moment the worker runs.
                    DataCenterSyncClient client = new DataCenterSyncClient(context, ((ChargeApplication)context.getApplicationContext()).getCurrentUser());
                    // The action string is the only difference from markChargesPaid, which passes
                    // the same kind of list to the same method with "chargepay".
                    boolean result = client.syncCharges(orders, "chargerevert");
                    if(result) {
                        if(callback != null) {
                            callback.onSuccess();
                        }
                    } else if(callback != null) {
                        callback.onFailure();
                    }
                }
                catch (Exception ex) {
                    // String.valueOf turns a null exception message into the text "null" before
                    // logging.
                    Log.d(TAG,String.valueOf(ex.getMessage()));
                    if(callback != null) {
                        callback.onFailure();
                    }
                }
            }
        }).start();
    }

    /**
     * Fills in detail ids on the caller's thread, then sends the order and all its details to the
     * sync client with action "update" on a new thread. onSuccess runs only when the sync returns
     * true. ListItem.title holds the detail id, the same mapping that addChargeDetail and the
     * readers use. The loop changes the caller's own ListItem objects.
     */
    public void updateCharge(final ChargeOrder order,final List<ListItem> orderDetails,final ActionCallback callback){
        // details without an id get a freshly generated one
        for(ListItem eachDetail : orderDetails){
            if(eachDetail.getTitle().equals("")){
                eachDetail.setTitle(ChargeUtils.generateId());
            }
        }
        // The id loop above has already finished before this thread starts, so the worker always
        // sees the filled-in titles.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataCenterSyncClient client = new DataCenterSyncClient(context, ((ChargeApplication)context.getApplicationContext()).getCurrentUser());
                    boolean result = client.syncChargeWithDetails(order,orderDetails,"update");
                    if(result) {
                        if(callback != null) {
                            callback.onSuccess();
                        }
                    }
                }
                catch (Exception ex) {
                    Log.d(TAG,ex.getMessage());
                }
            }
        }).start();

    }
    /**
     * Runs synchronously on the caller's thread. getAllDescs reads each descid/desc pair back as a
     * UserSession, with userId taken from descid and token from desc.
     */
    public void addDesc(String descid,String desc){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("insert into desc(descid,desc) values(?,?)", new Object[]{descid, desc});
    }
    /**
     * Sends the charge and copiedChargeId to syncChargeAndDetail with action "insert" on a new
     * thread. A true result calls onSuccess, and a false result calls onFailure.
     */
    public void insertCharge(final ChargeOrder charge,final String copiedChargeId, final ActionCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataCenterSyncClient client = new DataCenterSyncClient(context, ((ChargeApplication)context.getApplicationContext()).getCurrentUser());
                    boolean result = client.syncChargeAndDetail(charge, copiedChargeId,"insert");
                    if(result) {
                        if(callback != null) {
                            callback.onSuccess();
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onFailure();
                        }
                    }
                }
                catch (Exception ex) {
                    Log.d(TAG,ex.getMessage());
                }
            }
        }).start();
    }




    /**
     * Deletes through the sync client only. This method runs no SQL against the local charge or
     * chargedetail tables. A true result calls onSuccess, and a false result calls onFailure, both
     * on the worker thread.
     */
    public void deleteCharge(final String chargeId,final ActionCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataCenterSyncClient client = new DataCenterSyncClient(context, ((ChargeApplication)context.getApplicationContext()).getCurrentUser());
                    boolean result = client.deleteCharge(chargeId);
                    if(result) {
                        if(callback != null) {
                            callback.onSuccess();
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onFailure();
                        }
                    }
                }
                catch (Exception ex) {
                    Log.d(TAG,ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Matches on the description text, not on descid, so every row carrying that text is removed,
     * duplicates included.
     */
    public void deleteDesc(String desc) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from desc where desc=?", new Object[]{desc});
    }
    /**
     * Maps ListItem fields to columns by position: title→detailid, summary→chargeid,
     * level→goodsamount, and the remaining getters to their matching goods columns.
     * getAllChargeDetails, getChargeDetails and getLatestUnpaidBill read the columns back into the
     * same setters.
     */
    public void addChargeDetail(ListItem data) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("insert into chargedetail(detailid,chargeid,goodsid," +
                        "goodsname,goodsfactor,goodsstandard,goodsunit,goodsprice,goodsamount) values(" +
                        "?,?,?,?,?,?,?,?,?)",
                new Object[]{
                        data.getTitle(), data.getSummary(), data.getGoodsId(),
                        data.getName(), data.getFactor(), data.getStandard(), data.getUnit(),
                        data.getPrice(), data.getLevel()});
    }

    /**
     * Parameters are bound by position to the column list: id→chargeid, personId→personid,
     * money→money, desc→desc, date→time, isConfirm→isconfirm, cover→cover. The readers
     * below map the same columns back to the same getters, so reordering either side breaks round
     * trips. ispay is not written here.
     */
    public void addCharge(ChargeOrder charge) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("insert into charge(chargeid,personid,money,desc,time," +
                        "isconfirm,cover) values(?,?,?,?,?,?,?)",
                new Object[]{charge.getId(), charge.getPersonId(), charge.getMoney(), charge.getDesc(),
                        charge.getDate(), charge.getIsConfirm(), charge.getCover()});
    }
    /**
     * Returns every chargedetail row, whatever charge it belongs to. goodsamount is read with
     * getInt into level, while goodsprice stays text.
     */
    public List<ListItem> getAllChargeDetails(){
        List<ListItem> chargeDetails = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        // With select *, each column is found by name through getColumnIndex, so the order of
        // columns in the table does not matter here.
        Cursor cursor = db.rawQuery("select * from chargedetail", new String[]{});
        while (cursor.moveToNext()) {
            ListItem detail = new ListItem();
            detail.setTitle(cursor.getString(cursor.getColumnIndex("detailid")));
            detail.setSummary(cursor.getString(cursor.getColumnIndex("chargeid")));
            detail.setGoodsId(cursor.getString(cursor.getColumnIndex("goodsid")));
            detail.setName(cursor.getString(cursor.getColumnIndex("goodsname")));
            detail.setFactor(cursor.getString(cursor.getColumnIndex("goodsfactor")));
            detail.setStandard(cursor.getString(cursor.getColumnIndex("goodsstandard")));
            detail.setUnit(cursor.getString(cursor.getColumnIndex("goodsunit")));
            detail.setPrice(cursor.getString(cursor.getColumnIndex("goodsprice")));
            detail.setLevel(cursor.getInt(cursor.getColumnIndex("goodsamount")));
            chargeDetails.add(detail);
        }
        cursor.close();

        return chargeDetails;
    }
    /**
     * Same row mapping as getAllChargeDetails, restricted to one charge id.
     */
    public List<ListItem> getChargeDetails(String orderid) {
        List<ListItem> chargeDetails = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // TextUtils.isEmpty covers both null and "", so neither reaches rawQuery. Both give an
        // empty list.
        if(TextUtils.isEmpty(orderid)) {
            return chargeDetails;
        }

        Cursor cursor = db.rawQuery("select * from chargedetail where chargeid=?", new String[]{orderid});
        while (cursor.moveToNext()) {
            ListItem detail = new ListItem();
            detail.setTitle(cursor.getString(cursor.getColumnIndex("detailid")));
            detail.setSummary(cursor.getString(cursor.getColumnIndex("chargeid")));
            detail.setGoodsId(cursor.getString(cursor.getColumnIndex("goodsid")));
            detail.setName(cursor.getString(cursor.getColumnIndex("goodsname")));
            detail.setFactor(cursor.getString(cursor.getColumnIndex("goodsfactor")));
            detail.setStandard(cursor.getString(cursor.getColumnIndex("goodsstandard")));
            detail.setUnit(cursor.getString(cursor.getColumnIndex("goodsunit")));
            detail.setPrice(cursor.getString(cursor.getColumnIndex("goodsprice")));
            detail.setLevel(cursor.getInt(cursor.getColumnIndex("goodsamount")));
            chargeDetails.add(detail);
        }
        cursor.close();

        return chargeDetails;
    }
    /**
     * Picks the single unpaid charge of the person with the greatest time. Its desc becomes the
     * catalog title, and its chargedetail rows become the items. When the person has no unpaid
     * charge, the catalog has no title set and an empty item list.
     */
    public Catalog getLatestUnpaidBill(String personId) {

        Catalog catalog = new Catalog();
        List<ListItem> items = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // ispay is bound as the text "false", so only rows storing exactly that string count as
        // unpaid. The same convention is used by every unpaid query in this class.
        Cursor cursor = db.rawQuery("select * from charge where personid=? and ispay=? ORDER BY time DESC limit 1", new String[]{personId,"false"});
        // On a fresh cursor, moveToNext lands on the first row. Because of LIMIT 1, there is at
        // most that one row.
        if(cursor.moveToNext()) {
            String orderNo = cursor.getString(cursor.getColumnIndex("chargeid"));
            catalog.setTitle(cursor.getString(cursor.getColumnIndex("desc")));

            // A second cursor is opened while the outer one is still open. It is closed before the
            // outer cursor, so both are released on the matched path.
            Cursor detailCursor = db.rawQuery("select * from chargedetail where chargeid=?", new String[]{orderNo});
            while (detailCursor.moveToNext()) {
                ListItem detail = new ListItem();
                detail.setTitle(detailCursor.getString(detailCursor.getColumnIndex("detailid")));
                detail.setSummary(detailCursor.getString(detailCursor.getColumnIndex("chargeid")));
                detail.setGoodsId(detailCursor.getString(detailCursor.getColumnIndex("goodsid")));
                detail.setName(detailCursor.getString(detailCursor.getColumnIndex("goodsname")));
                detail.setFactor(detailCursor.getString(detailCursor.getColumnIndex("goodsfactor")));
                detail.setStandard(detailCursor.getString(detailCursor.getColumnIndex("goodsstandard")));
                detail.setUnit(detailCursor.getString(detailCursor.getColumnIndex("goodsunit")));
                detail.setPrice(detailCursor.getString(detailCursor.getColumnIndex("goodsprice")));
                detail.setLevel(detailCursor.getInt(detailCursor.getColumnIndex("goodsamount")));
                items.add(detail);
            }
            detailCursor.close();

        }
        cursor.close();
        catalog.setItems(items);
        return catalog;
    }

    /**
     * Reuses UserSession as a row holder for the desc table: userId carries descid and token
     * carries the description text.
     */
    public List<UserSession> getAllDescs(){
        List<UserSession> descs  = new ArrayList();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from desc",new String[]{});
        while (cursor.moveToNext()) {
            UserSession desc = new UserSession();
            desc.setUserId(cursor.getString(cursor.getColumnIndex("descid")));
            desc.setToken(cursor.getString(cursor.getColumnIndex("desc")));
            descs.add(desc);
        }
        cursor.close();
        return descs;
    }


    /**
     * Reuses LoginCredentials as a row holder: password carries the address, phone the unpaid
     * money sum. When the query yields no rows, the result comes from in-memory orders instead.
     */
    public List<LoginCredentials> getAddressTotals() {

        List<LoginCredentials> result = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The inner join drops unpaid charges whose personid has no person row. Each result row is
        // one address with the sum of its unpaid money.
        String sql = "select sum(money) as money,address from charge join person on charge.personid=person.personid " +
                "where ispay=? group by address";

        Cursor cursor = db.rawQuery(sql, new String[]{"false"});

        while (cursor.moveToNext()) {
            LoginCredentials addressTotal = new LoginCredentials();
            addressTotal.setPassword(cursor.getString(cursor.getColumnIndex("address")));
            // The sum is read with getString, so the money comes back as SQLite's text form of the
            // aggregate.
            addressTotal.setPhone(cursor.getString(cursor.getColumnIndex("money")));
            result.add(addressTotal);
        }

        cursor.close();
        // Only a completely empty query result triggers the fallback. The fallback groups by the
        // person's parentCode rather than by address.
        if(result.size() > 0) {
            return result;
        }
        else {
            // nothing in the database: sum up the in-memory charges instead
            result =  buildAddressTotals();
        }

        return result;
    }

    /**
     * Groups the in-memory orders by the person's parentCode and returns one LoginCredentials per
     * group, password holding the parentCode and phone the money. Orders whose personId has no entry
     * in persons are skipped. HashMap iteration leaves the result order unspecified.
     */
    public List<LoginCredentials> buildAddressTotals(){
        List<LoginCredentials> result = new ArrayList<>();
       Map<String,LoginCredentials> addressMap = new HashMap<>();

        for (ChargeOrder order : DataInitializer.charges) {

            AreaEntry personEntry = DataInitializer.persons.get(order.getPersonId());
            // Worked example: the first order for a parentCode stores its money text as-is, for
            // example "10". A second order with "5" is parsed and added, giving 10.0 + 5.0, stored
            // as "15.0".
            if(personEntry != null && order != null && addressMap.containsKey(personEntry.getParentCode())){
                LoginCredentials existTotal =  addressMap.get(personEntry.getParentCode());
                // An empty stored or added money string counts as 0.0. Any other text must parse
                // as a Double, or Double.valueOf throws NumberFormatException.
                Double oldmoney = 0.0;
                if(!TextUtils.isEmpty(existTotal.getPhone())){
                    oldmoney = Double.valueOf(existTotal.getPhone());
                }
                Double newmoney = 0.0;
                if(!TextUtils.isEmpty(order.getMoney())){
                    newmoney = Double.valueOf(order.getMoney());
                }
                existTotal.setPhone(Double.valueOf(oldmoney + newmoney).toString());

            }else if(personEntry != null && order != null) {

                LoginCredentials addressTotal = new LoginCredentials();
                addressTotal.setPassword(personEntry.getParentCode());
                // The first order's money is copied without parsing, so a group can hold the raw
                // text until a second order converts it to a Double string.
                addressTotal.setPhone(order.getMoney());
                addressMap.put(personEntry.getParentCode(),addressTotal);
            }
        }



        for(Map.Entry<String, LoginCredentials> entry : addressMap.entrySet()) {
                result.add(entry.getValue());
            }


        return  result;

    }
    /**
     * Sums unpaid money per distinct time whose text contains month, with money as the sum and
     * date as the time. An empty result falls back to getDailyTotalsUnsorted, whose order is
     * unspecified.
     */
    public List<ChargeOrder> getTotalsByTime(String month) {

        List<ChargeOrder> result = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The month is wrapped in % wildcards, so it may appear anywhere in the time text. GROUP
        // BY time makes one row per distinct time string, so two times on the same day with
        // different clock parts stay separate rows.
        Cursor cursor = db.rawQuery("select sum(money) as money,time from charge " +
                "where time like ? and ispay=? GROUP BY time", new String[]{"%" + month + "%", "false"});

        while (cursor.moveToNext()) {
            ChargeOrder dailyTotal = new ChargeOrder();
            dailyTotal.setMoney(cursor.getString(cursor.getColumnIndex("money")));

            dailyTotal.setDate(cursor.getString(cursor.getColumnIndex("time")));

            result.add(dailyTotal);
        }

        cursor.close();
        if(result.size() > 0) {
            return result;
        }
        else {
            // The fallback compares the first seven characters for equality, which is stricter
            // than the LIKE match above.
            result = getDailyTotalsUnsorted(month);
        }
        return result;
    }

    /**
     * Same grouping as getDailyTotalsForMonth but unsorted and stricter. Every date needs at
     * least 7 characters or substring throws, and every money string must parse as a Double, with
     * empty included. Sums are stored as Double text, e.g. "10" and "5" give "15.0".
     */
    public List<ChargeOrder> getDailyTotalsUnsorted(String month ) {

        List<ChargeOrder> result = new ArrayList<>();

        Map<String,ChargeOrder> dailyMap = new HashMap();

        for(ChargeOrder order: DataInitializer.charges) {
            // Equality on the seven-character prefix, for example the yyyy-MM part of a yyyy-MM-dd
            // date.
            if (order.getDate().substring(0,7).equals(month)) {
                if(dailyMap.containsKey(order.getDate())) {
                    ChargeOrder existOrder = dailyMap.get(order.getDate());
                    Double existMoney = Double.valueOf(existOrder.getMoney());
                    Double addMoney = Double.valueOf(order.getMoney());
                    // The two Doubles are added first, and then concatenation with "" turns the
                    // sum into text, for example 2.5 + 3.0 → "5.5".
                    existOrder.setMoney(existMoney + addMoney + "");

                }
                else {
                    ChargeOrder dailyItem = new ChargeOrder();
                    // The first order of a day keeps its raw money text. Only a second order on
                    // the same day produces a Double-formatted sum.
                    dailyItem.setMoney(order.getMoney());
                    dailyItem.setDate(order.getDate());
                    dailyMap.put(order.getDate(),dailyItem);
                }
            }
        }

        for(Map.Entry<String,ChargeOrder> entry : dailyMap.entrySet()) {
            result.add(entry.getValue());
        }
        return result;
    }


    /**
     * Groups in-memory orders whose date starts with the yyyy-MM month, one entry per distinct
     * date, summing money. An empty accumulated value counts as 0, but an empty added value
     * throws NumberFormatException. Example: 12.5 then 7.5 on one day gives "20.0".
     */
    public List<ChargeOrder> getDailyTotalsForMonth(String month ) {

        List<ChargeOrder> result = new ArrayList<>();

        Map<String,ChargeOrder> dailyMap = new HashMap();

        for(ChargeOrder order: DataInitializer.charges) {
            if (order.getDate().substring(0,7).equals(month)) {
                if(dailyMap.containsKey(order.getDate())) {
                    ChargeOrder existOrder = dailyMap.get(order.getDate());
                    Double existMoney = 0.0;
                    // Unlike getDailyTotalsUnsorted, an empty stored sum is treated as 0.0 here
                    // instead of being parsed.
                    if(!TextUtils.isEmpty(existOrder.getMoney())) {
                        existMoney = Double.valueOf(existOrder.getMoney());
                    }
                    Double addMoney = Double.valueOf(order.getMoney());
                    existOrder.setMoney(existMoney + addMoney + "");

                }
                else {
                    ChargeOrder dailyItem = new ChargeOrder();
                    dailyItem.setMoney(order.getMoney());
                    dailyItem.setDate(order.getDate());
                    dailyMap.put(order.getDate(),dailyItem);
                }
            }
        }

        for(Map.Entry<String,ChargeOrder> entry : dailyMap.entrySet()) {
            result.add(entry.getValue());
        }

        // Sorts ascending by date. A date that does not parse as yyyy-MM-dd prints the stack
        // trace and then throws NullPointerException on getTime, so every grouped date must be a
        // plain date.
        Collections.sort(result, new Comparator<ChargeOrder>() {
            @Override
            public int compare(ChargeOrder lhs, ChargeOrder rhs) {

                // DateFormat.parse(String) reads only as much text as the pattern needs. A value
                // such as yyyy-MM-dd followed by a clock part still parses to the start of that
                // day.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date lhsDate = null;
                try {
                    lhsDate = sdf.parse(lhs.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The milliseconds are boxed as Double only to use compareTo. Two entries on the
                // same day compare as 0.
                Double lhsTime = Double.valueOf(lhsDate.getTime());
                Date rhsDate = null;
                try {
                    rhsDate = sdf.parse(rhs.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Double rhsTime = Double.valueOf(rhsDate.getTime());

                return lhsTime.compareTo(rhsTime);
            }
        });
        return result;
    }

    /**
     * The filter uses the first 4 characters, but grouping stays per full date, so this returns
     * one entry per day across the year, sorted by date.
     */
    public List<ChargeOrder> getDailyTotalsForYear(String year ) {

        List<ChargeOrder> result = new ArrayList<>();

        Map<String,ChargeOrder> dailyMap = new HashMap();

        for(ChargeOrder order: DataInitializer.charges) {
            // Each order's date needs at least four characters, or substring throws
            // StringIndexOutOfBoundsException.
            if (order.getDate().substring(0,4).equals(year)) {
                if(dailyMap.containsKey(order.getDate())) {
                    ChargeOrder existOrder = dailyMap.get(order.getDate());
                    Double existMoney = 0.0;
                    if(!TextUtils.isEmpty(existOrder.getMoney())) {
                        existMoney = Double.valueOf(existOrder.getMoney());
                    }
                    // The added money must parse. An empty order money throws here, even though an
                    // empty stored sum is tolerated.
                    Double addMoney = Double.valueOf(order.getMoney());
                    existOrder.setMoney(existMoney + addMoney + "");

                }
                else {
                    ChargeOrder dailyItem = new ChargeOrder();
                    dailyItem.setMoney(order.getMoney());
                    dailyItem.setDate(order.getDate());
                    dailyMap.put(order.getDate(),dailyItem);
                }
            }
        }

        for(Map.Entry<String,ChargeOrder> entry : dailyMap.entrySet()) {
            result.add(entry.getValue());
        }

        Collections.sort(result, new Comparator<ChargeOrder>() {
            @Override
            public int compare(ChargeOrder lhs, ChargeOrder rhs) {

                // Grouping keys here are full dates, so the yyyy-MM-dd pattern lines up with the
                // dates being sorted.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date lhsDate = null;
                try {
                    lhsDate = sdf.parse(lhs.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Double lhsTime = Double.valueOf(lhsDate.getTime());
                Date rhsDate = null;
                try {
                    rhsDate = sdf.parse(rhs.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Double rhsTime = Double.valueOf(rhsDate.getTime());

                return lhsTime.compareTo(rhsTime);
            }
        });

        return result;
    }

    /**
     * Keys on the first 7 characters, so all days of a month fold into one entry whose date
     * becomes that yyyy-MM key. The comparator's "yyyy-MM" format depends on this.
     */
    public List<ChargeOrder> getMonthlyTotalsForYear(String year ) {

        List<ChargeOrder> result = new ArrayList<>();

        Map<String,ChargeOrder> monthlyMap = new HashMap();

        for(ChargeOrder order: DataInitializer.charges) {
            if (order.getDate().substring(0,4).equals(year)) {
                // The month key is recomputed from the date on each use, so the lookup, the get
                // and the put all use the same seven-character prefix.
                if(monthlyMap.containsKey(order.getDate().substring(0,7))) {
                    ChargeOrder existOrder = monthlyMap.get(order.getDate().substring(0,7));
                    Double existMoney = 0.0;
                    if(!TextUtils.isEmpty(existOrder.getMoney())) {
                        existMoney = Double.valueOf(existOrder.getMoney());
                    }
                    Double addMoney = Double.valueOf(order.getMoney());
                    existOrder.setMoney(existMoney + addMoney + "");

                }
                else {
                    ChargeOrder monthlyItem = new ChargeOrder();
                    monthlyItem.setMoney(order.getMoney());
                    // Worked example: orders dated on the 3rd and 20th of the same month both land
                    // under that month's seven-character key, and their money is summed into one
                    // entry.
                    monthlyItem.setDate(order.getDate().substring(0,7));
                    monthlyMap.put(order.getDate().substring(0,7),monthlyItem);
                }
            }
        }

        for(Map.Entry<String,ChargeOrder> entry : monthlyMap.entrySet()) {
            result.add(entry.getValue());
        }

        Collections.sort(result, new Comparator<ChargeOrder>() {
            @Override
            public int compare(ChargeOrder lhs, ChargeOrder rhs) {

                // The pattern matches the seven-character keys set above. With the yyyy-MM-dd
                // pattern every parse would fail and the sort would throw.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                Date lhsDate = null;
                try {
                    lhsDate = sdf.parse(lhs.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Double lhsTime = Double.valueOf(lhsDate.getTime());
                Date rhsDate = null;
                try {
                    rhsDate = sdf.parse(rhs.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Double rhsTime = Double.valueOf(rhsDate.getTime());

                return lhsTime.compareTo(rhsTime);
            }
        });

        return result;
    }

    /**
     * The join supplies person.name, carried in personName. A row that fails to map is dropped
     * silently. LIKE wraps the argument in %, so any time containing it matches. With no database
     * rows this falls back to exact-match in-memory orders.
     */
    public List<ChargeOrder> getChargesByTime(String time) {

        List<ChargeOrder> result = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // select * over the join returns columns from both charge and person. Each value is looked
        // up by column name through getColumnIndex.
        String sql = "select * from charge join person on charge.personid=person.personid " +
                "where time like ? and ispay=?";
        Cursor cursor = db.rawQuery(sql, new String[]{"%" + time + "%", "false"});
        while (cursor.moveToNext()) {
            try {
                ChargeOrder charge = new ChargeOrder();
                charge.setId(cursor.getString(cursor.getColumnIndex("chargeid")));
                charge.setPersonId(cursor.getString(cursor.getColumnIndex("personid")));
                // name comes from the person table through the join. getChargesByPerson, which
                // does not join, leaves personName unset.
                charge.setPersonName(cursor.getString(cursor.getColumnIndex("name")));
                charge.setMoney(cursor.getString(cursor.getColumnIndex("money")));
                charge.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
                charge.setDate(cursor.getString(cursor.getColumnIndex("time")));
                result.add(charge);
            }catch (Exception ex){

            }
        }

        cursor.close();
        if(result.size() > 0) {
            return result;
        }
        else {
            // The fallback matches in-memory dates by exact equality, so a partial time that
            // matched through LIKE may find nothing in memory.
            result = getChargesFromData(time);
        }

        return result;
    }
    /**
     * Lists one person's unpaid charges, newest time first. Unlike getChargesByTime, this reads
     * isconfirm and cover, leaves personName unset, and has no in-memory fallback, so no rows
     * means an empty list.
     */
    public List<ChargeOrder> getChargesByPerson(String personNo) {
        List<ChargeOrder> result = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from charge where personid=? and ispay=? ORDER BY time DESC", new String[]{personNo,"false"});
        while (cursor.moveToNext()) {
            ChargeOrder charge = new ChargeOrder();
            charge.setId(cursor.getString(cursor.getColumnIndex("chargeid")));
            charge.setPersonId(cursor.getString(cursor.getColumnIndex("personid")));
            charge.setMoney(cursor.getString(cursor.getColumnIndex("money")));
            charge.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
            charge.setDate(cursor.getString(cursor.getColumnIndex("time")));
            charge.setIsConfirm(cursor.getString(cursor.getColumnIndex("isconfirm")));
            charge.setCover(cursor.getString(cursor.getColumnIndex("cover")));
            result.add(charge);
        }

        cursor.close();

        return result;
    }



    /**
     * Returns the person's unpaid money total as SQLite text, or "0" when nothing is unpaid.
     */
    public String getUnpaidTotal(String personNo) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select sum(money) allmoney from charge where personid=? and ispay=?", new String[]{personNo, "false"});
        String result = "0";
        // An aggregate without GROUP BY always yields one row. With no matching charges, SUM gives
        // NULL there, which the null check turns into "0".
        if (cursor.moveToFirst()) {
            String money = cursor.getString(cursor.getColumnIndex("allmoney"));
            if (money != null) {
                result = money;
            }
        }
        cursor.close();
        return result;
    }

    public List<ChargeOrder> getPersonTotalsByTime(String month, String personNo) {

        List<ChargeOrder> result = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The bound values follow the placeholder order: the wrapped month for LIKE, then "false"
        // for ispay, then personNo for personid.
        Cursor cursor = db.rawQuery("select sum(money) as money,time from charge " +
                "where time like ? and ispay=? and personid=? GROUP BY time", new String[]{"%" + month +
                "%", "false", personNo});

        while (cursor.moveToNext()) {
            ChargeOrder dailyTotal = new ChargeOrder();
            dailyTotal.setMoney(cursor.getString(cursor.getColumnIndex("money")));

            dailyTotal.setDate(cursor.getString(cursor.getColumnIndex("time")));

            result.add(dailyTotal);
        }

        cursor.close();
        if(result.size() > 0) {
            return result;
        }
        else {
            // The in-memory fallback applies the same person filter but matches the month by
            // seven-character prefix instead of by substring.
            result = buildPersonTotalsByTime(month,personNo);
        }
        return result;
    }

    /**
     * Only orders whose personId equals personNo and whose date begins with month are summed per
     * date. Existing and added money must both parse, so an empty money string throws.
     */
    public List<ChargeOrder> buildPersonTotalsByTime(String month , String personNo) {

        List<ChargeOrder> result = new ArrayList<>();
        Map<String, ChargeOrder> dailyMap = new HashMap();
        for (ChargeOrder order : DataInitializer.charges) {
            // The prefix check runs before the person check, so every order's date needs seven
            // characters, including orders of other persons.
            if (order.getDate().substring(0, 7).equals(month)) {
                // personNo is the receiver of equals, so a null personNo throws
                // NullPointerException, while a null order personId simply does not match.
                if(personNo.equals(order.getPersonId())) {
                    if (dailyMap.containsKey(order.getDate())) {
                        ChargeOrder existOrder = dailyMap.get(order.getDate());
                        Double existMoney = Double.valueOf(existOrder.getMoney());
                        Double addMoney = Double.valueOf(order.getMoney());
                        existOrder.setMoney(existMoney + addMoney + "");

                    } else {
                        ChargeOrder dailyItem = new ChargeOrder();
                        dailyItem.setMoney(order.getMoney());
                        dailyItem.setDate(order.getDate());
                        dailyMap.put(order.getDate(), dailyItem);
                    }
                }
            }
        }

        for (Map.Entry<String, ChargeOrder> entry : dailyMap.entrySet()) {
            result.add(entry.getValue());
        }

        return result;
    }


    /**
     * On a new thread, gives every item a fresh generated id in title and the charge id in
     * summary, then syncs charge and items with action "insert". Unlike updateCharge, existing
     * titles are overwritten. A null list skips the loop and is passed to the client as null. A
     * true result calls onSuccess, and a false result calls onFailure.
     */
    public void addChargeWithDetails(final ChargeOrder charge,final List<ListItem> items ,final ActionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if(items != null) {
                        for(ListItem item : items) {
                            item.setTitle(ChargeUtils.generateId());
                            // Linking each item to charge.getId() relies on the charge already
                            // carrying its id when this method is called.
                            item.setSummary(charge.getId());
                        }
                    }
                    DataCenterSyncClient client = new DataCenterSyncClient(context, ((ChargeApplication)context.getApplicationContext()).getCurrentUser());
                    boolean result = client.syncChargeWithDetails(charge,items,"insert");
                    if(result) {
                        if(callback != null) {
                            callback.onSuccess();
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onFailure();
                        }
                    }
                }
                catch (Exception ex) {
                    Log.d(TAG,ex.getMessage());
                }
            }
        }).start();
    }


    /**
     * Returns the shared ChargeOrder objects held in DataInitializer.charges, not copies, and
     * setPersonName writes the person's nameCn into them, so the change is visible to every other
     * reader of that list. The match on date is exact, unlike the LIKE substring match in
     * getChargesByTime that falls back to this method.
     */
    public List<ChargeOrder> getChargesFromData(String time){
        List<ChargeOrder> result = new ArrayList<>();
        Map<String,ChargeOrder> map = new HashMap<>();

        for(ChargeOrder order : DataInitializer.charges) {
           // Calls equals on the order's date, so every in-memory order needs a non-null date for
           // this loop to finish.
           if(order.getDate().equals(time)) {
               AreaEntry person = DataInitializer.persons.get(order.getPersonId());
               // Orders whose personId has no entry in DataInitializer.persons are left out of the
               // result.
               if(person != null) {
                   order.setPersonName(person.getNameCn());
                   result.add(order);
               }
           }
        }
        return result;
    }

    /**
     * Mirror of revertCharges: stamps payTime with the current time, sets isPay to "true", then
     * syncs with action "chargepay". A failed or thrown sync calls onFailure; the callback runs
     * off the calling thread.
     */
    public void markChargesPaid(final List<ChargeOrder> orders,final ActionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // A fresh formatter on each worker thread, as in revertCharges, gives every
                    // order in the batch one identical timestamp.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String currentTimeString = sdf.format(new Date());
                    for(ChargeOrder order : orders) {
                        order.setPayTime(currentTimeString);
                        // isPay is the string "true", the counterpart of the "false" text that the
                        // unpaid queries filter on.
                        order.setIsPay("true");
                    }
                    DataCenterSyncClient client = new DataCenterSyncClient(context, ((ChargeApplication)context.getApplicationContext()).getCurrentUser());
                    // The orders are changed before this call, so they keep isPay "true" and the
                    // new payTime even when the sync fails or throws.
                    boolean result = client.syncCharges(orders, "chargepay");
                    if(result) {
                        if(callback != null) {
                            callback.onSuccess();
                        }
                    } else if(callback != null) {
                        callback.onFailure();
                    }
                }
                catch (Exception ex) {
                    Log.d(TAG,String.valueOf(ex.getMessage()));
                    if(callback != null) {
                        callback.onFailure();
                    }
                }
            }
        }).start();
    }
}
