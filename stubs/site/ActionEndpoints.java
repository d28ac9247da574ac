// A stand-in for the video site (not the real site): the endpoints of the player's actions (the post key and the
// chat post to the comment server, the NG list, adding to the default list, to a mylist and to the favourite users),
// each answer computed from SiteData and the request; mutations change the data. Registered in Endpoints.routes().
package site;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import site.SiteData.Row;
import site.SiteData.Session;
import site.SiteServer.Req;
import site.SiteServer.Res;
import site.SiteServer.Router;

/**
 * A post key belongs to a thread and a user (a keyed digest of both), so the comment server checks it without
 * state. NG types on the API are word, command and id ([ng] keeps command as cmd). Token-checked calls
 * (Endpoints.account) without the session's page token answer the site's error.
 */
final class ActionEndpoints {

	private static final String SECRET = Long.toHexString(new SecureRandom().nextLong());

	private final SiteData data;
	private final Endpoints site;

	ActionEndpoints(SiteData data) {
		this.data = data;
		this.site = new Endpoints(data);
	}

	Router routes(Router r) {
		return r.add("GET", "flapi.nicovideo.jp", "/api/getpostkey", this::postKey)
				.add("POST", "flapi.nicovideo.jp", "/api/configurengclient", this::ngClient)
				.add("POST", "www.nicovideo.jp", "/api/deflist/add", this::deflistAdd)
				.add("POST", "www.nicovideo.jp", "/api/mylist/add", this::mylistAdd)
				.add("POST", "www.nicovideo.jp", "/api/watchitem/add", this::watchItemAdd);
	}

	// ---- comments ----

	static String postKey(String thread, String user) {
		byte[] d;
		try {
			d = MessageDigest.getInstance("SHA-1").digest((SECRET + "/" + thread + "/" + user).getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 12; i++) sb.append(String.format("%02x", d[i] & 0xff));
		return sb.toString();
	}

	/** GET flapi /api/getpostkey?block_no=&thread=T&...: "postkey=K" for the logged-in user; else an empty key. */
	Res postKey(Req q) {
		Session s = site.session(q);
		String t = String.valueOf(q.query("thread"));
		if (s == null || new PlayerEndpoints(data).videoOfThread(t) == null) return Res.text(200, "text/plain", "postkey=");
		return Res.text(200, "text/plain", "postkey=" + postKey(t, s.user));
	}

	private static final Pattern CHAT = Pattern.compile("^<chat\\s([^>]*)>(.*)</chat>$", Pattern.DOTALL);
	private static final Pattern ATTR = Pattern.compile("([a-z_0-9]+)=\"([^\"]*)\"");

	/**
	 * POST to the comment server (PlayerEndpoints.MS) with a &lt;chat thread ticket user_id premium postkey vpos
	 * mail&gt;text&lt;/chat&gt;: with the thread's ticket and the user's post key the comment joins the video's
	 * comments (chat_result status 0 and its number); else status 1 (bad request), 3 (thread), 4 (post key).
	 */
	static Res chat(SiteData data, Req q) throws java.io.IOException {
		Matcher m = CHAT.matcher(new String(q.body, "UTF-8").trim());
		if (!m.matches()) return Res.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><packet><chat_result status=\"1\"/></packet>");
		java.util.Map<String, String> a = new java.util.HashMap<String, String>();
		for (Matcher am = ATTR.matcher(m.group(1)); am.find();) a.put(am.group(1), unescape(am.group(2)));
		String t = a.get("thread"), user = a.get("user_id");
		Row v = t == null ? null : new PlayerEndpoints(data).videoOfThread(t);
		int status = v == null || !PlayerEndpoints.ticket(t).equals(a.get("ticket")) ? 3
				: user == null || !postKey(t, user).equals(a.get("postkey")) ? 4 : !a.containsKey("vpos") ? 1 : 0;
		StringBuilder r = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><packet><chat_result thread=\"")
				.append(Endpoints.esc(String.valueOf(t))).append("\" status=\"").append(status).append('"');
		if (status == 0) {
			data.add("comments").set("video", v.get("id")).set("vpos", Integer.parseInt(a.get("vpos")))
					.set("date", SiteData.time(SiteData.now())).set("mail", a.containsKey("mail") ? a.get("mail").trim() : "")
					.set("user", user).set("fork", 0).set("text", unescape(m.group(2)));
			v.set("comments", v.num("comments") + 1);
			r.append(" no=\"").append(data.select("comments", "video", v.get("id")).size()).append('"');
		}
		return Res.xml(r.append("/></packet>").toString());
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'")
				.replace("&amp;", "&");
	}

	// ---- NG list ----

	private static final String[][] NG_TYPES = {{"word", "word"}, {"command", "cmd"}, {"id", "id"}};

	/** The [ng] type of an API type, or null. */
	private static String ngType(String apiType) {
		for (String[] t : NG_TYPES) if (t[0].equals(apiType)) return t[1];
		return null;
	}

	private static String apiType(String ngType) {
		for (String[] t : NG_TYPES) if (t[1].equals(ngType)) return t[0];
		return ngType;
	}

	/**
	 * POST flapi /api/configurengclient: mode=get|add|delete, token; add and delete with type (word, command, id)
	 * and source. get: the user's entries as &lt;ngclient&gt; elements, oldest first. One line, as the site sends it.
	 */
	Res ngClient(Req q) {
		Session s = site.account(q);
		if (s == null) return ngError("INVALIDTOKEN", "invalid token");
		String mode = String.valueOf(q.param("mode"));
		List<Row> mine = data.select("ng", "user", s.user);
		if (mode.equals("get")) {
			StringBuilder sb = new StringBuilder("<response_ngclient status=\"ok\">");
			for (Row n : mine) sb.append("<ngclient><type>").append(apiType(n.get("type"))).append("</type><source>")
					.append(Endpoints.esc(n.get("value"))).append("</source><register_time>").append(n.time("registered"))
					.append("</register_time></ngclient>");
			return Res.xml(sb.append("<count>").append(mine.size()).append("</count></response_ngclient>").toString());
		}
		String type = ngType(q.param("type")), source = q.param("source");
		if (type == null || source == null || source.isEmpty()) return ngError("PARAMERROR", "invalid parameter");
		Row found = null;
		for (Row n : mine) if (n.get("type").equals(type) && n.get("value").equals(source)) found = n;
		if (mode.equals("add")) {
			if (found != null) return ngError("EXIST", "already registered");
			data.add("ng").set("user", s.user).set("type", type).set("value", source).set("registered", SiteData.time(SiteData.now()));
		} else if (mode.equals("delete")) {
			if (found == null) return ngError("NONEXIST", "not registered");
			data.rows("ng").remove(found);
		} else {
			return ngError("PARAMERROR", "invalid mode");
		}
		return Res.xml("<response_ngclient status=\"ok\"><count>" + data.select("ng", "user", s.user).size() + "</count></response_ngclient>");
	}

	private static Res ngError(String code, String description) {
		return Res.xml("<response_ngclient status=\"fail\"><error><code>" + code + "</code><description>" + description
				+ "</description></error></response_ngclient>");
	}

	// ---- mylists and favourites ----

	/** POST /api/deflist/add: item_id (a video id), description, token → the video joins the user's default list. */
	Res deflistAdd(Req q) {
		Session s = site.account(q);
		if (s == null) return Endpoints.error("INVALIDTOKEN", "不正なトークンです。");
		Row v = data.find("videos", "id", String.valueOf(q.param("item_id")));
		if (v == null) return Endpoints.error("NONEXIST", "動画が見つかりません。");
		for (Row i : data.select("deflist", "user", s.user))
			if (i.get("video").equals(v.get("id"))) return Endpoints.error("EXIST", "既に登録されています。");
		data.add("deflist").set("user", s.user).set("video", v.get("id")).set("added", SiteData.time(SiteData.now()))
				.set("memo", q.param("description") == null ? "" : q.param("description"));
		return Res.json("{\"status\":\"ok\"}");
	}

	/** POST /api/mylist/add: group_id (the user's own), item_type=0, item_id (a video id), description, token. */
	Res mylistAdd(Req q) {
		Session s = site.account(q);
		if (s == null) return Endpoints.error("INVALIDTOKEN", "不正なトークンです。");
		Row g = data.find("mylists", "id", String.valueOf(q.param("group_id")));
		if (g == null || !g.get("user").equals(s.user)) return Endpoints.error("NONEXIST", "マイリストが見つかりません。");
		Row v = data.find("videos", "id", String.valueOf(q.param("item_id")));
		if (!"0".equals(q.param("item_type")) || v == null) return Endpoints.error("NONEXIST", "動画が見つかりません。");
		for (Row i : data.select("mylist_items", "mylist", g.get("id")))
			if (i.get("video").equals(v.get("id"))) return Endpoints.error("EXIST", "既に登録されています。");
		data.add("mylist_items").set("mylist", g.get("id")).set("video", v.get("id")).set("added", SiteData.time(SiteData.now()))
				.set("memo", q.param("description") == null ? "" : q.param("description"));
		return Res.json("{\"status\":\"ok\"}");
	}

	/** POST /api/watchitem/add: item_type=1, item_id (a user id), token → the user joins the favourite users. */
	Res watchItemAdd(Req q) {
		Session s = site.account(q);
		if (s == null) return Endpoints.error("INVALIDTOKEN", "不正なトークンです。");
		String target = String.valueOf(q.param("item_id"));
		if (!"1".equals(q.param("item_type")) || data.find("users", "id", target) == null || target.equals(s.user))
			return Endpoints.error("NONEXIST", "ユーザーが見つかりません。");
		for (Row f : data.select("favourites", "user", s.user))
			if (f.get("target").equals(target)) return Endpoints.error("EXIST", "既にお気に入り登録されています。");
		data.add("favourites").set("user", s.user).set("target", target).set("added", SiteData.time(SiteData.now()));
		return Res.json("{\"status\":\"ok\"}");
	}

}
