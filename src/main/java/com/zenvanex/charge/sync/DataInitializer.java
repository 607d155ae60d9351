/*
 * Downloads a user's data from the charge server and rebuilds local storage from it. Each sync
 * method puts the user id in a JSON body, passes that text through ChargeUtils.shiftChars, and
 * posts it to an action under AppConfig.baseUrl. A reply is used only when the HTTP status is 200
 * and its "success" field reads "true". Charges and persons are also copied into the static
 * charges list and persons map, which every instance shares; charge details and goods go only to
 * their services. The calls block the calling thread, each method catches its own checked
 * exceptions, and none returns a result, so callers cannot tell whether a sync took place.
 */
package com.zenvanex.charge.sync;

import android.content.Context;
import android.util.Log;

import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.model.Goods;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.service.ClearDataService;
import com.zenvanex.charge.service.GoodsService;
import com.zenvanex.charge.service.PersonService;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;
import com.zenvanex.charge.utils.StringListCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds only a context and a user id, both of which can be replaced through the
 * setters between calls; the two static collections outlive any one instance.
 */
public class DataInitializer {
    private Context context;
    //it's user id
    private String userId;

    /**
     * Refilled by syncCharges in the order the server sends them, and emptied only once a
     * successful reply has parsed.
     */
    public static List<ChargeOrder> charges = new ArrayList<>();
    /**
     * Keyed by the person "id" from the server. If one reply repeats an id, the map keeps the
     * later entry, but savePerson is still called for both.
     */
    public static Map<String, AreaEntry> persons = new HashMap<>();

    /**
     * Each catch block appends a method label such as "InitialCharge" straight onto the exception
     * message, with no separator between them.
     */
    private final String logTag = "InitialData";
    /**
     * The context is handed to every service the sync methods create, and the user id is the only
     * value they send in a request body.
     */
    public DataInitializer(Context cxt, String userid)
    {
        this.context = cxt;
        this.userId = userid;
    }

    //download charges of the user
    public void syncCharges()
    {
        try{
            // The "action" query parameter picks the server operation; the user id travels
            // separately in the POST body.
            String url = AppConfig.baseUrl + "Charge/InitialDataCenterController?action=getusercharges";

            JSONObject jsonObj = new JSONObject();

            jsonObj.put("userid", this.userId);

            // The JSON text, for example {"userid":"42"}, is sent as the output of
            // ChargeUtils.shiftChars rather than as plain JSON.
            String json = ChargeUtils.shiftChars(jsonObj.toString());

            // A new client is made on each call, and execute blocks until the server answers or an
            // IOException is thrown.
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);

            StringEntity input = new StringEntity(json, "UTF-8");
            input.setContentType("application/json");
            post.setEntity(input);

            HttpResponse resp = client.execute(post);

            // Any status other than 200 leaves both the table and the static list untouched, and
            // nothing is logged.
            if(HttpStatus.SC_OK == resp.getStatusLine().getStatusCode())
            {
                String respStr = EntityUtils.toString(resp.getEntity(), "UTF-8");

                JSONObject respJson = new JSONObject(respStr);

                // getString throws JSONException when "success" is absent; any other value is
                // passed over silently.
                if(respJson.getString("success").equals("true")){
                    ClearDataService cds = new ClearDataService(this.context);
                    String chargesInJson = respJson.getString("charges");

                    JSONArray chargesArray = new JSONArray(chargesInJson);
                    // The table is cleared only once the "charges" field has been read and
                    // parsed, so a reply without it keeps the previous charges.
                    cds.clearCharges();

                    ChargeService cs = new ChargeService(this.context);

                    // The in-memory list is cleared right after the table is cleared, so both are
                    // refilled from the same array below.
                    if(DataInitializer.charges != null)
                    {
                        DataInitializer.charges.clear();
                    }

                    // Each entry goes into the static list and then the table, in matching order.
                    // If an entry lacks a field, getString throws partway through, and both keep
                    // only the entries before it, because the clears have already run.
                    for (int i = 0; i < chargesArray.length(); i++){
                        JSONObject charge = chargesArray.getJSONObject(i);
                        ChargeOrder co = new ChargeOrder();
                        // Every field is read as a string, including money, the times and the
                        // ispay and isconfirm flags, and none is converted here.
                        co.setId(charge.getString("id"));
                        co.setPersonId(charge.getString("personid"));
                        co.setMoney(charge.getString("money"));
                        co.setDesc(charge.getString("description"));
                        co.setDate(charge.getString("time"));
                        co.setPayTime(charge.getString("paytime"));
                        co.setIsPay(charge.getString("ispay"));
                        co.setIsConfirm(charge.getString("isconfirm"));
                        co.setCover(charge.getString("cover"));

                        DataInitializer.charges.add(co);

                        cs.addCharge(co);
                    }
                }
            }
        }
        catch(UnsupportedEncodingException UE)
        {
            // UnsupportedEncodingException and ClientProtocolException are both subclasses of
            // IOException, so they must be caught before it; Java rejects a catch that can never
            // be reached.
            UE.printStackTrace();
            Log.d(this.logTag, "InitialCharge"+UE.getMessage());
        }catch(ClientProtocolException CE)
        {
            CE.printStackTrace();
            Log.d(this.logTag, "InitialCharge"+CE.getMessage());
        }catch(IOException IE)
        {
            IE.printStackTrace();
            Log.d(this.logTag, "InitialCharge"+IE.getMessage());
        }catch(JSONException JE)
        {
            // JSON errors are only printed to the stack trace and never reach Log.d, unlike the
            // other three cases.
            JE.printStackTrace();
        }
    }

    //download charges details of the user
    public void syncChargeDetails()
    {
        try{
            String url = AppConfig.baseUrl + "Charge/InitialDataCenterController?action=getuserchargedetails";

            JSONObject jsonObj = new JSONObject();

            jsonObj.put("userid", this.userId);

            String json = ChargeUtils.shiftChars(jsonObj.toString());

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);

            StringEntity input = new StringEntity(json, "UTF-8");
            input.setContentType("application/json");
            post.setEntity(input);

            HttpResponse resp = client.execute(post);

            if(HttpStatus.SC_OK == resp.getStatusLine().getStatusCode())
            {
                String respStr = EntityUtils.toString(resp.getEntity(), "UTF-8");

                JSONObject respJson = new JSONObject(respStr);

                if(respJson.getString("success").equals("true")){
                    // No ClearDataService call is made here, so existing detail rows stay, and
                    // each downloaded row is added through addChargeDetail.
                    String chargesDetailsInJson = respJson.getString("chargedetails");

                    JSONArray chargesDetailsArray = new JSONArray(chargesDetailsInJson);

                    ChargeService cs = new ChargeService(this.context);

                    for (int i = 0; i < chargesDetailsArray.length(); i++){
                        JSONObject chargeDetail = chargesDetailsArray.getJSONObject(i);
                        ListItem li = new ListItem();

                        // The detail id is stored as the ListItem title and the charge id as its
                        // summary, so code that reads these items must use those getters.
                        li.setTitle(chargeDetail.getString("detailid"));
                        li.setSummary(chargeDetail.getString("chargeid"));
                        li.setGoodsId(chargeDetail.getString("goodsid"));
                        li.setName(chargeDetail.getString("name"));
                        li.setFactor(chargeDetail.getString("factor"));
                        li.setStandard(chargeDetail.getString("standard"));
                        li.setUnit(chargeDetail.getString("unit"));
                        li.setPrice(chargeDetail.getString("price"));
                        // amount is the only field read with getInt. A value that cannot be read
                        // as a number throws JSONException and ends the loop, while the rows
                        // before it stay added.
                        li.setLevel(chargeDetail.getInt("amount"));


                        cs.addChargeDetail(li);
                    }
                }
            }
        }
        catch(UnsupportedEncodingException UE)
        {
            UE.printStackTrace();
            Log.d(this.logTag, "InitialChargeDetail"+UE.getMessage());
        }catch(ClientProtocolException CE)
        {
            CE.printStackTrace();
            Log.d(this.logTag, "InitialChargeDetail"+CE.getMessage());
        }catch(IOException IE)
        {
            IE.printStackTrace();
            Log.d(this.logTag, "InitialChargeDetail"+IE.getMessage());
        }catch(JSONException JE)
        {
            JE.printStackTrace();
        }
    }

    //download industry categories
    public void loadIndustryCategories(StringListCallback callback)
    {
        try{
            // The list is filled completely before the callback runs, so the callback gets the
            // whole list in a single call. On a non-200 status, a reply that is not a success, or
            // an exception, the callback is never called.
            List<String> result = new ArrayList<>();
            String url = AppConfig.baseUrl + "Charge/GoodsCenterController?action=getindustrycategory";

            // A GET with no body is used, so the categories do not depend on the user id.
            HttpGet get = new HttpGet(url);

            HttpClient client = new DefaultHttpClient();

            HttpResponse resp = client.execute(get);

            if(HttpStatus.SC_OK == resp.getStatusLine().getStatusCode())
            {
                String respStr = EntityUtils.toString(resp.getEntity(), "UTF-8");

                JSONObject respJson = new JSONObject(respStr);

                if(respJson.getString("success").equals("true")){
                    String categorysInJson = respJson.getString("categorys");

                    JSONArray categorysArray = new JSONArray(categorysInJson);

                    for (int i = 0; i < categorysArray.length(); i++){
                        String goodsCategory = categorysArray.getString(i);

                        result.add(goodsCategory);
                    }

                    // A null callback is allowed; the download and parsing still run, but the
                    // result is dropped.
                    if(callback != null)
                    {
                        callback.onSuccess(result);
                    }
                }
            }
        }
        catch(UnsupportedEncodingException UE)
        {
            UE.printStackTrace();
            Log.d(this.logTag, "InitialIndustryCategory"+UE.getMessage());
        }catch(ClientProtocolException CE)
        {
            CE.printStackTrace();
            Log.d(this.logTag, "InitialIndustryCategory"+CE.getMessage());
        }catch(IOException IE)
        {
            IE.printStackTrace();
            Log.d(this.logTag, "InitialIndustryCategory"+IE.getMessage());
        }catch(JSONException JE)
        {
            JE.printStackTrace();
        }
    }

    //download persons of the user
    public void syncPersons()
    {
        try{
            String url = AppConfig.baseUrl + "Charge/InitialDataCenterController?action=getuserperson";

            JSONObject jsonObj = new JSONObject();

            jsonObj.put("userid", this.userId);

            String json = ChargeUtils.shiftChars(jsonObj.toString());

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);

            StringEntity input = new StringEntity(json, "UTF-8");
            input.setContentType("application/json");
            post.setEntity(input);

            HttpResponse resp = client.execute(post);

            if(HttpStatus.SC_OK == resp.getStatusLine().getStatusCode())
            {
                String respStr = EntityUtils.toString(resp.getEntity(), "UTF-8");

                JSONObject respJson = new JSONObject(respStr);

                // success is read before the check, so a reply that lacks it throws before
                // PersonService is created.
                String respInfo = respJson.getString("success");

                PersonService ps = new PersonService(this.context);

                if(respInfo.equals("true")){
                    ClearDataService cds = new ClearDataService(this.context);
                    String personsInJson = respJson.getString("persons");

                    JSONArray personsArray = new JSONArray(personsInJson);
                    // The persons table is cleared only after the "persons" array has parsed.
                    cds.clearPersons();

                    // The map is emptied only after the server confirms success and the
                    // "persons" field parses, which keeps the old cache on failure.
                    DataInitializer.persons.clear();

                    for (int i = 0; i < personsArray.length(); i++){
                        JSONObject person = personsArray.getJSONObject(i);
                        AreaEntry p = new AreaEntry();

                        // The server's id goes into code, name into nameCn, phone into nameEn and
                        // address into parentCode; code that reads persons or the map must use
                        // those getters.
                        p.setCode(person.getString("id"));
                        p.setNameCn(person.getString("name"));
                        p.setNameEn(person.getString("phone"));
                        p.setParentCode(person.getString("address"));

                        DataInitializer.persons.put(person.getString("id"), p);

                        ps.savePerson(p);
                    }
                }
            }
        }
        catch(UnsupportedEncodingException UE)
        {
            UE.printStackTrace();
            Log.d(this.logTag, "InitialPerson"+UE.getMessage());
        }catch(ClientProtocolException CE)
        {
            CE.printStackTrace();
            Log.d(this.logTag, "InitialPerson"+CE.getMessage());
        }catch(IOException IE)
        {
            IE.printStackTrace();
            Log.d(this.logTag, "InitialPerson"+IE.getMessage());
        }catch(JSONException JE)
        {
            JE.printStackTrace();
        }
    }

    //download goods
    public void syncGoods(String goodsSource)
    {
        try{
            String url = "";
            JSONObject jsonObj = new JSONObject();

            // "user" asks for the user's own goods with only the user id. Any other non-null
            // source is sent as goodsType to the getgoods action, and null leaves url empty.
            if(goodsSource != null && "user".equals(goodsSource))
            {
                url = AppConfig.baseUrl + "Charge/GoodsCenterController?action=getusergoods";

                jsonObj.put("userid", this.userId);
            }
            else if(goodsSource != null)
            {
                url = AppConfig.baseUrl + "Charge/GoodsCenterController?action=getgoods";

                jsonObj.put("userid", this.userId);
                jsonObj.put("goodsType", goodsSource);
            }

            // With a null source no request is made and the goods table is not cleared.
            if(url.equals(""))
                return;

            String json = ChargeUtils.shiftChars(jsonObj.toString());

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);

            StringEntity input = new StringEntity(json, "UTF-8");
            input.setContentType("application/json");
            post.setEntity(input);

            HttpResponse resp = client.execute(post);

            if(HttpStatus.SC_OK == resp.getStatusLine().getStatusCode())
            {
                String respStr = EntityUtils.toString(resp.getEntity(), "UTF-8");

                JSONObject respJson = new JSONObject(respStr);

                if(respJson.getString("success").equals("true")){
                    String goodsesInJson = respJson.getString("goodses");

                    JSONArray goodsArray = new JSONArray(goodsesInJson);

                    // The goods table is cleared for either source once the array has parsed. Each
                    // item is then saved with goodsSource, so saveGoods receives the same value
                    // that chose the URL.
                    ClearDataService cds = new ClearDataService(this.context);
                    cds.clearGoods();
                    GoodsService gs = new GoodsService(this.context);

                    for (int i = 0; i < goodsArray.length(); i++){
                        JSONObject good = goodsArray.getJSONObject(i);
                        Goods g = new Goods();

                        g.setGoodsId(good.getString("goodsid"));
                        g.setName(good.getString("name"));
                        g.setFactor(good.getString("factor"));
                        g.setStandard(good.getString("standard"));
                        g.setUnit(good.getString("unit"));
                        g.setPrice(good.getString("price"));

                        // As with charges, a missing field stops the loop after the clear and
                        // leaves only the items saved before it.
                        gs.saveGoods(g, goodsSource);
                    }
                }
            }
        }
        catch(UnsupportedEncodingException UE)
        {
            UE.printStackTrace();
            Log.d(this.logTag, "InitialUserGoods"+UE.getMessage());
        }catch(ClientProtocolException CE)
        {
            CE.printStackTrace();
            Log.d(this.logTag, "InitialUserGoods"+CE.getMessage());
        }catch(IOException IE)
        {
            IE.printStackTrace();
            Log.d(this.logTag, "InitialUserGoods"+IE.getMessage());
        }catch(JSONException JE)
        {
            JE.printStackTrace();
        }
    }

    public Context getContext() {
        return context;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Later sync calls create their services with this context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Later sync calls send this id in their request bodies.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
