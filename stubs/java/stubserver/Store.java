// Stand-in server data: the accounts, stories, photos, likes, comments, tags, places and
// notifications that the stub API server (a stand-in for the app's real server) keeps in memory,
// and the JSON shapes in which the app's parsers read them.
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
	static final String FILES = "http://api2.backend.example:" + StubServer.PORT + "/files/";

	static final class User {
		int id; String name, uuid, token, secret, avatar = "", cover = ""; long created, lastPost; boolean limited;
		final Map<String, JSONObject> vendors = new LinkedHashMap<>();
		final Set<String> devices = new HashSet<>();
	}
	static final class Moment {
		int id, userId; String key, name = "", description = "", category = ""; long created, modified;
		final List<Integer> items = new ArrayList<>();
	}
	static final class Activity {
		int id, userId, momentId, width, height, poiId; String key, description = "", md5 = "", filter = "", photo = "", audio = "";
		float audioDuration; double lat = Double.NaN, lng = Double.NaN; long created, taken;
		final List<Integer> tags = new ArrayList<>();
	}
	static final class Tag { int id; String name; }
	static final class Poi { int id, remoteId; String name, type; double lat, lng; }
	/** A business of the Dianping stand-in's directory. */
	public static final class Business {
		public int id; public String name, branch = "", address = "", telephone = "", city = "", photo = "", category = "";
		public double lat, lng; public float rating;
	}
	/** A like or a comment ("moment" or "activity" target). */
	static final class Act { int id, userId, targetId; String type, content; long created; boolean like; }
	static final class Notice { int id, userId, actorId; String message, link, image; long created; boolean read, reported; }
	static final class Release { int ver, minimum; String name, notes, url; }
	/** An activity filter of the camera, with its shaders in plain text (the list sends them encrypted). */
	public static final class ActivityFilter {
		public int id, order, momentId, sticky; public String name, momentName = "", params = "", description = "", vshader, fshader;
		String icon, texture;
	}

	static final Store INSTANCE = new Store();
	static Path dir;
	static int next;
	static final Map<Integer, User> users = new LinkedHashMap<>();
	static final Map<Integer, Moment> moments = new LinkedHashMap<>();
	static final Map<Integer, Activity> activities = new LinkedHashMap<>();
	static final Map<Integer, Tag> tags = new LinkedHashMap<>();
	static final Map<Integer, Poi> pois = new LinkedHashMap<>();
	static final Map<Integer, Business> businesses = new LinkedHashMap<>();
	static final Map<Integer, Act> acts = new LinkedHashMap<>();
	static final Map<Integer, Notice> notices = new LinkedHashMap<>();
	/** follower id -> (followee id -> "follow" or "pending") */
	static final Map<Integer, Map<Integer, String>> follows = new HashMap<>();
	static final Map<Integer, Set<Integer>> subscriptions = new HashMap<>();
	static final List<Release> releases = new ArrayList<>();
	static final List<ActivityFilter> activityFilters = new ArrayList<>();
	static final List<Map<String, List<String>>> crashes = new ArrayList<>();
	/** The Parse SDK's objects by class and id. */
	static final Map<String, Map<String, JSONObject>> parse = new HashMap<>();

	static void reset() throws IOException {
		for (Map<?, ?> m : List.of(users, moments, activities, tags, pois, businesses, acts, notices, follows, subscriptions, parse)) m.clear();
		releases.clear();
		activityFilters.clear();
		crashes.clear();
		next = 1;
		dir = Files.createTempDirectory("stubserver");
	}

	// ---- what the app can't create itself: the places of the Dianping stand-in and the app's releases

	/** Adds a business to the Dianping stand-in's directory and returns its id. */
	public static int addBusiness(Business b) {
		synchronized (Store.class) {
			if (b.id == 0) b.id = next++;
			businesses.put(b.id, b);
			return b.id;
		}
	}

	/** Publishes an app version that /version offers; its APK is served back by URL. */
	public static void publishRelease(int ver, String name, String notes, int minimum, byte[] apk) throws IOException {
		synchronized (Store.class) {
			Release r = new Release();
			r.ver = ver; r.name = name; r.notes = notes; r.minimum = minimum; r.url = FILES + "vida-" + ver + ".apk"; // the app takes the file name from a "vida...apk" URL
			Files.write(dir.resolve("vida-" + ver + ".apk"), apk);
			releases.add(r);
		}
	}

	/** Publishes an activity filter, with its icon and texture pictures, to /activity_filter/list and returns its id. */
	public static int addActivityFilter(ActivityFilter f, byte[] icon, byte[] texture) throws IOException {
		synchronized (Store.class) {
			if (f.id == 0) f.id = next++;
			f.icon = save("png", icon);
			f.texture = save("png", texture);
			activityFilters.add(f);
			return f.id;
		}
	}

	static String save(String ext, byte[] data) throws IOException {
		String name = UUID.randomUUID().toString().replace("-", "") + "." + ext;
		Files.write(dir.resolve(name), data);
		return FILES + name;
	}

	static <T> List<T> all(Collection<T> c, Predicate<T> p) {
		List<T> out = new ArrayList<>();
		for (T t : c) if (p.test(t)) out.add(t);
		return out;
	}
	static <T> List<T> newestFirst(List<T> l) { Collections.reverse(l); return l; }

	static String status(int follower, int followee) { return follows.getOrDefault(follower, Map.of()).get(followee); }
	static boolean follows(User viewer, int followee) { return viewer != null && "follow".equals(status(viewer.id, followee)); }
	static List<User> following(int id) { return all(users.values(), u -> "follow".equals(status(id, u.id))); }
	static List<User> followers(int id, String status) { return all(users.values(), u -> status.equals(status(u.id, id))); }
	/** Whether the viewer may see a user's stories and lists: an open account, oneself or an accepted follower. */
	static boolean visible(User viewer, User u) { return !u.limited || (viewer != null && (viewer.id == u.id || follows(viewer, u.id))); }

	static List<Moment> momentsOf(int userId) { return all(moments.values(), m -> m.userId == userId); }
	static List<Act> on(boolean like, String type, int id) { return all(acts.values(), a -> a.like == like && a.type.equals(type) && a.targetId == id); }
	static boolean liked(User u, String type, int id) { return u != null && !all(on(true, type, id), a -> a.userId == u.id).isEmpty(); }
	static int owner(String type, int id) {
		Object o = type.equals("moment") ? moments.get(id) : activities.get(id);
		return o == null ? 0 : o instanceof Moment ? ((Moment) o).userId : ((Activity) o).userId;
	}
	static int receivedLikes(int userId) { return all(acts.values(), a -> a.like && owner(a.type, a.targetId) == userId).size(); }
	/** The story's photos in its order. */
	static List<Activity> items(Moment m) {
		List<Activity> out = new ArrayList<>();
		for (int id : m.items) if (activities.containsKey(id)) out.add(activities.get(id));
		return out;
	}
	/** Photos in stories that carry the tag, newest first. */
	static List<Activity> tagged(int tagId) { return newestFirst(all(activities.values(), a -> a.momentId != 0 && a.tags.contains(tagId))); }
	static Tag tag(String name) {
		for (Tag t : tags.values()) if (t.name.equalsIgnoreCase(name)) return t;
		Tag t = new Tag();
		t.id = next++; t.name = name;
		tags.put(t.id, t);
		return t;
	}
	static String cover(Moment m) { List<Activity> l = items(m); return l.isEmpty() ? "" : l.get(0).photo; }

	static void tell(int userId, User actor, String message, String link, String image) {
		if (actor.id == userId || !users.containsKey(userId)) return;
		Notice n = new Notice();
		n.id = next++; n.userId = userId; n.actorId = actor.id; n.message = message; n.link = link; n.image = image;
		n.created = System.currentTimeMillis();
		notices.put(n.id, n);
	}

	// ---- JSON shapes the app's parsers read

	/** The app reads server times as China time (UTC+8) and shifts them itself. */
	static String date(long t, boolean iso) {
		if (t == 0) return "";
		SimpleDateFormat f = new SimpleDateFormat(iso ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy/MM/dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return f.format(new Date(t));
	}
	static String slash(long t) { return date(t, false); }

	static JSONObject obj(Object... kv) { return with(new JSONObject(), kv); }
	/** Puts the key-value pairs into o (JSON null for null) and returns o. */
	static JSONObject with(JSONObject o, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}
	static <T> JSONArray arr(Collection<T> c, java.util.function.Function<T, Object> f) {
		JSONArray a = new JSONArray();
		for (T t : c) a.put(f.apply(t));
		return a;
	}
	static double num(double d) { return Double.isNaN(d) ? 0 : d; }

	static JSONObject ref(User u) { return obj("id", u.id, "name", u.name, "avatar_file", u.avatar); }
	static JSONArray refs(Collection<User> l) { return arr(l, Store::ref); }
	static JSONObject userJson(User u) {
		return with(ref(u), "cover_file", u.cover, "created_at", slash(u.created), "following_limited", u.limited ? 1 : 0,
				"last_post_at", slash(u.lastPost), "count_moments", momentsOf(u.id).size(), "count_likes", receivedLikes(u.id));
	}
	static JSONObject profile(User u, User viewer) {
		return with(userJson(u), "moments_count", momentsOf(u.id).size(), "followers_count", followers(u.id, "follow").size(),
				"followings_count", following(u.id).size(), "likes_count", all(acts.values(), a -> a.like && a.userId == u.id).size(),
				"comments_count", all(acts.values(), a -> !a.like && a.userId == u.id).size(), "followed", follows(viewer, u.id));
	}
	static JSONObject member(User u, User viewer) {
		List<Activity> own = all(activities.values(), a -> a.userId == u.id && a.momentId != 0);
		Activity last = own.isEmpty() ? null : own.get(own.size() - 1);
		return with(ref(u), "moments_count", momentsOf(u.id).size(), "received_likes_count", receivedLikes(u.id),
				"relationship", follows(viewer, u.id) ? "followed_by" : "none",
				"last_photo", last == null ? null : obj("image_medium", last.photo, "width", last.width, "height", last.height));
	}
	static JSONObject tagJson(Tag t, User viewer) {
		List<Activity> photos = tagged(t.id);
		return obj("id", t.id, "tag_type", 0, "name", t.name, "cover_file", photos.isEmpty() ? "" : photos.get(0).photo,
				"subscription_count", all(subscriptions.values(), s -> s.contains(t.id)).size(),
				"subscribed", viewer != null && subscriptions.getOrDefault(viewer.id, Set.of()).contains(t.id),
				"recent_photos", arr(photos.size() < 4 ? List.<Activity>of() : photos.subList(0, 4), a -> obj("url", a.photo)));
	}
	static JSONObject poiJson(Poi p) {
		return obj("id", p.id, "remote_poi_id", p.remoteId, "remote_poi_name", p.name, "poi_type", p.type, "lat", p.lat, "lng", p.lng);
	}
	static JSONObject picture(Activity a) {
		return obj("id", a.id, "url_s", a.photo, "url_m", a.photo, "url_l", a.photo, "width", a.width, "height", a.height);
	}
	/** A photo as feeds and story lists show it; the distance is from (lat, lng) when given. */
	static JSONObject entry(Activity a, double lat, double lng) {
		double m = Double.isNaN(lat) || Double.isNaN(a.lat) ? -1 : Outside.meters(lat, lng, a.lat, a.lng);
		return obj("id", a.id, "moment_id", a.momentId, "image_small", a.photo, "image_medium", a.photo, "activity_type", 1,
				"width", a.width, "height", a.height, "has_audio", !a.audio.isEmpty(), "lat", num(a.lat), "lng", num(a.lng),
				"distance", m < 0 ? "" : m < 1000 ? Math.round(m) + "m" : String.format("%.1fkm", m / 1000));
	}
	static JSONObject comment(Act c) {
		Activity a = activities.get(c.targetId);
		Moment m = moments.get(c.targetId);
		return obj("id", c.id, "user_id", c.userId, "commentable_id", c.targetId, "commentable_type", c.type.equals("moment") ? "Moment" : "Activity",
				"content", c.content, "created_at", slash(c.created), "user", userJson(users.get(c.userId)),
				"photo", c.type.equals("activity") ? (a == null ? "" : a.photo) : m == null ? "" : cover(m));
	}
	static JSONArray tagsOf(Collection<Activity> l) {
		Set<Integer> ids = new LinkedHashSet<>();
		for (Activity a : l) ids.addAll(a.tags);
		return arr(ids, id -> tagJson(tags.get(id), null));
	}
	static JSONArray poisOf(Collection<Activity> l) {
		Set<Integer> ids = new LinkedHashSet<>();
		for (Activity a : l) if (a.poiId != 0) ids.add(a.poiId);
		return arr(ids, id -> poiJson(pois.get(id)));
	}
	static JSONObject photo(Activity a, User viewer) {
		List<Act> likes = on(true, "activity", a.id), comments = on(false, "activity", a.id);
		return obj("id", a.id, "user_id", a.userId, "moment_id", a.momentId, "description", a.description, "created_at", slash(a.created),
				"lat", num(a.lat), "lng", num(a.lng), "activity_type", 1, "likes_count", likes.size(), "comments_count", comments.size(),
				"liked", liked(viewer, "activity", a.id), "commented", viewer != null && !all(comments, c -> c.userId == viewer.id).isEmpty(),
				"user", userJson(users.get(a.userId)), "photo", picture(a), "tags", tagsOf(List.of(a)), "filter_info", a.filter,
				"likes_users", arr(likes, l -> with(userJson(users.get(l.userId)), "liked_at", slash(l.created))),
				"comments", arr(comments, Store::comment), "poi", a.poiId == 0 ? null : poiJson(pois.get(a.poiId)),
				"audio", a.audio.isEmpty() ? null : obj("id", a.id, "filename", a.audio, "url", a.audio, "duration", a.audioDuration));
	}
	static JSONObject momentHead(Moment m, User viewer) {
		return obj("id", m.id, "name", m.name, "description", m.description, "category", m.category, "category_id", 0,
				"created_at", slash(m.created), "modified_at", slash(m.modified), "activity_count", items(m).size(),
				"likes_count", on(true, "moment", m.id).size(), "liked", liked(viewer, "moment", m.id), "image_small", cover(m));
	}
	/** A story with one page of its photos, as MomentShow sends it. */
	static JSONObject story(Moment m, User viewer, List<Activity> page) {
		boolean own = viewer != null && viewer.id == m.userId;
		List<Act> comments = on(false, "moment", m.id);
		return with(momentHead(m, viewer), "user_id", m.userId, "comments_count", comments.size(), "passdue", false,
				"items_count", items(m).size(), "cover_file", cover(m), "url", "http://app.example/moments/" + m.id,
				"item_url_format", "http://app.example/moments/" + m.id + "?activity_id=%d", "addable", own,
				"unaddable_str", own ? "" : "Only the author adds photos to this story", "v_clickable", true,
				"user", userJson(users.get(m.userId)), "items", arr(page, a -> photo(a, viewer)), "comments", arr(comments, Store::comment),
				"likes_users", arr(on(true, "moment", m.id), l -> obj("user", userJson(users.get(l.userId)), "liked_at", slash(l.created))));
	}
	/** A story with some of its photos, as feeds, profiles and the nearby list show it. */
	static JSONObject momentEntry(Moment m, User viewer, List<Activity> l, double lat, double lng) {
		JSONObject head = momentHead(m, viewer);
		return obj("feed_type", "moment_feed", "created_at", slash(l.isEmpty() ? m.modified : l.get(0).created), "user", ref(users.get(m.userId)),
				"moment", head, "liked", head.optBoolean("liked"), "activities", arr(l, a -> entry(a, lat, lng)),
				"tags", tagsOf(items(m)), "pois", poisOf(items(m)));
	}
	/** A story as the tag, place and search lists show it (FeedItem.parseItems). */
	static JSONObject momentItems(Moment m, User viewer) {
		List<Activity> l = items(m);
		return with(momentHead(m, viewer), "user", ref(users.get(m.userId)), "items_count", l.size(), "tags", tagsOf(l), "pois", poisOf(l),
				"items", arr(l.subList(0, Math.min(9, l.size())), a -> obj("id", a.id, "moment_id", a.momentId, "activity_type", 1,
						"lat", num(a.lat), "lng", num(a.lng), "photo", picture(a))));
	}
	/** A like or a comment as a feed entry (FeedItem.parseFeed). */
	static JSONObject feed(Act o) {
		Moment m = moments.get(o.targetId);
		Activity a = activities.get(o.targetId);
		JSONObject ref = o.type.equals("moment") ? obj("id", o.targetId, "category_id", 0, "name", m == null ? "" : m.name, "image_small", m == null ? "" : cover(m))
				: obj("id", o.targetId, "moment_id", a == null ? 0 : a.momentId, "image_small", a == null ? "" : a.photo);
		JSONObject out = obj("type", o.type, "created_at", slash(o.created), "feed_type", o.like ? "like_feed" : "comment_feed");
		if (o.like) return with(out, "users", refs(List.of(users.get(o.userId))), o.type.equals("moment") ? "moment" : "activities",
				o.type.equals("moment") ? ref : arr(List.of(ref), x -> x));
		return with(out, "user", ref(users.get(o.userId)), o.type, ref, "content", o.content);
	}
	static JSONObject notice(Notice n) {
		return obj("id", n.id, "created_at", date(n.created, true), "user", ref(users.get(n.actorId)), "image", n.image,
				"link", n.link, "is_read", n.read, "message", n.message);
	}
}
