// Stands in for the app's backend, which can't be had here: the HTTP API the app calls as
// AppConfig.baseUrl + "Charge/<Controller>[/login.do]?action=<name>", and the OSS object store the
// charge photos are put in and got from (path-style /<bucket>/<key>). A small server on 127.0.0.1
// that keeps every user's account, persons, charges, goods lines, goods and VIP points in memory,
// written from the app's callers. Request bodies come as ChargeUtils.shiftChars(json) (each char
// code + 1); answers are plain JSON with "success" "true"/"false" and the fields the callers read.
package backend;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	// The versioncode login and checkversion report; one above the app's own makes login ask for the upgrade.
	public static int versionCode = Integer.getInteger("backend.versionCode", 157);

	// One user's data. info holds the account once registered (userid, phonenum, password, category,
	// openid, wxopenid, name, address, isallow, syncuuid). Records are kept in the form the readers get.
	static class User {
		JSONObject info = new JSONObject();
		Map<String, JSONObject> persons = new LinkedHashMap<>();
		Map<String, JSONObject> charges = new LinkedHashMap<>();
		Map<String, JSONObject> details = new LinkedHashMap<>();
		Map<String, JSONObject> goods = new LinkedHashMap<>();
		JSONArray points = new JSONArray();
	}

	private final ServerSocket socket;
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, byte[]> objects = new HashMap<>();
	private final Map<String, String> objectTypes = new HashMap<>();

	// A plain HTTP/1.1 loop rather than com.sun.net.httpserver, whose header names come out as "Etag" and
	// "X-oss-request-id": the OSS SDK looks its response headers up by the exact name or its lower case.
	// One thread answers every request in turn (one request a connection), so the data needs no locks.
	private BackendServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this::serve, "backend").start();
	}

	public static BackendServer start(int port) throws IOException {
		return new BackendServer(port);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	public void stop() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8080);
		System.out.println(start(port).baseUrl());
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket connection = socket.accept()) {
				InputStream in = new BufferedInputStream(connection.getInputStream());
				OutputStream out = connection.getOutputStream();
				String[] request = line(in).split(" ");
				Map<String, String> headers = new HashMap<>();
				for (String header = line(in); !header.isEmpty(); header = line(in)) {
					int colon = header.indexOf(':');
					headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
				}
				if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
				// Only Content-Length bodies are read. A chunked request body, which HTTP/1.1
				// servers accept, is taken here as empty, and its chunks are left unread until the
				// connection closes.
				byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
				URI uri = URI.create(request[1]);
				if (uri.getPath().startsWith("/Charge/")) {
					api(uri.getRawQuery(), body, out);
				} else if (uri.getPath().equals("/sns/oauth2/access_token")) {
					weChatToken(uri.getRawQuery(), out);
				} else {
					objectStore(request[0], uri.getPath(), headers.get("content-type"), body, out);
				}
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private void api(String query, byte[] bytes, OutputStream out) throws IOException {
		int status = 200;
		JSONObject resp;
		try {
			String body = new String(bytes, StandardCharsets.UTF_8);
			char[] chars = body.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] - 1);
			}
			JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(new String(chars));
			// query parameters (action, and phonenum of isregistered) join the body's fields
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] kv = pair.split("=", 2);
				req.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			resp = handle(req.optString("action"), req);
			if (resp == null) {
				status = 404;
				resp = ok(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			resp = new JSONObject();
		}
		respond(out, status, "Content-Type: application/json;charset=UTF-8\r\n", resp.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject handle(String action, JSONObject req) throws JSONException, IOException {
		User user = req.has("userid") ? users.computeIfAbsent(req.getString("userid"), k -> new User()) : null;
		if (user != null && req.has("syncuuid")) {
			user.info.put("syncuuid", req.getString("syncuuid"));
		}
		switch (action) {
		// UserCenterController
		case "login": {
			String type = req.optString("logintype");
			String field = type.equals("phone") ? "phonenum" : type.equals("wx") ? "wxopenid" : "openid";
			User found = find(field, req.optString(field));
			if (found == null && !type.equals("phone") && !req.optString(field).isEmpty()) {
				// a first third-party sign-in makes an account without a phone (bound later by changeloginphonenum)
				String userid = UUID.randomUUID().toString().replace("-", "");
				found = users.computeIfAbsent(userid, k -> new User());
				found.info.put("userid", userid).put("phonenum", "").put("password", "").put("category", "")
						.put("openid", "").put("wxopenid", "").put("name", "").put("address", "").put("isallow", "true")
						.put("syncuuid", "").put(field, req.getString(field));
			}
			if (found == null || field.equals("phonenum") && !found.info.getString("password").equals(req.optString("password"))) {
				return ok(false);
			}
			return ok(true).put("userinfo", userinfo(found));
		}
		case "register":
			if (find("phonenum", req.optString("nativephonenum")) != null) {
				return ok(false);
			}
			user.info.put("userid", req.getString("userid")).put("phonenum", req.getString("nativephonenum"))
					.put("password", req.optString("password")).put("category", req.optString("category"))
					.put("openid", "").put("wxopenid", "").put("name", "").put("address", "").put("isallow", "true");
			return ok(true);
		case "isregistered":
			return ok(find("phonenum", req.optString("phonenum")) != null);
		case "resetpassword": {
			User found = find("phonenum", req.optString("phonenum"));
			if (found != null) {
				found.info.put("password", req.getString("newpassword"));
			}
			return ok(found != null);
		}
		case "changeloginphonenum": {
			User other = find("phonenum", req.optString("newphonenum"));
			if (!user.info.has("phonenum") || other != null && other != user) {
				return ok(false);
			}
			user.info.put("phonenum", req.getString("newphonenum")).put("password", req.getString("newpassword"));
			return ok(true);
		}
		case "bundloginthird":
			if (user.info.has("phonenum")) {
				user.info.put(req.optString("logintype").equals("wx") ? "wxopenid" : "openid", req.getString("openid"));
			}
			return ok(user.info.has("phonenum"));
		case "setprofileinfo":
			if (user.info.has("phonenum")) {
				user.info.put("name", req.getString("name")).put("address", req.getString("address"));
			}
			return ok(user.info.has("phonenum"));
		case "checkversion":
			return ok(true).put("userinfo", new JSONObject().put("versioncode", String.valueOf(versionCode)));
		case "getStsToken":
			// signatures are not checked by the object store below
			return ok(true).put("userinfo", new JSONObject().put("accessKeyId", "stand-in-key")
					.put("secretKeyId", "stand-in-secret").put("securityToken", "stand-in-token"));
		case "recordvippoints":
			user.points.put(new JSONObject().put("points", "10").put("time", now()).put("type", req.getString("type"))
					.put("userid", req.getString("userid")));
			return ok(true);
		case "uploadfeedback":
			System.out.println("feedback from " + req.optString("userid") + ": " + req.optString("feedbackmsg"));
			return ok(true);

		// SyncDataCenterController
		case "syncchargeandchargedetail": {
			JSONObject charge = req.getJSONObject("charge");
			boolean known = applyCharge(user, req.getString("opertiontype"), charge);
			JSONArray lines = req.optJSONArray("chargedetail");
			for (int i = 0; known && lines != null && i < lines.length(); i++) {
				JSONObject line = lines.getJSONObject(i);
				user.details.put(line.getString("detailid"), new JSONObject().put("detailid", line.getString("detailid"))
						.put("chargeid", charge.getString("chargeid")).put("goodsid", line.optString("goodsid"))
						.put("name", line.optString("goodsname")).put("factor", line.optString("goodsfactor"))
						.put("standard", line.optString("goodsstandard")).put("unit", line.optString("goodsunit"))
						.put("price", line.optString("goodsprice")).put("amount", line.optInt("goodsamount")));
			}
			return ok(known);
		}
		case "synccharges": {
			JSONArray charges = req.getJSONArray("charges");
			for (int i = 0; i < charges.length(); i++) {
				applyCharge(user, req.getString("opertiontype"), charges.getJSONObject(i));
			}
			return ok(true);
		}
		case "syncperson": {
			JSONArray persons = req.getJSONArray("persons");
			for (int i = 0; i < persons.length(); i++) {
				JSONObject p = persons.getJSONObject(i);
				user.persons.put(p.getString("personid"), new JSONObject().put("id", p.getString("personid"))
						.put("name", p.optString("name")).put("phone", p.optString("phone")).put("address", p.optString("address")));
			}
			return ok(true);
		}
		case "syncusergoodses": {
			JSONArray goodses = req.getJSONArray("goodses");
			for (int i = 0; i < goodses.length(); i++) {
				JSONObject g = goodses.getJSONObject(i);
				user.goods.put(g.getString("goodsid"), new JSONObject().put("goodsid", g.getString("goodsid"))
						.put("name", g.optString("name")).put("factor", g.optString("factor")).put("standard", g.optString("standard"))
						.put("unit", g.optString("unit")).put("price", g.optString("price")));
			}
			return ok(true);
		}
		case "deleteperson":
			user.persons.remove(req.getString("personid"));
			return ok(true);
		case "deletepersons": {
			JSONArray ids = req.getJSONArray("personids");
			for (int i = 0; i < ids.length(); i++) {
				user.persons.remove(ids.getJSONObject(i).getString("personid"));
			}
			return ok(true);
		}
		case "deletegoods":
			user.goods.remove(req.getString("goodsid"));
			return ok(true);
		case "deletecharge": {
			String chargeId = req.getString("chargeid");
			user.details.values().removeIf(d -> d.optString("chargeid").equals(chargeId));
			return ok(user.charges.remove(chargeId) != null);
		}
		case "getpersonpaymentcharges": {
			JSONArray list = new JSONArray();
			for (JSONObject c : user.charges.values()) {
				if (c.getString("personid").equals(req.getString("personid")) && c.getString("ispay").equals("true")) {
					list.put(c);
				}
			}
			return ok(true).put("charges", list);
		}

		// InitialDataCenterController
		case "getusercharges": {
			// the unpaid ones: ChargeService.addCharge keeps them without ispay (the local rows are the debts),
			// and paid charges come from getpersonpaymentcharges
			JSONArray list = new JSONArray();
			for (JSONObject c : user.charges.values()) {
				if (!c.getString("ispay").equals("true")) {
					list.put(c);
				}
			}
			return ok(true).put("charges", list);
		}
		case "getuserchargedetails":
			return ok(true).put("chargedetails", new JSONArray(user.details.values()));
		case "getuserperson":
			return ok(true).put("persons", new JSONArray(user.persons.values()));

		// GoodsCenterController
		case "getindustrycategory":
			return ok(true).put("categorys", trades().names());
		case "getusergoods":
			return ok(true).put("goodses", new JSONArray(user.goods.values()));
		case "getgoods": {
			JSONArray catalogue = trades().optJSONArray(req.optString("goodsType"));
			return ok(true).put("goodses", catalogue != null ? catalogue : new JSONArray());
		}

		// DebtCenterController
		case "getdebtcharges": {
			JSONArray list = new JSONArray();
			for (JSONObject c : user.charges.values()) {
				if (c.getString("personid").equals(req.getString("personid")) && !c.getString("ispay").equals("true")) {
					boolean hasDetail = user.details.values().stream().anyMatch(d -> d.optString("chargeid").equals(c.optString("id")));
					list.put(new JSONObject(c.toString()).put("hasdetail", String.valueOf(hasDetail)));
				}
			}
			return ok(true).put("charges", list);
		}
		case "getdebtchargedetails": {
			// the charge is looked up at every shop: the asking customer's userid is not the shop's
			JSONArray list = new JSONArray();
			for (User shop : users.values()) {
				for (JSONObject d : shop.details.values()) {
					if (d.getString("chargeid").equals(req.getString("chargeid"))) {
						list.put(d);
					}
				}
			}
			return ok(true).put("chargedetails", list);
		}
		case "confirmdebt":
			for (User shop : users.values()) {
				JSONObject c = shop.charges.get(req.getString("chargeid"));
				if (c != null) {
					c.put("isconfirm", "true");
					return ok(true);
				}
			}
			return ok(false);
		case "getdebt": {
			JSONArray list = new JSONArray();
			for (User shop : users.values()) {
				if (!shop.info.has("phonenum")) {
					continue;
				}
				for (JSONObject p : shop.persons.values()) {
					if (p.getString("phone").equals(req.getString("phone"))) {
						boolean hasCharge = shop.charges.values().stream().anyMatch(c ->
								c.optString("personid").equals(p.optString("id")) && !c.optString("ispay").equals("true"));
						list.put(new JSONObject().put("userid", shop.info.getString("userid")).put("personid", p.getString("id"))
								.put("isallow", shop.info.getString("isallow")).put("name", shop.info.getString("name"))
								.put("phone", shop.info.getString("phonenum")).put("address", shop.info.getString("address"))
								.put("ishavecharge", String.valueOf(hasCharge)));
					}
				}
			}
			return ok(true).put("debts", list);
		}
		case "setallowsearchdebtchargedetails":
			user.info.put("isallow", String.valueOf(req.getBoolean("isallow")));
			return ok(true);
		case "getvippointrecords":
			return ok(true).put("points", user.points);
		default:
			return null;
		}
	}

	// insert keeps the whole charge; update changes money and desc; chargepay / chargerevert set ispay
	// and paytime (a reverted charge has none). Answers whether the charge is known afterwards.
	private boolean applyCharge(User user, String type, JSONObject c) throws JSONException {
		String id = c.getString("chargeid");
		if (type.equals("insert")) {
			user.charges.put(id, new JSONObject().put("id", id).put("personid", c.optString("personid"))
					.put("money", c.optString("money")).put("description", c.optString("desc")).put("time", c.optString("time"))
					.put("paytime", c.optString("paytime")).put("ispay", c.optString("ispay", "false"))
					.put("isconfirm", "false").put("cover", c.optString("cover", "0")));
			return true;
		}
		JSONObject old = user.charges.get(id);
		if (old == null) {
			return false;
		}
		if (type.equals("update")) {
			old.put("money", c.optString("money")).put("description", c.optString("desc"));
		} else {
			old.put("ispay", c.optString("ispay")).put("paytime", type.equals("chargepay") ? c.optString("paytime") : "");
		}
		return true;
	}

	// Stands in for WeChat's OAuth server (AppConfig.wxOAuthUrl), a sign-in service that can't be had here:
	// GET sns/oauth2/access_token?appid=&secret=&code=&grant_type=authorization_code answers the token with
	// an openid computed from the code, so the same code is the same WeChat user.
	private static void weChatToken(String query, OutputStream out) throws IOException, JSONException {
		String code = "";
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("code=")) {
				code = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
			}
		}
		// WeChat's OAuth checks the appid, the secret and the code, and it accepts a code only
		// once. Here any code, even a missing or empty one, is accepted any number of times and
		// always gives the same openid for the same code.
		String openid = "wx" + UUID.nameUUIDFromBytes(code.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
		JSONObject resp = new JSONObject().put("access_token", "at" + openid).put("expires_in", 7200)
				.put("refresh_token", "rt" + openid).put("openid", openid).put("scope", "snsapi_userinfo");
		respond(out, 200, "Content-Type: application/json;charset=UTF-8\r\n", resp.toString().getBytes(StandardCharsets.UTF_8));
	}

	// the registered user whose info field has this (non-empty) value
	private User find(String field, String value) {
		for (User u : users.values()) {
			if (u.info.has("phonenum") && !value.isEmpty() && u.info.optString(field).equals(value)) {
				return u;
			}
		}
		return null;
	}

	private JSONObject userinfo(User u) throws JSONException {
		return new JSONObject(u.info, new String[]{"userid", "phonenum", "syncuuid", "category", "openid", "wxopenid", "isallow"})
				.put("isactivate", "true").put("isinitialdata", "false")
				.put("sharetitle", "小店记账").put("sharetext", "赊账记在手机上，随时查账，一键提醒。")
				.put("sharetitleurl", baseUrl()).put("shareimageurl", baseUrl() + "share.png").put("shareurl", baseUrl() + "share")
				.put("chargeupdateurl", baseUrl() + "update").put("noviceguideurl", baseUrl() + "guide")
				.put("isshowdialog", "0").put("dialogtitle", "").put("dialogcontent", "").put("dialogbutton", "")
				.put("iscanlogin", "1").put("versioncode", String.valueOf(versionCode));
	}

	// trade name -> its catalogue goods
	private static JSONObject trades() throws JSONException, IOException {
		return new JSONObject(new String(BackendServer.class.getResourceAsStream("/backend/trades.json").readAllBytes(), StandardCharsets.UTF_8));
	}

	private static JSONObject ok(boolean success) {
		try {
			return new JSONObject().put("success", String.valueOf(success));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// PUT stores the bytes at the path, GET gives them back, with the ETag and x-oss-request-id the SDK reads.
	private void objectStore(String method, String key, String type, byte[] body, OutputStream out) throws IOException {
		String ids = "x-oss-request-id: " + UUID.randomUUID() + "\r\n";
		if (method.equals("PUT")) {
			objects.put(key, body);
			objectTypes.put(key, type != null ? type : "application/octet-stream");
			respond(out, 200, ids + "ETag: " + etag(body) + "\r\n", new byte[0]);
		} else if (method.equals("GET") && objects.containsKey(key)) {
			respond(out, 200, ids + "ETag: " + etag(objects.get(key)) + "\r\nContent-Type: " + objectTypes.get(key) + "\r\n", objects.get(key));
		} else {
			// Every method other than PUT, and a GET of an unknown key, ends here. A HEAD of a
			// stored object therefore gets 404 with an XML body, where OSS answers 200 with
			// headers only, and a DELETE gets 404 where OSS answers 204.
			respond(out, 404, ids + "Content-Type: application/xml\r\n", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
					+ "<Message>The specified key does not exist.</Message></Error>").getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String etag(byte[] bytes) {
		try {
			return "\"" + String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))) + "\"";
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	// headers: whole header lines, each ending in CRLF
	private static void respond(OutputStream out, int status, String headers, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Internal Server Error") + "\r\n"
				+ headers + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}
}
