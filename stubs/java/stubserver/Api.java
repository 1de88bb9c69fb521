// Stand-in for the app's API routes (both ApiConfig tables): accounts, follows, stories and their
// photos, likes, comments, tags, places and notifications, worked out from the data in Store.
package stubserver;

import static stubserver.Store.*;
import static stubserver.StubServer.route;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

final class Api {
	private static final int MAX = Integer.MAX_VALUE;
	/** The place types of SignUtils.ApiCategory (poi_type 1..4) by name. */
	static final String[] CATEGORIES = { "", "美食", "景点/郊游", "酒店", "休闲娱乐" };
	static final Pattern MENTION = Pattern.compile("@vida\\|[^()]*\\((\\d+)\\)");

	static void register() {
		route("POST", "/account/signup", Api::signup);
		route("POST", "/account/signup_with_vendors", Api::signupWithVendors);
		route("GET", "/user/brief", (r, m) -> with(ok(account(r.user(), false)), "notification_count", unread(r.user())));
		route("GET", "/users/(\\d+)/brief", (r, m) -> ok(profile(user(m), r.viewer)));
		route("GET", "/user/show/(\\d+)", (r, m) -> ok(userJson(user(m))));
		route("PUT", "/users/(\\d+)", Api::updateProfile);
		route("POST", "/account/set_cover", (r, m) -> ok(obj("cover_file", r.user().cover = upload(r, "cover_file"))));
		route("POST", "/user/(bind|unbind)_device", (r, m) -> msg((m.group(1).equals("bind") ? r.user().devices.add(r.p("token", "")) : r.user().devices.remove(r.p("token", ""))) ? "ok" : "no change"));
		route("GET", "/account/daemon", (r, m) -> with(ok(obj("users", refs(following(r.user().id)))), "notification_count", unread(r.user())));

		route("PUT", "/relationships/(\\d+)", (r, m) -> msg(relate(r.user(), user(m), r.p("status", ""))));
		route("POST", "/relationships", Api::followAll);
		route("POST", "/user/set_relation", (r, m) -> msg(relate(r.user(), user(r.i("user_id", 0)), r.p("type", "favourite").matches("favourite|follow") ? "follow" : "unfollow")));
		route("GET", "/user/relationships/(\\d+)", Api::relations);
		route("GET", "/user/relationships", (r, m) -> ok(obj("id", r.i("id", 0), "following", status(r.user().id, user(r.i("id", 0)).id), "followed_by", status(r.i("id", 0), r.viewer.id))));
		route("GET", "/users/(\\d+)/following", (r, m) -> users(r, "users", following(open(r, user(m)).id), List.of()));
		route("GET", "/users/(\\d+)/followers", (r, m) -> users(r, "users", followers(open(r, user(m)).id, "follow"),
				r.viewer != null && r.viewer.id == user(m).id && r.i("page", 1) == 1 ? followers(r.viewer.id, "pending") : List.of()));
		route("GET", "/users/featured", Api::featuredUsers);
		route("GET", "/friends/recommendation", (r, m) -> ok(obj("users", refs(suggestions(r.viewer)))));
		route("POST", "/friends/search", Api::friendsSearch);
		route("POST", "/user/invite_friends", (r, m) -> msg(vendor(r.user(), r.p("type", r.p("from", ""))) + "Invitation sent"));

		route("GET", "/moment/show(?:/(\\d+))?", Api::showMoment);
		route("POST", "/moment/update", Api::updateMoment);
		route("POST", "/moment/sort", (r, m) -> sort(own(r, r.i("id", 0)), r.list("activity_ids")));
		route("POST", "/moment/remove", Api::removeMoment);
		route("POST", "/moment/share", (r, m) -> msg(vendor(r.user(), r.p("to", "")) + "Shared \"" + moment(r.i("moment_id", 0)).name + "\" to " + r.p("to")));
		route("GET", "/moment/list_for_selection", (r, m) -> ok(obj("moments", arr(newestFirst(momentsOf(r.user().id)),
				x -> obj("id", x.id, "name", x.name, "description", x.description)))));
		route("GET", "/moment/list_featured", Api::featured);
		route("GET", "/moment/search", Api::search);
		route("GET", "/moment/list", (r, m) -> ok(obj("moments", listed(r, momentsOf(r.i("attender", 0))))));
		route("GET", "/moment/list_following", (r, m) -> ok(obj("moments", listed(r, newestFirst(all(moments.values(), x -> follows(r.user(), x.userId)))))));
		route("GET", "/moment/list_following_liked", Api::followingLiked);
		route("GET", "/moment/list_categories", (r, m) -> ok(obj("categories", categories())));
		route("GET", "/moments/nearby|/moment/list_nearby", Api::nearby);
		route("GET", "/feeds", Api::feeds);
		route("GET", "/users/(\\d+)/moments", Api::userMoments);
		route("GET", "/users/(\\d+)/likes_and_comments", Api::userActions);

		route("POST", "/activities/add", Api::addActivity);
		route("POST", "/activities/update", Api::updateActivity);
		route("POST", "/activities/remove", Api::removeActivities);
		route("POST", "/activities/check", Api::checkActivity);

		route("POST", "/like/add", Api::like);
		route("GET", "/like/list", (r, m) -> ok(arr(newestFirst(on(true, type(r), target(r).optInt("id"))), l -> with(userJson(users.get(l.userId)),
				"liked_at", slash(l.created), "photo", target(r).optString("image")))));
		route("POST", "/comment/add", Api::comment);
		route("GET", "/comment/list", (r, m) -> ok(arr(on(false, type(r), target(r).optInt("id")), Store::comment)));
		route("POST", "/comment/remove", Api::removeComment);

		route("GET", "/tag/list", Api::tagList);
		route("GET", "/tag/search", (r, m) -> ok(obj("tags", arr(all(hotTags(), t -> r.has("q") && lower(t.name).contains(lower(r.p("q").trim()))), t -> tagJson(t, r.viewer)))));
		route("GET", "/tag/show/(\\d+)", Api::tagShow);
		route("POST", "/subscription/(add|remove)", Api::subscribe);
		route("GET", "/tag/list_for_selection", Api::tagsForSelection);
		route("GET", "/poi/show/(\\d+)", Api::poiShow);
		route("GET", "/poi/list", Api::poiList);

		route("GET", "/notifications|/notification/list", Api::notifications);
		route("PUT", "/notifications/read", Api::read);
		route("POST", "/notification/report", (r, m) -> {
			need(notices.get(r.i("id", 0)), 404, "no such notification").reported = true;
			return msg("ok");
		});
		route("GET", "/version", Api::version);
		route("GET", "/activity_filter/list", Api::activityFilters);
	}

	// ---- helpers

	static JSONObject ok(Object data) { return obj("result", 0, "message", "ok", "data", data); }
	static JSONObject msg(String message) { return obj("result", 0, "message", message); }
	static String lower(String s) { return s.toLowerCase(Locale.ROOT); }
	static User user(Matcher m) { return user(Integer.parseInt(m.group(1))); }
	/** The value, or a refusal with the status and message where it is null. */
	static <T> T need(T v, int status, String message) {
		if (v == null) throw new Fail(status, message);
		return v;
	}
	static User user(int id) { return need(users.get(id), 404, "no user " + id); }
	static Moment moment(int id) { return need(moments.get(id), 404, "this story was removed"); }
	static User open(Req r, User u) {
		if (!visible(r.viewer, u)) throw new Fail(401, u.name + " shows this to followers only");
		return u;
	}
	static <T> List<T> page(List<T> l, int from, int size) { return new ArrayList<>(l.subList(Math.min(l.size(), from), Math.min(l.size(), from + size))); }
	static JSONArray listed(Req r, List<Moment> l) { return arr(all(l, x -> visible(r.viewer, users.get(x.userId))), x -> momentItems(x, r.viewer)); }
	static int unread(User u) { return all(notices.values(), n -> n.userId == u.id && !n.read).size(); }
	static String type(Req r) {
		String t = lower(r.p("type", ""));
		if (!t.matches("moment|activity")) throw new Fail(400, "type is Moment or Activity");
		return t;
	}
	/** The user's photo by server id or by the upload's own id. */
	static Activity activity(User owner, String idOrKey) {
		for (Activity a : activities.values()) if (a.userId == owner.id && (String.valueOf(a.id).equals(idOrKey) || idOrKey.equals(a.key))) return a;
		return null;
	}
	static String upload(Req r, String part) throws Exception {
		byte[] b = need(r.files.get(part), 400, part + " is required");
		return save((String) Outside.image(b)[0], b);
	}
	static String vendor(User u, String vendor) {
		if (!vendor.isEmpty() && !u.vendors.containsKey(vendor)) throw new Fail(200, "bind " + vendor + " first");
		return "";
	}
	static Object users(Req r, String key, List<User> l, List<User> pending) {
		l = page(l, (r.i("page", 1) - 1) * 20, 20);
		return l.isEmpty() && pending.isEmpty() ? null : ok(obj(key, refs(l), "pending", refs(pending)));
	}

	// ---- accounts and follows

	static JSONObject account(User u, boolean first) {
		return with(userJson(u), "token", u.token, "secret", u.secret, "avatar", u.avatar, "vendors", arr(u.vendors.values(), v -> v), "first_time", first ? 1 : 0);
	}

	static User newUser(String name, String uuid) {
		User u = new User();
		u.id = next++; u.name = name; u.uuid = uuid; u.created = System.currentTimeMillis();
		u.token = UUID.randomUUID().toString().replace("-", "");
		u.secret = UUID.randomUUID().toString().replace("-", "");
		users.put(u.id, u);
		return u;
	}

	/** The same nickname from the same device signs that account in again. */
	static Object signup(Req r, Matcher m) {
		String name = r.p("name", "").trim(), uuid = r.p("uuid", "");
		if (name.isEmpty()) throw new Fail(200, "a nickname is required");
		for (User u : users.values()) if (u.name.equals(name) && !uuid.isEmpty() && uuid.equals(u.uuid)) return ok(account(u, false));
		return ok(account(newUser(name, uuid), true));
	}

	/** Signs in with a sign-in vendor's account (vendor, user_id or else token, secret), or binds it to the signed-in user. */
	static Object signupWithVendors(Req r, Matcher m) {
		String vendor = r.p("vendor", ""), uid = r.p("user_id", r.p("token", ""));
		if (vendor.isEmpty() || uid.isEmpty()) throw new Fail(200, "vendor and token are required");
		User u = r.viewer;
		for (User x : users.values()) if (u == null && x.vendors.containsKey(vendor) && uid.equals(x.vendors.get(vendor).optString("user_id"))) u = x;
		boolean first = u == null;
		if (first) u = newUser(r.p("name", vendor + " " + uid), r.p("uuid", ""));
		bind(u, vendor, uid, r.p("token", ""), r.p("secret", ""));
		return ok(account(u, first));
	}

	static void bind(User u, String vendor, String uid, String token, String secret) {
		u.vendors.put(vendor, obj("vendor", vendor, "status", 0, "user_id", uid, "token", token, "secret", secret));
	}

	static Object updateProfile(Req r, Matcher m) throws Exception {
		User u = r.user();
		if (u.id != Integer.parseInt(m.group(1))) throw new Fail(403, "only your own profile");
		if (r.has("name")) u.name = r.p("name").trim();
		if (r.has("following_limited")) u.limited = r.p("following_limited").matches("1|true");
		for (String k : List.of("avatar", "avatar_file")) if (r.files.containsKey(k)) u.avatar = upload(r, k);
		return ok(userJson(u));
	}

	static String relate(User me, User other, String status) {
		Map<Integer, String> mine = follows.computeIfAbsent(me.id, k -> new HashMap<>()), theirs = follows.computeIfAbsent(other.id, k -> new HashMap<>());
		switch (status) {
		case "follow":
			if (me.id == other.id) throw new Fail(200, "you can't follow yourself");
			if (mine.containsKey(other.id)) return "Already following " + other.name;
			mine.put(other.id, other.limited ? "pending" : "follow");
			if (other.limited) tell(other.id, me, me.name + " asked to follow you", "vida://user_followers?id=" + other.id, me.avatar);
			else tell(other.id, me, me.name + " followed you", "vida://user_show?id=" + me.id, me.avatar);
			return (other.limited ? "Asked to follow " : "Followed ") + other.name;
		case "unfollow":
			mine.remove(other.id);
			return "Unfollowed " + other.name;
		case "remove":
		case "reject":
			theirs.remove(me.id);
			return "Removed " + other.name;
		case "agree":
			if (!"pending".equals(theirs.get(me.id))) throw new Fail(200, other.name + " has not asked to follow you");
			theirs.put(me.id, "follow");
			tell(other.id, me, me.name + " accepted your request", "vida://user_show?id=" + me.id, me.avatar);
			return "Accepted " + other.name;
		default:
			throw new Fail(400, "unknown status " + status);
		}
	}

	static Object followAll(Req r, Matcher m) {
		for (String id : r.list("user_ids[]")) if (!id.equals("" + r.user().id)) relate(r.viewer, user(Integer.parseInt(id)), "follow");
		return msg("Followed " + r.list("user_ids[]").size() + " users");
	}

	/** The lists FriendSyncTask keeps: type=favourite,following,followed_by (and suggest_follow). */
	static Object relations(Req r, Matcher m) {
		User u = user(m);
		Set<User> out = new LinkedHashSet<>();
		for (String t : r.list("type"))
			out.addAll(t.matches("favourite|following") ? following(u.id) : t.equals("followed_by") ? followers(u.id, "follow") : t.equals("suggest_follow") ? suggestions(u) : List.of());
		return ok(refs(out));
	}

	/** Everyone but the viewer, most liked first. */
	static List<User> ranked(User viewer) {
		List<User> l = all(users.values(), u -> viewer == null || u.id != viewer.id);
		l.sort(Comparator.comparingInt((User u) -> -receivedLikes(u.id)).thenComparingInt(u -> -momentsOf(u.id).size()));
		return l;
	}

	static Object featuredUsers(Req r, Matcher m) {
		List<User> l = ranked(r.viewer);
		return ok(obj("star", l.isEmpty() ? null : member(l.get(0), r.viewer), "recommended", arr(page(l, 1, 20), u -> member(u, r.viewer))));
	}

	/** Whom the people one follows follow, then the most liked, leaving out those already followed. */
	static List<User> suggestions(User me) {
		Set<User> out = new LinkedHashSet<>();
		if (me != null) for (User f : following(me.id)) out.addAll(following(f.id));
		out.addAll(ranked(me));
		return page(all(out, u -> me == null || (u.id != me.id && status(me.id, u.id) == null)), 0, 20);
	}

	/** App users behind the given friends (friend_ids[]) of a sign-in vendor (from). */
	static Object friendsSearch(Req r, Matcher m) {
		List<String> ids = r.list("friend_ids[]");
		return ok(obj("users", refs(all(users.values(), u -> u.vendors.containsKey(r.p("from", "")) && ids.contains(u.vendors.get(r.p("from")).optString("user_id"))
				&& (r.viewer == null || (u.id != r.viewer.id && status(r.viewer.id, u.id) == null))))));
	}

	// ---- stories

	/** A page of a story's photos: from the start, at activity_id, or after/before a photo. */
	static Object showMoment(Req r, Matcher m) {
		String at = r.has("after_activity_id") ? "after_activity_id" : r.has("before_activity_id") ? "before_activity_id" : "activity_id";
		Activity anchor = activities.get(r.i(at, 0));
		if (m.group(1) == null && anchor == null) throw new Fail(404, "no such photo");
		Moment mo = moment(m.group(1) != null ? Integer.parseInt(m.group(1)) : anchor.momentId);
		open(r, users.get(mo.userId));
		List<Activity> l = items(mo);
		int limit = r.i("activity_limit", 20), i = l.indexOf(anchor), from = 0;
		if (i >= 0) from = at.startsWith("after") ? i + 1 : at.startsWith("before") ? Math.max(0, i - limit) : i;
		int to = Math.min(l.size(), i >= 0 && at.startsWith("before") ? i : from + limit);
		return with(ok(story(mo, r.viewer, page(l, from, to - from))), "is_first_page", from == 0 ? 1 : 0, "is_last_page", to >= l.size() ? 1 : 0, "item_index", from);
	}

	/** Creates a story from uploaded photos (named by the upload's own ids) or edits one. */
	static Object updateMoment(Req r, Matcher m) {
		User me = r.user();
		String key = r.p("id", "");
		Moment mo = null;
		for (Moment x : momentsOf(me.id)) if (key.equals(String.valueOf(x.id)) || key.equals(x.key)) mo = x;
		if (mo == null && key.matches("\\d+") && moments.containsKey(Integer.parseInt(key))) throw new Fail(403, "not your story");
		long now = System.currentTimeMillis();
		if (mo == null) {
			mo = new Moment();
			mo.id = next++; mo.userId = me.id; mo.key = key; mo.created = now;
			moments.put(mo.id, mo);
		}
		if (r.params.containsKey("name")) mo.name = r.p("name").trim();
		if (r.params.containsKey("description")) mo.description = r.p("description");
		if (r.has("category")) mo.category = r.p("category");
		List<String> given = new ArrayList<>();
		for (String k : r.list("activity_ids")) {
			Activity a = activity(me, k);
			if (a == null) continue;
			if (moments.containsKey(a.momentId)) moments.get(a.momentId).items.remove((Integer) a.id);
			a.momentId = mo.id;
			mo.items.add(a.id);
			given.add(String.valueOf(a.id));
			me.lastPost = now;
		}
		if (!r.params.containsKey("no_sort")) sort(mo, given);
		mo.modified = now;
		return ok(momentHead(mo, me));
	}

	static Object sort(Moment mo, List<String> order) {
		List<Integer> l = new ArrayList<>();
		for (String id : order) if (mo.items.contains(Integer.valueOf(id)) && !l.contains(Integer.valueOf(id))) l.add(Integer.valueOf(id));
		for (int id : mo.items) if (!l.contains(id)) l.add(id);
		mo.items.clear();
		mo.items.addAll(l);
		mo.modified = System.currentTimeMillis();
		return ok(momentHead(mo, null));
	}

	static Moment own(Req r, int id) {
		if (moment(id).userId != r.user().id) throw new Fail(403, "not your story");
		return moments.get(id);
	}

	static Object removeMoment(Req r, Matcher m) {
		Moment mo = own(r, r.i("id", 0));
		for (Activity a : items(mo)) drop(a);
		drop(mo);
		return msg("Story removed");
	}

	static void drop(Object o) {
		int id = o instanceof Moment ? ((Moment) o).id : ((Activity) o).id;
		acts.values().removeIf(a -> a.targetId == id);
		if (o instanceof Moment) moments.remove(id);
		else if (activities.remove(id) != null && moments.containsKey(((Activity) o).momentId)) moments.get(((Activity) o).momentId).items.remove((Integer) id);
	}

	/** Tags ranked by how many photos carry them. */
	static List<Tag> hotTags() {
		List<Tag> l = new ArrayList<>(tags.values());
		l.sort(Comparator.comparingInt(t -> -tagged(t.id).size()));
		return l;
	}

	/** The story categories that uploads named, as Discover's tasks. */
	static JSONArray categories() {
		Map<String, Moment> l = new LinkedHashMap<>();
		for (Moment x : newestFirst(new ArrayList<>(moments.values()))) if (!x.category.isEmpty()) l.putIfAbsent(x.category, x);
		return arr(l.values(), x -> obj("id", x.id, "name", x.category, "cover_file", cover(x)));
	}

	static JSONObject coverMenu(Moment mo) {
		return obj("file", Store.cover(mo), "urls", arr(List.of(mo), x -> obj("type", "moment", "action_text", x.name, "link", "vida://moment_show?id=" + x.id)));
	}

	/** Discover: covers of the most liked stories, subscriptions, tasks and hot tags (paged by page). */
	static Object featured(Req r, Matcher m) {
		int pg = r.i("page", 0);
		List<Tag> hot = hotTags();
		JSONObject data = obj("tags", arr(page(hot, pg * 10, 10), t -> tagJson(t, r.viewer)));
		JSONObject out = with(ok(data), "is_last_page", (pg + 1) * 10 >= hot.size() ? 1 : 0);
		if (r.has("page")) return out;
		List<Moment> top = all(moments.values(), x -> !x.items.isEmpty() && visible(r.viewer, users.get(x.userId)));
		top.sort(Comparator.comparingInt((Moment x) -> -on(true, "moment", x.id).size()).thenComparingLong(x -> -x.modified));
		List<Activity> located = all(activities.values(), a -> !Double.isNaN(a.lat) && a.momentId != 0);
		List<User> stars = ranked(null);
		with(data, "subscriptions", r.viewer == null ? new JSONArray() : arr(subscriptions.getOrDefault(r.viewer.id, Set.of()), id -> obj("tag", tagJson(tags.get(id), r.viewer))),
				"tasks", categories(), "image_urls", obj("stars", stars.isEmpty() ? "" : stars.get(0).avatar,
						"nearby", located.isEmpty() ? "" : located.get(located.size() - 1).photo));
		return with(out, "covers", arr(page(top, 0, 5), Api::coverMenu));
	}

	/** Stories whose name, description, category or tags hold q; one named by q leads as the task. */
	static Object search(Req r, Matcher m) {
		String q = lower(r.p("q", "").trim());
		if (q.isEmpty()) throw new Fail(200, "what are you looking for?");
		List<Moment> found = newestFirst(all(moments.values(), x -> visible(r.viewer, users.get(x.userId))
				&& (lower(x.name + "\n" + x.description + "\n" + x.category).contains(q) || !all(items(x), a -> !all(a.tags, t -> lower(tags.get(t).name).contains(q)).isEmpty()).isEmpty())));
		List<Moment> named = all(found, x -> lower(x.category).equals(q) || lower(x.name).equals(q));
		Moment main = !named.isEmpty() ? named.get(0) : found.isEmpty() ? null : found.get(0);
		return with(ok(obj("description", main == null ? "" : main.description, "main_moment", main == null ? null : momentHead(main, r.viewer), "moments", listed(r, found))),
				"covers", arr(main == null ? List.<Moment>of() : List.of(main), Api::coverMenu));
	}

	static Object followingLiked(Req r, Matcher m) {
		Set<Moment> l = new LinkedHashSet<>();
		for (Act a : newestFirst(all(acts.values(), a -> a.like && a.type.equals("moment") && follows(r.user(), a.userId) && moments.containsKey(a.targetId))))
			l.add(moments.get(a.targetId));
		return ok(obj("moments", listed(r, new ArrayList<>(l))));
	}

	static boolean ofType(Poi p, int type) { return type <= 0 || type > 4 || (p != null && (CATEGORIES[type].equals(p.type) || ("" + type).equals(p.type))); }

	/** Stories with photos taken within radius (50 km) of lat, lng, nearest first, of a place type (poi_type 1..4) or all (0). */
	static Object nearby(Req r, Matcher m) {
		double lat = r.d("lat", Double.NaN), lng = r.d("lng", Double.NaN);
		if (Double.isNaN(lat) || Double.isNaN(lng)) throw new Fail(200, "your location is needed");
		Function<Activity, Double> dist = a -> Outside.meters(lat, lng, a.lat, a.lng);
		Map<Moment, List<Activity>> near = new LinkedHashMap<>();
		for (Activity a : activities.values())
			if (moments.containsKey(a.momentId) && !Double.isNaN(a.lat) && dist.apply(a) <= r.d("radius", 50000) && ofType(pois.get(a.poiId), r.i("poi_type", 0))
					&& visible(r.viewer, users.get(a.userId)))
				near.computeIfAbsent(moments.get(a.momentId), k -> new ArrayList<>()).add(a);
		List<Moment> l = new ArrayList<>(near.keySet());
		l.sort(Comparator.comparingDouble(x -> near.get(x).stream().mapToDouble(dist::apply).min().getAsDouble()));
		return ok(obj("moments", arr(l, x -> momentEntry(x, r.viewer, near.get(x), lat, lng))));
	}

	/** Adds up to 20 items below the cursor, newest first, to out; returns the next cursors or null. */
	static <T> JSONObject below(List<T> l, int before, List<Object> out, Function<T, Integer> id) {
		List<T> got = page(newestFirst(all(l, x -> id.apply(x) < before)), 0, 20);
		out.addAll(got);
		return got.isEmpty() ? null : obj("before", id.apply(got.get(got.size() - 1)), "after", id.apply(got.get(0)));
	}

	static List<Object> byTime(List<Object> l) {
		l.sort(Comparator.comparingLong(o -> -(o instanceof Act ? ((Act) o).created : ((Activity) o).created)));
		return l;
	}

	/** Home feed: the new photos, likes and comments of the people one follows, each paged by its own cursor. */
	static Object feeds(Req r, Matcher m) {
		User me = r.viewer;
		Set<Integer> people = new HashSet<>(me == null ? users.keySet() : List.of(me.id));
		if (me != null) for (User u : following(me.id)) people.add(u.id);
		List<Object> got = new ArrayList<>();
		JSONObject next = obj("activity_ids", below(all(activities.values(), a -> a.momentId != 0 && people.contains(a.userId)), r.i("activity_ids[before]", MAX), got, a -> a.id),
				"like_ids", below(all(acts.values(), a -> a.like && people.contains(a.userId) && (me == null || a.userId != me.id)), r.i("like_ids[before]", MAX), got, a -> a.id),
				"comment_ids", below(all(acts.values(), a -> !a.like && people.contains(a.userId) && (me == null || a.userId != me.id)), r.i("comment_ids[before]", MAX), got, a -> a.id));
		if (got.isEmpty()) return null;
		JSONArray feeds = new JSONArray();
		List<Activity> group = new ArrayList<>();
		for (Object o : byTime(got)) {
			if (!group.isEmpty() && (!(o instanceof Activity) || ((Activity) o).momentId != group.get(0).momentId)) {
				feeds.put(momentEntry(moments.get(group.get(0).momentId), me, group, Double.NaN, Double.NaN));
				group = new ArrayList<>();
			}
			if (o instanceof Activity) group.add((Activity) o);
			else feeds.put(feed((Act) o));
		}
		if (!group.isEmpty()) feeds.put(momentEntry(moments.get(group.get(0).momentId), me, group, Double.NaN, Double.NaN));
		return ok(obj("feeds", feeds, "next_query_parameters", next));
	}

	static int newest(Moment x) { return x.items.isEmpty() ? 0 : Collections.max(x.items); }

	static Object userMoments(Req r, Matcher m) {
		User u = open(r, user(m));
		List<Moment> l = all(momentsOf(u.id), x -> !x.items.isEmpty() && newest(x) < r.i("activity_ids[before]", MAX));
		l.sort(Comparator.comparingInt(x -> -newest(x)));
		l = page(l, 0, 10);
		return l.isEmpty() ? null : ok(obj("moments", arr(l, x -> momentEntry(x, r.viewer, page(items(x), 0, 9), Double.NaN, Double.NaN)),
				"next_query_parameters", obj("activity_ids", obj("before", newest(l.get(l.size() - 1))))));
	}

	static Object userActions(Req r, Matcher m) {
		User u = open(r, user(m));
		List<Object> got = new ArrayList<>();
		JSONObject next = obj("like_ids", below(all(acts.values(), a -> a.like && a.userId == u.id), r.i("like_ids[before]", MAX), got, a -> a.id),
				"comment_ids", below(all(acts.values(), a -> !a.like && a.userId == u.id), r.i("comment_ids[before]", MAX), got, a -> a.id));
		return got.isEmpty() ? null : ok(obj("likes_and_comments", arr(byTime(got), o -> feed((Act) o)), "next_query_parameters", next));
	}

	// ---- photos

	static double coord(Req r, String k) {
		double d = r.d(k, Double.NaN);
		return Math.abs(d) < 0.0001 ? Double.NaN : d;
	}

	/** Sets the photo's place from poi_id (a Dianping business id), poi_name, poi_type, poi_lat and poi_lng. */
	static void place(Req r, Activity a) {
		int remote = r.i("poi_id", 0);
		List<Poi> known = all(pois.values(), p -> p.remoteId == remote);
		Business b = businesses.get(remote);
		if (remote > 0 && known.isEmpty()) {
			Poi p = new Poi();
			p.id = next++; p.remoteId = remote; p.name = r.p("poi_name", b == null ? "" : b.name); p.type = r.p("poi_type", b == null ? "" : b.category);
			p.lat = r.d("poi_lat", b == null ? 0 : b.lat); p.lng = r.d("poi_lng", b == null ? 0 : b.lng);
			pois.put(p.id, p);
			known = List.of(p);
			if (b == null) { // the place joins the Dianping stand-in's directory
				b = new Business();
				b.id = remote; b.name = p.name; b.category = p.type; b.lat = p.lat; b.lng = p.lng;
				businesses.put(b.id, b);
			}
		}
		a.poiId = remote > 0 ? known.get(0).id : 0;
	}

	/** Applies description, tags, place, photo and audio where the request gives them. */
	static void edit(Req r, Activity a) throws Exception {
		if (r.params.containsKey("description")) a.description = r.p("description");
		if (r.params.containsKey("tags")) {
			a.tags.clear();
			for (String t : r.list("tags")) if (!a.tags.contains(tag(t).id)) a.tags.add(tag(t).id);
		}
		if (r.params.containsKey("poi_id")) place(r, a);
		if (r.files.containsKey("photo")) {
			a.photo = upload(r, "photo");
			a.width = (int) Outside.image(r.files.get("photo"))[1];
			a.height = (int) Outside.image(r.files.get("photo"))[2];
		}
		if (r.files.containsKey("audio")) a.audio = upload(r, "audio");
		else if (r.has("audio_duration") && r.d("audio_duration", 0) == 0) a.audio = "";
		a.audioDuration = a.audio.isEmpty() ? 0 : (float) r.d("audio_duration", a.audioDuration);
	}

	/** A photo upload (multipart: photo, audio and fields); it joins a story at moment/update. */
	static Object addActivity(Req r, Matcher m) throws Exception {
		User me = r.user();
		Activity a = r.has("id") ? activity(me, r.p("id")) : null;
		if (a != null) return ok(photo(a, me));
		need(r.files.get("photo"), 400, "photo is required");
		a = new Activity();
		a.id = next++; a.userId = me.id; a.key = r.p("id"); a.created = System.currentTimeMillis();
		a.md5 = r.p("md5", ""); a.filter = r.p("filter_info", ""); a.lat = coord(r, "lat"); a.lng = coord(r, "lng");
		try { a.taken = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).parse(r.p("taking_time", "")).getTime(); } catch (Exception e) { }
		edit(r, a);
		activities.put(a.id, a);
		return ok(photo(a, me));
	}

	static Activity ownActivity(Req r, String idOrKey) {
		Activity a = activity(r.user(), idOrKey);
		if (a == null) throw new Fail(activities.containsKey(idOrKey.matches("\\d+") ? Integer.parseInt(idOrKey) : -1) ? 403 : 404, "not your photo");
		return a;
	}

	static Object updateActivity(Req r, Matcher m) throws Exception {
		Activity a = ownActivity(r, r.p("id", ""));
		edit(r, a);
		if (moments.containsKey(a.momentId)) moments.get(a.momentId).modified = System.currentTimeMillis();
		return ok(photo(a, r.viewer));
	}

	/** Removes photos (ids); a story left without photos goes too. */
	static Object removeActivities(Req r, Matcher m) {
		for (String id : r.list("ids")) {
			Activity a = ownActivity(r, id);
			drop(a);
			if (moments.containsKey(a.momentId) && moments.get(a.momentId).items.isEmpty()) drop(moments.get(a.momentId));
		}
		return msg("Removed");
	}

	/** Whether a photo (by the upload's id) reached the server. */
	static Object checkActivity(Req r, Matcher m) {
		return ok(obj("id", need(activity(r.user(), r.p("id", "")), 200, "not uploaded yet").id));
	}

	// ---- likes and comments

	/** The liked or commented story or photo (type, type_id): owner, name, picture and links. */
	static JSONObject target(Req r) {
		int id = r.i("type_id", 0);
		if (type(r).equals("moment")) {
			Moment x = moment(id);
			return obj("id", id, "owner", x.userId, "name", x.name, "image", Store.cover(x), "link", "vida://moment_show?id=" + id, "comments", "vida://moment_comment_list?id=" + id);
		}
		Activity a = need(activities.get(id), 404, "no such photo");
		return obj("id", id, "owner", a.userId, "name", "", "image", a.photo, "link", "vida://moment_show?id=" + a.momentId + "&activity_id=" + id,
				"comments", "vida://activity_comment_list?id=" + id);
	}

	static Act act(Req r, boolean like, String content) {
		Act a = new Act();
		a.id = next++; a.userId = r.viewer.id; a.type = type(r); a.targetId = r.i("type_id", 0); a.like = like; a.content = content;
		a.created = System.currentTimeMillis();
		acts.put(a.id, a);
		return a;
	}

	static Object like(Req r, Matcher m) {
		r.user();
		JSONObject t = target(r);
		if (!liked(r.viewer, type(r), t.optInt("id"))) {
			act(r, true, null);
			tell(t.optInt("owner"), r.viewer, r.viewer.name + (type(r).equals("moment") ? " liked your story " + t.optString("name") : " liked your photo"),
					t.optString("link"), t.optString("image"));
		}
		return ok(obj("likes_count", on(true, type(r), t.optInt("id")).size()));
	}

	/** Adds a comment (content) and tells the owner and those it mentions (@vida|name(id)). */
	static Object comment(Req r, Matcher m) {
		r.user();
		JSONObject t = target(r);
		String content = r.p("content", "");
		if (content.trim().isEmpty()) throw new Fail(200, "say something first");
		Act c = act(r, false, content);
		tell(t.optInt("owner"), r.viewer, r.viewer.name + " commented: " + content, t.optString("comments"), t.optString("image"));
		for (Matcher mm = MENTION.matcher(content); mm.find(); )
			if (Integer.parseInt(mm.group(1)) != t.optInt("owner")) tell(Integer.parseInt(mm.group(1)), r.viewer, r.viewer.name + " mentioned you: " + content, t.optString("comments"), t.optString("image"));
		return ok(Store.comment(c));
	}

	static Object removeComment(Req r, Matcher m) {
		Act c = need(acts.get(r.i("id", 0)), 404, "no such comment");
		if (c.like || c.userId != r.user().id && owner(c.type, c.targetId) != r.viewer.id) throw new Fail(403, "not your comment");
		acts.remove(c.id);
		return msg("Comment removed");
	}

	// ---- tags and places

	/** The five hottest tags as recommended (first call), then the rest 20 a page (page 1, 2, ...). */
	static Object tagList(Req r, Matcher m) {
		List<Tag> hot = hotTags();
		int from = 5 + r.i("page", 0) * 20;
		return with(ok(obj("recommended_tags", arr(page(hot, 0, r.has("page") ? 0 : 5), t -> tagJson(t, r.viewer)),
				"tags", arr(page(hot, from, 20), t -> tagJson(t, r.viewer)))), "is_last_page", from + 20 >= hot.size() ? 1 : 0);
	}

	/** Photos within the scope: "all", or a radius in metres around lat, lng. */
	static List<Activity> within(Req r, List<Activity> l) {
		if (r.p("scope", "all").equals("all") || !r.has("lat")) return l;
		return all(l, a -> !Double.isNaN(a.lat) && Outside.meters(r.d("lat", 0), r.d("lng", 0), a.lat, a.lng) <= r.d("scope", 0));
	}

	static List<Moment> storiesOf(List<Activity> l) {
		Set<Moment> out = new LinkedHashSet<>();
		for (Activity a : l) if (moments.containsKey(a.momentId)) out.add(moments.get(a.momentId));
		return new ArrayList<>(out);
	}

	static Object tagShow(Req r, Matcher m) {
		Tag t = need(tags.get(Integer.parseInt(m.group(1))), 404, "no such tag");
		List<Activity> l = within(r, tagged(t.id));
		return ok(with(tagJson(t, r.viewer), "poi_count", poisOf(l).length(), "moments", listed(r, storiesOf(l))));
	}

	static Object subscribe(Req r, Matcher m) {
		Tag t = need(tags.get(r.i("tag_id", 0)), 404, "no such tag");
		Set<Integer> s = subscriptions.computeIfAbsent(r.user().id, k -> new LinkedHashSet<>());
		if (m.group(1).equals("add") ? s.add(t.id) : s.remove(t.id)) return msg((m.group(1).equals("add") ? "Subscribed to " : "Unsubscribed from ") + t.name);
		return msg("No change");
	}

	/** A place by its Dianping business id, else by its own id. */
	static Poi poi(int id) {
		List<Poi> l = all(pois.values(), p -> p.remoteId == id);
		return l.isEmpty() ? pois.get(id) : l.get(0);
	}

	/** Tags used at the place (poi_id) as selected, then the hot ones. */
	static Object tagsForSelection(Req r, Matcher m) {
		Poi p = poi(r.i("poi_id", 0));
		Set<Integer> at = new HashSet<>();
		for (Activity a : activities.values()) if (p != null && a.poiId == p.id) at.addAll(a.tags);
		return ok(obj("selected_tags", arr(all(hotTags(), t -> at.contains(t.id)), t -> tagJson(t, r.viewer)),
				"tags", arr(page(all(hotTags(), t -> !at.contains(t.id)), 0, 20), t -> tagJson(t, r.viewer))));
	}

	/** A place's tags and stories, those of people one follows first. */
	static Object poiShow(Req r, Matcher m) {
		int id = Integer.parseInt(m.group(1));
		Poi p = need(pois.containsKey(id) ? pois.get(id) : poi(id), 404, "no such place");
		List<Activity> l = newestFirst(all(activities.values(), a -> a.poiId == p.id && a.momentId != 0));
		return ok(with(poiJson(p), "tags", tagsOf(l), "follower_moments", listed(r, all(storiesOf(l), x -> follows(r.viewer, x.userId))),
				"moments", listed(r, all(storiesOf(l), x -> !follows(r.viewer, x.userId)))));
	}

	/** Places with photos (of tag_id, when given) within the scope. */
	static Object poiList(Req r, Matcher m) {
		Map<Integer, Integer> count = new LinkedHashMap<>();
		for (Activity a : within(r, all(activities.values(), a -> a.poiId != 0 && a.momentId != 0 && (!r.has("tag_id") || a.tags.contains(r.i("tag_id", 0))))))
			count.merge(a.poiId, 1, Integer::sum);
		return ok(obj("pois", arr(count.keySet(), id -> with(poiJson(pois.get(id)), "moments_count", count.get(id)))));
	}

	// ---- notifications and versions

	/** The newest 20 notifications, or those after after_id, or before before_id (204 when none is older). */
	static Object notifications(Req r, Matcher m) {
		List<Notice> l = page(newestFirst(all(notices.values(), n -> n.userId == r.user().id && n.id > r.i("after_id", 0) && n.id < r.i("before_id", MAX))), 0, 20);
		return r.has("before_id") && l.isEmpty() ? null : ok(obj("unread_count", unread(r.viewer), "notifications", arr(l, Store::notice)));
	}

	static Object read(Req r, Matcher m) {
		for (Notice n : notices.values())
			if (n.userId == r.user().id && (r.p("all", "").equals("true") || r.list("notification_ids[]").contains("" + n.id))) n.read = true;
		return ok(obj("unread_count", unread(r.viewer)));
	}

	/**
	 * The camera's activity filters. Their shaders go out AES/CBC encrypted (zero IV, PKCS#7 padding) and
	 * Base64 encoded, under the SHA-256 of "/user/show/" and the app's version code from its User-agent.
	 */
	static Object activityFilters(Req r, Matcher m) throws Exception {
		Matcher v = Pattern.compile("Vida/(\\S+)").matcher(r.agent == null ? "" : r.agent);
		if (!v.find()) throw new Fail(400, "the app's User-agent is required");
		javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(java.security.MessageDigest.getInstance("SHA-256")
				.digest(("/user/show/" + v.group(1)).getBytes("UTF-8")), "AES"), new javax.crypto.spec.IvParameterSpec(new byte[16]));
		Function<String, String> seal = s -> {
			try {
				return Base64.getEncoder().encodeToString(aes.doFinal(s.getBytes("UTF-8")));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		return ok(obj("interactive_filters", arr(activityFilters, f -> obj("id", f.id, "order", f.order, "name", f.name, "moment_id", f.momentId,
				"moment_name", f.momentName, "filter_params", f.params, "description", f.description, "sticky", f.sticky,
				"icon", f.icon, "texture", f.texture, "vshader", seal.apply(f.vshader), "fshader", seal.apply(f.fshader)))));
	}

	/** The newest published release when it is newer than ver. */
	static Object version(Req r, Matcher m) {
		Release b = releases.stream().max(Comparator.comparingInt(x -> x.ver)).orElse(null);
		if (b == null || b.ver <= r.i("ver", 0)) return ok(obj("minimum", b == null ? 0 : b.minimum));
		return ok(obj("ver", b.ver, "version_name", b.name, "url", b.url, "minimum", b.minimum, "content", b.notes));
	}
}
