// Stand-ins for the outside servers the app calls (Dianping business look-ups, Google geocoding and
// static maps, the weather endpoint, the sign-in vendors' friend lists), the crash report form, the
// web pages and the stored files.
package stubserver;

import static stubserver.Api.need;
import static stubserver.Store.*;
import static stubserver.StubServer.route;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.*;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Raw;
import stubserver.StubServer.Req;

final class Outside {
	static void register() {
		route("GET", "/v1/business/(get_single|find)_business(es)?", Outside::businesses);
		route("GET", "/maps/api/geocode/json", Outside::geocode);
		route("GET", "/maps/api/staticmap", Outside::staticMap);
		route("GET", "/weathers", Outside::weather);
		route("GET", "/2/friendships/friends.json", Outside::weiboFriends);
		route("GET", "/api/friends/idollist", Outside::qqFriends);
		route("POST", "/crash/new", (r, m) -> { crashes.add(r.params); return Api.msg("report saved"); });
		route("GET", "/files/([\\w.-]+)", (r, m) -> file(m.group(1)));
		route("GET", "/download/[\\w.-]+\\.apk", (r, m) -> {
			Release b = releases.stream().max(Comparator.comparingInt(x -> x.ver)).orElseThrow(() -> new Fail(404, "no release published"));
			return file(b.url.substring(FILES.length()));
		});
		route("*", "/parse/classes/(\\w+)(?:/(\\w+))?", Outside::parseObject);
		route("POST", "/parse/events/\\w+", (r, m) -> obj());
		route("GET", "/terms", (r, m) -> page("Terms of use", "<p>This server is a stand-in for the app's service; it keeps what it is given in memory until it stops.</p>"));
		route("GET", "/user/search_h", Outside::userSearch);
		route("*", "/account/sync_settings", Outside::syncSettings);
	}

	static double meters(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The picture's file type, width and height ({"bin", 0, 0} for anything else). */
	static Object[] image(byte[] b) {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(b))) {
			ImageReader rd = ImageIO.getImageReaders(in).next();
			rd.setInput(in);
			return new Object[] { rd.getFormatName().toLowerCase().replace("jpeg", "jpg"), rd.getWidth(0), rd.getHeight(0) };
		} catch (Exception e) {
			return new Object[] { "bin", 0, 0 };
		}
	}

	/** Dianping: one business by business_id, or those within radius of latitude, longitude (of a category). */
	static Object businesses(Req r, Matcher m) {
		double lat = r.d("latitude", Double.NaN), lng = r.d("longitude", Double.NaN);
		List<Business> l = all(businesses.values(), b -> m.group(1).equals("get_single") ? b.id == r.i("business_id", 0)
				: (Double.isNaN(lat) || meters(lat, lng, b.lat, b.lng) <= r.d("radius", 1000)) && (!r.has("category") || r.p("category").equals(b.category)));
		if (!Double.isNaN(lat)) l.sort(Comparator.comparingDouble(b -> meters(lat, lng, b.lat, b.lng)));
		int limit = r.i("limit", 20);
		JSONArray a = arr(Api.page(l, (r.i("page", 1) - 1) * limit, limit), b -> obj("business_id", b.id, "name", b.name, "branch_name", b.branch,
				"address", b.address, "telephone", b.telephone, "city", b.city, "latitude", b.lat, "longitude", b.lng, "avg_rating", b.rating,
				"photo_url", b.photo, "s_photo_url", b.photo, "business_url", "http://api.dianping.com/business/" + b.id,
				"categories", new JSONArray(b.category.isEmpty() ? List.of() : List.of(b.category)), "distance", Double.isNaN(lat) ? -1 : (int) meters(lat, lng, b.lat, b.lng)));
		return obj("status", "OK", "total_count", l.size(), "count", a.length(), "businesses", a);
	}

	/**
	 * Google reverse geocoding: the city of the nearest known business within 50 km, else the nearest
	 * city of the machine's time zone table (tzdata's zone.tab) within 500 km, with its country.
	 */
	static Object geocode(Req r, Matcher m) {
		String[] ll = (r.p("latlng", "") + ",").split(",");
		double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
		List<Business> l = all(businesses.values(), b -> !b.city.isEmpty() && meters(lat, lng, b.lat, b.lng) < 50000);
		l.sort(Comparator.comparingDouble(b -> meters(lat, lng, b.lat, b.lng)));
		List<String[]> parts = new ArrayList<>();
		if (!l.isEmpty()) parts.add(new String[] { l.get(0).city, "locality" });
		else parts.addAll(zoneCity(lat, lng));
		JSONArray results = new JSONArray();
		if (!parts.isEmpty()) results.put(obj("formatted_address", String.join(", ", parts.stream().map(x -> x[0]).toList()),
				"address_components", arr(parts, x -> obj("long_name", x[0], "short_name", x[0], "types", new JSONArray(List.of(x[1], "political"))))));
		return obj("status", parts.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
	}

	/** A line of zone.tab: country code, latitude and longitude (degrees, minutes, maybe seconds), zone name. */
	static final java.util.regex.Pattern ZONE = java.util.regex.Pattern.compile("^(\\w\\w)\t([+-]\\d\\d)(\\d\\d)(\\d\\d)?([+-]\\d{3})(\\d\\d)(\\d\\d)?\t(\\S+)");

	/** The nearest zone.tab city within 500 km as {name, "locality"} and its country as {name, "country"}; none farther. */
	static List<String[]> zoneCity(double lat, double lng) {
		String[] best = null;
		double bestMeters = 500000;
		try {
			for (String line : Files.readAllLines(java.nio.file.Path.of("/usr/share/zoneinfo/zone.tab"))) {
				Matcher c = ZONE.matcher(line);
				if (!c.find()) continue;
				double d = meters(lat, lng, degrees(c.group(2), c.group(3), c.group(4)), degrees(c.group(5), c.group(6), c.group(7)));
				if (d < bestMeters) {
					bestMeters = d;
					best = new String[] { c.group(1), c.group(8).substring(c.group(8).lastIndexOf('/') + 1).replace('_', ' ') };
				}
			}
			if (best == null) return List.of();
			for (String line : Files.readAllLines(java.nio.file.Path.of("/usr/share/zoneinfo/iso3166.tab")))
				if (line.startsWith(best[0] + "\t")) return List.of(new String[] { best[1], "locality" }, new String[] { line.substring(3), "country" });
			return List.<String[]>of(new String[] { best[1], "locality" });
		} catch (java.io.IOException e) {
			return List.of();
		}
	}

	static double degrees(String d, String m, String s) {
		return (d.startsWith("-") ? -1 : 1) * (Math.abs(Integer.parseInt(d)) + Integer.parseInt(m) / 60.0 + (s == null ? 0 : Integer.parseInt(s) / 3600.0));
	}

	/** A plain map picture of the requested size (the map only draws). */
	static Object staticMap(Req r, Matcher m) throws Exception {
		String[] size = r.p("size", "320x160").split("x");
		BufferedImage img = new BufferedImage(Math.min(1280, Integer.parseInt(size[0])), Math.min(1280, Integer.parseInt(size[1])), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xDDDDD5));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return new Raw(200, "image/png", png.toByteArray());
	}

	/**
	 * The weather endpoint: no observations here, so a seasonal estimate from latitude and date: the
	 * temperatures, the humidity, the sky (a Meteocons letter: snow below freezing, rain where humid,
	 * some cloud, else sun) and the wind (trade winds in the tropics, else the monsoon's, from the sea
	 * in summer; stronger towards the poles and in winter).
	 */
	static Object weather(Req r, Matcher m) {
		double lat = r.d("lat", 0);
		LocalDate day = LocalDate.now(ZoneId.of("GMT+8"));
		double summer = Math.cos(2 * Math.PI * (day.getDayOfYear() - 200) / 365.0) * (lat < 0 ? -1 : 1);
		double t = 27 - 0.45 * Math.abs(lat) + 10 * summer * Math.min(1, Math.abs(lat) / 40), humidity = Math.max(20, 85 - 0.8 * Math.abs(lat));
		String sky = t < 0 ? "W" : humidity > 75 ? "R" : humidity > 55 ? "H" : "B";
		String from = Math.abs(lat) < 30 ? (lat < 0 ? "SE" : "NE") : (summer > 0) == (lat >= 0) ? "S" : "N";
		return Api.ok(obj("code", sky, "current_temp", Math.round(t), "highest_temp", Math.round(t + 5), "lowest_temp", Math.round(t - 5),
				"day", day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()), "location", r.p("location", ""),
				"humidity", humidity, "wind", obj("level", "Force " + Math.round(2 + Math.abs(lat) / 30 + (summer < 0 ? 1 : 0)), "direction", from)));
	}

	/** The accounts bound to a sign-in vendor other than the caller's, found by its vendor account id and access token. */
	static List<User> vendorFriends(String vendor, String uid, String token) {
		User me = null;
		for (User u : users.values()) {
			JSONObject v = u.vendors.get(vendor);
			if (v != null && v.optString("user_id").equals(uid) && v.optString("token").equals(token)) me = u;
		}
		User caller = need(me, 403, "invalid access token");
		return all(users.values(), u -> u != caller && u.vendors.containsKey(vendor));
	}

	/** Weibo's friendships/friends: count users from cursor, and the next cursor (0 at the end). */
	static Object weiboFriends(Req r, Matcher m) {
		List<User> l = vendorFriends("weiboer", r.p("uid", ""), r.p("access_token", ""));
		int cursor = r.i("cursor", 0), count = r.i("count", 50);
		return obj("users", arr(Api.page(l, cursor, count), u -> obj("id", u.vendors.get("weiboer").optString("user_id"), "screen_name", u.name,
				"profile_image_url", u.avatar)), "next_cursor", cursor + count < l.size() ? cursor + count : 0, "previous_cursor", cursor, "total_number", l.size());
	}

	/** QQ Weibo's friends/idollist: reqnum accounts from startindex; hasnext is 0 while more follow, 1 at the end. */
	static Object qqFriends(Req r, Matcher m) {
		List<User> l = vendorFriends("qq-weibo", r.p("openid", ""), r.p("access_token", ""));
		int start = r.i("startindex", 0), n = r.i("reqnum", 30);
		return obj("ret", 0, "msg", "ok", "data", obj("info", arr(Api.page(l, start, n), u -> obj("name", u.vendors.get("qq-weibo").optString("user_id"),
				"nick", u.name, "head", u.avatar)), "hasnext", start + n < l.size() ? 0 : 1));
	}

	/** The Parse SDK's objects (the push installation with its channels): create, update with __op, read. */
	static Object parseObject(Req r, Matcher m) throws Exception {
		Map<String, JSONObject> objects = parse.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>());
		JSONObject o = m.group(2) == null ? obj("objectId", "o" + next++, "createdAt", parseDate())
				: need(objects.get(m.group(2)), 404, "no such object");
		JSONObject in = r.body.isEmpty() ? new JSONObject() : new JSONObject(r.body);
		for (Iterator<String> i = in.keys(); i.hasNext(); ) {
			String k = i.next(), op = in.optJSONObject(k) == null ? "" : in.optJSONObject(k).optString("__op");
			JSONArray list = o.optJSONArray(k) != null ? o.optJSONArray(k) : new JSONArray(), add = op.isEmpty() ? null : in.getJSONObject(k).optJSONArray("objects");
			for (int j = 0; add != null && j < add.length(); j++) {
				for (int x = list.length() - 1; x >= 0 && !op.equals("Add"); x--) if (list.get(x).equals(add.get(j))) list.remove(x);
				if (!op.equals("Remove")) list.put(add.get(j));
			}
			if (op.equals("Delete")) o.remove(k);
			else with(o, k, add != null ? list : in.get(k));
		}
		if (!r.method.equals("GET")) objects.put(o.getString("objectId"), with(o, "updatedAt", parseDate()));
		return o;
	}

	static String parseDate() {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	static Raw file(String name) throws Exception {
		if (!Files.isRegularFile(dir.resolve(name))) throw new Fail(404, "no such file");
		String type = name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".png") ? "image/png" : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		return new Raw(200, type, Files.readAllBytes(dir.resolve(name)));
	}

	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

	static Raw page(String title, String body) {
		return new Raw(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** The people search page (q): links that open a user's profile in the app. */
	static Object userSearch(Req r, Matcher m) {
		String q = Api.lower(r.p("q", "").trim());
		StringBuilder sb = new StringBuilder("<form><input name=\"q\" value=\"" + esc(q) + "\"><button>Search</button></form><ul>");
		for (User u : all(users.values(), u -> !q.isEmpty() && Api.lower(u.name).contains(q)))
			sb.append("<li><a href=\"vida://user_show?id=").append(u.id).append("\">").append(esc(u.name)).append("</a></li>");
		return page("Find people", sb + "</ul>");
	}

	/** The account binding page of the signed-in user: the bound vendors, a form to bind one, buttons to unbind. */
	static Object syncSettings(Req r, Matcher m) {
		User u = r.user();
		if (r.method.equals("POST") && r.has("vendor")) {
			if (r.has("unbind")) u.vendors.remove(r.p("vendor"));
			else Api.bind(u, r.p("vendor"), r.p("user_id", ""), r.p("token", ""), r.p("secret", ""));
		}
		StringBuilder sb = new StringBuilder("<p>Signed in as " + esc(u.name) + "</p><ul>");
		for (String v : u.vendors.keySet())
			sb.append("<li><form method=\"post\">").append(esc(v)).append(" <input type=\"hidden\" name=\"vendor\" value=\"").append(esc(v))
					.append("\"><button name=\"unbind\" value=\"1\">Unbind</button></form></li>");
		return page("Accounts", sb + "</ul><form method=\"post\">Vendor <input name=\"vendor\"> account <input name=\"user_id\"> token <input name=\"token\">"
				+ " secret <input name=\"secret\"><button>Bind</button></form><button onclick=\"window.commonHook.closeWeb()\">Done</button>");
	}
}
