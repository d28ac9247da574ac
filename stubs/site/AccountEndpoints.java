// A stand-in for the video site (not the real site): the account endpoints of the site stand-in (SiteServer): mylist
// groups and their items, the default ("とりあえず") mylist, favourite users, a user's public mylists, and the news
// feed (nicorepo). Each answer is computed from the data (SiteData) and the request; mutations change the data.
package site;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import site.SiteData.Row;
import site.SiteData.Session;
import site.SiteServer.Req;
import site.SiteServer.Res;
import site.SiteServer.Router;

/**
 * Mylist item ids ("item_id") are the videos' thread ids, here the upload time in seconds. A token-checked call
 * (Endpoints.account) without the session's page token, and any call without a session, answers the site's error
 * JSON ({"error":{code,description},"status":"fail"}); HTML pages without a session lead to the login page.
 */
final class AccountEndpoints {

	/** Favourite users per page, and nicorepo entries per page. */
	static final int FAV_PAGE = 20, REPO_PAGE = 10;

	private final SiteData data;
	private final Endpoints site;

	AccountEndpoints(SiteData data) {
		this.data = data;
		this.site = new Endpoints(data);
	}

	Router routes(Router r) {
		return r.add("POST", "www.nicovideo.jp", "/api/mylistgroup/list", this::groupList)
				.add("POST", "www.nicovideo.jp", "/api/mylistgroup/add", this::groupAdd)
				.add("POST", "www.nicovideo.jp", "/api/mylistgroup/delete", this::groupDelete)
				.add("POST", "www.nicovideo.jp", "/api/mylist/list", this::itemList)
				.add("POST", "www.nicovideo.jp", "/api/deflist/list", this::itemList)
				.add("POST", "www.nicovideo.jp", "/api/mylist/copy", this::itemAction)
				.add("POST", "www.nicovideo.jp", "/api/mylist/move", this::itemAction)
				.add("POST", "www.nicovideo.jp", "/api/mylist/delete", this::itemAction)
				.add("POST", "www.nicovideo.jp", "/api/deflist/copy", this::itemAction)
				.add("POST", "www.nicovideo.jp", "/api/deflist/move", this::itemAction)
				.add("POST", "www.nicovideo.jp", "/api/deflist/delete", this::itemAction)
				.add("GET", "www.nicovideo.jp", "/my/fav/user", this::favUsers)
				.add("POST", "www.nicovideo.jp", "/api/watchitem/delete", this::favDelete)
				.add("GET", "riapi.nicovideo.jp", "/api/watch/uservideo", this::userVideo)
				.add("GET", "www.nicovideo.jp", "/my/top/*", this::nicorepo);
	}

	// ---- mylist groups ----

	/** POST /api/mylistgroup/list (session): {"mylistgroup":[{id,user_id,name,description,public,default_sort,...}]}. */
	Res groupList(Req q) {
		Session s = site.session(q);
		if (s == null) return Endpoints.error("NOAUTH", "ログインしてください。");
		StringBuilder sb = new StringBuilder();
		for (Row g : data.select("mylists", "user", s.user)) sb.append(sb.length() == 0 ? "" : ",").append(group(g));
		return Res.json("{\"mylistgroup\":[" + sb + "],\"status\":\"ok\"}");
	}

	/** POST /api/mylistgroup/add: name, description, public, default_sort, icon_id, token → {"id":n,"status":"ok"}. */
	Res groupAdd(Req q) {
		Session s = site.account(q);
		if (s == null) return Endpoints.error("INVALIDTOKEN", "不正なトークンです。");
		String name = q.param("name");
		if (name == null || name.trim().isEmpty()) return Endpoints.error("PARAMERROR", "マイリスト名を入力してください。");
		int id = 0;
		for (Row g : data.rows("mylists")) id = Math.max(id, g.num("id"));
		id++;
		// The icon_id parameter is not stored, and group() always reports icon_id "0". The site,
		// by contrast, keeps the chosen icon and returns it in the group list.
		data.add("mylists").set("id", id).set("user", s.user).set("name", name)
				.set("public", "1".equals(q.param("public")) ? 1 : 0).set("sort", q.param("default_sort") == null ? "1" : q.param("default_sort"))
				.set("created", SiteData.time(SiteData.now())).set("description", q.param("description") == null ? "" : q.param("description"));
		return Res.json("{\"id\":" + id + ",\"status\":\"ok\"}");
	}

	/** POST /api/mylistgroup/delete: group_id, token; the group and its items go. */
	Res groupDelete(Req q) {
		Session s = site.account(q);
		if (s == null) return Endpoints.error("INVALIDTOKEN", "不正なトークンです。");
		Row g = ownGroup(s, q.param("group_id"));
		if (g == null) return Endpoints.error("NONEXIST", "マイリストが見つかりません。");
		data.rows("mylists").remove(g);
		data.rows("mylist_items").removeAll(data.select("mylist_items", "mylist", g.get("id")));
		return Res.json("{\"status\":\"ok\"}");
	}

	// ---- mylist items ----

	/** POST /api/mylist/list?group_id=&token= or /api/deflist/list?token=: {"mylistitem":[...],"status":"ok"}. */
	Res itemList(Req q) {
		Session s = site.account(q);
		if (s == null) return Endpoints.error("INVALIDTOKEN", "不正なトークンです。");
		List<Row> items = source(s, q);
		if (items == null) return Endpoints.error("NONEXIST", "マイリストが見つかりません。");
		StringBuilder sb = new StringBuilder();
		for (Row i : items) sb.append(sb.length() == 0 ? "" : ",").append(item(i));
		return Res.json("{\"mylistitem\":[" + sb + "],\"status\":\"ok\"}");
	}

	/**
	 * POST /api/{mylist|deflist}/{copy|move|delete}: target_group_id (copy, move), group_id (mylist), token,
	 * id_list[0][] (item ids). Copy and move: "matches" the ids found in the source, "duplicates" those the target
	 * holds already (not copied, and left in the source by a move), "targets" those copied or moved; an empty list is
	 * []. Delete: "delete_count".
	 */
	Res itemAction(Req q) {
		String action = q.path.substring(q.path.lastIndexOf('/') + 1);
		Session s = site.account(q);
		if (s == null) return Endpoints.error("INVALIDTOKEN", "不正なトークンです。");
		List<Row> from = source(s, q);
		if (from == null) return Endpoints.error("NONEXIST", "マイリストが見つかりません。");
		List<Row> matches = new ArrayList<Row>();
		for (Row i : from) if (q.params("id_list[0][]").contains(String.valueOf(itemId(i)))) matches.add(i);
		if (action.equals("delete")) {
			String section = q.path.startsWith("/api/deflist/") ? "deflist" : "mylist_items";
			data.rows(section).removeAll(matches);
			return Res.json("{\"delete_count\":" + matches.size() + ",\"status\":\"ok\"}");
		}
		Row target = ownGroup(s, q.param("target_group_id"));
		if (target == null) return Endpoints.error("NONEXIST", "マイリストが見つかりません。");
		List<String> held = new ArrayList<String>();
		for (Row i : data.select("mylist_items", "mylist", target.get("id"))) held.add(i.get("video"));
		List<Row> targets = new ArrayList<Row>(), duplicates = new ArrayList<Row>();
		for (Row i : matches) (held.contains(i.get("video")) ? duplicates : targets).add(i);
		for (Row i : targets) {
			data.add("mylist_items").set("mylist", target.get("id")).set("video", i.get("video"))
					.set("added", SiteData.time(SiteData.now())).set("memo", i.get("memo"));
			if (action.equals("move")) data.rows(q.path.startsWith("/api/deflist/") ? "deflist" : "mylist_items").remove(i);
		}
		return Res.json("{\"matches\":" + ids(matches) + ",\"targets\":" + ids(targets) + ",\"duplicates\":" + ids(duplicates)
				+ ",\"status\":\"ok\"}");
	}

	/** The rows of the request's source list (deflist: the user's; mylist: the group_id, the user's own), or null. */
	private List<Row> source(Session s, Req q) {
		if (q.path.startsWith("/api/deflist/")) return data.select("deflist", "user", s.user);
		Row g = ownGroup(s, q.param("group_id"));
		return g == null ? null : data.select("mylist_items", "mylist", g.get("id"));
	}

	private Row ownGroup(Session s, String id) {
		Row g = id == null ? null : data.find("mylists", "id", id);
		return g != null && g.get("user").equals(s.user) ? g : null;
	}

	/** The item id of a mylist or deflist row: the thread id of its video (its upload time). */
	private long itemId(Row item) {
		return data.find("videos", "id", item.get("video")).time("uploaded");
	}

	private String ids(List<Row> items) {
		if (items.isEmpty()) return "[]";
		StringBuilder sb = new StringBuilder();
		for (Row i : items) sb.append(sb.length() == 0 ? "" : ",").append("{\"type\":\"0\",\"id\":\"").append(itemId(i)).append("\"}");
		return "{\"item\":[" + sb + "]}";
	}

	private String group(Row g) {
		long created = g.time("created");
		return "{\"id\":\"" + g.get("id") + "\",\"user_id\":\"" + g.get("user") + "\",\"name\":" + PlayerEndpoints.js(g.get("name"))
				+ ",\"description\":" + PlayerEndpoints.js(g.get("description")) + ",\"public\":\"" + g.num("public") + "\",\"default_sort\":\""
				+ g.get("sort") + "\",\"create_time\":" + created + ",\"update_time\":" + created + ",\"sort_order\":\"0\",\"icon_id\":\"0\"}";
	}

	/** A mylist or deflist row as the list API gives it. */
	private String item(Row i) {
		Row v = data.find("videos", "id", i.get("video"));
		long added = i.time("added");
		return "{\"item_type\":\"0\",\"item_id\":\"" + itemId(i) + "\",\"description\":" + PlayerEndpoints.js(i.get("memo"))
				+ ",\"item_data\":{\"video_id\":\"" + v.get("id") + "\",\"title\":" + PlayerEndpoints.js(v.get("title"))
				+ ",\"thumbnail_url\":\"" + thumbnail(v) + "\",\"first_retrieve\":" + v.time("uploaded") + ",\"update_time\":" + added
				+ ",\"view_counter\":\"" + v.num("views") + "\",\"mylist_counter\":\"" + v.num("mylists") + "\",\"num_res\":\""
				+ v.num("comments") + "\",\"group_type\":\"default\",\"length_seconds\":\"" + v.num("length")
				+ "\",\"deleted\":\"0\",\"watch_id\":\"" + v.get("id") + "\"},\"watch\":0,\"create_time\":" + added
				+ ",\"update_time\":" + added + "}";
	}

	// ---- favourite users, a user's page ----

	/** GET /my/fav/user?page=N (session): the favourite users, newest first, FAV_PAGE a page. */
	Res favUsers(Req q) {
		Session s = site.session(q);
		if (s == null) return Res.redirect("https://account.nicovideo.jp/login?site=niconico&next_url=%2Fmy%2Ffav%2Fuser");
		List<Row> favs = newestFirst(data.select("favourites", "user", s.user), "added");
		int page = q.query("page") == null ? 1 : Math.max(1, Integer.parseInt(q.query("page")));
		StringBuilder sb = new StringBuilder();
		for (int i = (page - 1) * FAV_PAGE; i < Math.min(favs.size(), page * FAV_PAGE); i++) {
			Row u = data.find("users", "id", favs.get(i).get("target"));
			String name = Endpoints.esc(u.get("nickname"));
			sb.append("<div class=\"outer\">\n<div class=\"thumbContainer\"><a href=\"user/").append(u.get("id")).append("\"><img src=\"")
					.append(icon(u.get("id"))).append("\" class=\"userIcon\" alt=\"").append(name).append("\" /></a></div>\n")
					.append("<div class=\"section\"><h5><a href=\"user/").append(u.get("id")).append("\">").append(name)
					.append("</a></h5><p>").append(Endpoints.esc(u.get("description"))).append("</p></div>\n</div>\n");
		}
		return Res.html("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\"><title>お気に入りユーザー - ニコニコ動画</title></head>\n"
				+ "<body>\n<h3>お気に入りユーザー (" + favs.size() + ")</h3>\n<div class=\"articleBody\">\n" + sb + "</div>\n</body></html>\n");
	}

	/** POST /api/watchitem/delete: item_type=1, id_list[1][] (user ids), token. */
	Res favDelete(Req q) {
		Session s = site.account(q);
		if (s == null) return Endpoints.error("INVALIDTOKEN", "不正なトークンです。");
		List<Row> gone = new ArrayList<Row>();
		for (Row f : data.select("favourites", "user", s.user)) if (q.params("id_list[1][]").contains(f.get("target"))) gone.add(f);
		if (!"1".equals(q.param("item_type")) || gone.isEmpty()) return Endpoints.error("NONEXIST", "お気に入り登録されていません。");
		data.rows("favourites").removeAll(gone);
		return Res.json("{\"delete_count\":" + gone.size() + ",\"status\":\"ok\"}");
	}

	/**
	 * GET riapi /api/watch/uservideo?user_id=: upload_video_public_flag (here: the user has uploaded videos) and the
	 * user's public mylists; an unknown user is a 404.
	 */
	Res userVideo(Req q) {
		String id = String.valueOf(q.query("user_id"));
		if (data.find("users", "id", id) == null) return Res.text(404, "application/json", "{\"error\":{\"code\":\"NOT_FOUND\"},\"status\":\"fail\"}");
		StringBuilder sb = new StringBuilder();
		for (Row g : data.select("mylists", "user", id)) if (g.num("public") == 1) sb.append(sb.length() == 0 ? "" : ",").append(group(g));
		boolean uploads = !data.select("videos", "uploader", id).isEmpty();
		return Res.json("{\"user_id\":\"" + id + "\",\"upload_video_public_flag\":" + uploads + ",\"list\":[" + sb + "]}");
	}

	// ---- nicorepo ----

	/** One entry of the feed. */
	private static final class Entry {
		final String kind, authorUrl, authorIcon, body;
		final Row video;
		final long key;

		Entry(String kind, String authorUrl, String authorIcon, String body, Row video, long time, int rank) {
			this.kind = kind;
			this.authorUrl = authorUrl;
			this.authorIcon = authorIcon;
			this.body = body;
			this.video = video;
			this.key = time * 1000 + rank;
		}
	}

	/**
	 * GET /my/top/{all|myself|user|chcom|mylist}?innerPage=1&mode=next_page&last_timeline=K (session): the entries
	 * older than K (0: from the newest), REPO_PAGE a page, and a next-page link while more remain. Entries: the
	 * uploads of the user and of the favourite users, their additions to public mylists, and the videos of the
	 * channels and communities the user belongs to. myself: the user's own; user: the favourite users'; chcom: the
	 * channels' and communities'; mylist: the mylist additions; all: every one.
	 */
	Res nicorepo(Req q) {
		Session s = site.session(q);
		String tab = q.rest;
		if (s == null) return Res.redirect("https://account.nicovideo.jp/login?site=niconico&next_url=%2Fmy%2Ftop");
		if (!Arrays.asList("all", "myself", "user", "chcom", "mylist").contains(tab)) return Res.notFound(q);
		List<String> actors = new ArrayList<String>();
		if (!tab.equals("user")) actors.add(s.user);
		if (!tab.equals("myself")) for (Row f : data.select("favourites", "user", s.user)) actors.add(f.get("target"));
		List<Entry> entries = new ArrayList<Entry>();
		for (String a : tab.equals("chcom") ? new ArrayList<String>() : actors) {
			Row u = data.find("users", "id", a);
			String name = "<a href=\"https://www.nicovideo.jp/user/" + a + "\">" + Endpoints.esc(u.get("nickname")) + "</a> さん";
			if (!tab.equals("mylist")) for (Row v : data.select("videos", "uploader", a))
				entries.add(new Entry("upload", "https://www.nicovideo.jp/user/" + a, icon(a) + "?0", name + "が 動画を投稿しました。", v, v.time("uploaded"), 3));
			for (Row g : data.select("mylists", "user", a)) if (g.num("public") == 1) for (Row i : data.select("mylist_items", "mylist", g.get("id")))
				entries.add(new Entry("mylist", "https://www.nicovideo.jp/user/" + a, icon(a) + "?0", name + "が マイリスト <a href=\"https://www.nicovideo.jp/mylist/"
						+ g.get("id") + "\">" + Endpoints.esc(g.get("name")) + "</a> に<strong>動画を登録しました。</strong>",
						data.find("videos", "id", i.get("video")), i.time("added"), 2));
		}
		if (tab.equals("all") || tab.equals("chcom")) for (Row c : data.rows("communities"))
			if (Arrays.asList(c.get("members").split(" ")).contains(s.user)) for (String vid : c.get("videos").split(" ")) {
				Row v = data.find("videos", "id", vid);
				String url = c.get("id").startsWith("ch") ? "https://ch.nicovideo.jp/" + c.get("id") : "https://com.nicovideo.jp/community/" + c.get("id");
				entries.add(new Entry("chcom", url, "https://res.nimg.jp/img/chcom/" + c.get("id") + ".jpg?0",
						(c.get("id").startsWith("ch") ? "チャンネル " : "コミュニティ ") + "<a href=\"" + url + "\">" + Endpoints.esc(c.get("name"))
								+ "</a> に 動画が追加されました。", v, v.time("uploaded"), 1));
			}
		Collections.sort(entries, new Comparator<Entry>() {
			public int compare(Entry a, Entry b) {
				return Long.compare(b.key, a.key);
			}
		});
		String last = q.query("last_timeline");
		long before = last == null || last.equals("0") ? Long.MAX_VALUE : Long.parseLong(last);
		StringBuilder sb = new StringBuilder();
		int n = 0;
		long lastKey = 0;
		boolean more = false;
		for (Entry e : entries) {
			if (e.key >= before) continue;
			if (n == REPO_PAGE) {
				more = true;
				break;
			}
			n++;
			lastKey = e.key;
			Row v = e.video;
			String watch = "https://www.nicovideo.jp/watch/" + v.get("id");
			long t = e.key / 1000;
			sb.append("<div class=\"log log-type-").append(e.kind).append("\">\n")
					.append("<div class=\"log-author \"><a href=\"").append(e.authorUrl).append("\"><img src=\"https://res.nimg.jp/img/common/blank.gif\" data-original=\"")
					.append(e.authorIcon).append("\"></a></div>\n<div class=\"log-content\">\n<div class=\"log-body\">").append(e.body).append("</div>\n")
					.append("<div class=\"log-details log-target-video\">\n<div class=\"log-target-thumbnail\">\n<a href=\"").append(watch)
					.append("\"><img src=\"https://res.nimg.jp/img/common/blank.gif\" data-original=\"").append(thumbnail(v)).append("\"></a>\n</div>\n")
					.append("<div class=\"log-target-info\">\n<a href=\"").append(watch).append("\">").append(Endpoints.esc(v.get("title")))
					.append("</a>\n<span class=\"log-target-length\">").append(v.num("length") / 60).append(":").append(String.format("%02d", v.num("length") % 60))
					.append("</span>\n</div>\n<div class=\"log-footer\"><time class=\"relative\" datetime=\"").append(iso(t)).append("\">")
					.append(SiteData.time(t)).append("</time></div>\n</div><!-- .log-details -->\n</div>\n</div>\n");
		}
		String next = more ? "<a class=\"next-page-link\" href=\"/my/top/" + tab + "?innerPage=1&amp;mode=next_page&amp;last_timeline=" + lastKey
				+ "\">もっと見る</a>\n" : "";
		return Res.html("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\"><title>ニコレポ - ニコニコ動画</title></head>\n<body>\n"
				+ "<div class=\"nicorepo\">\n<div class=\"timeline\">\n" + sb + "</div>\n" + next + "</div>\n</body></html>\n");
	}

	// ---- helpers ----


	private static List<Row> newestFirst(List<Row> rows, final String column) {
		Collections.sort(rows, new Comparator<Row>() {
			public int compare(Row a, Row b) {
				return Long.compare(b.time(column), a.time(column));
			}
		});
		return rows;
	}

	static String thumbnail(Row video) {
		return PlayerEndpoints.thumbUrl(video);
	}

	static String icon(String userId) {
		return PlayerEndpoints.iconUrl(userId);
	}

	/** Seconds since 1970 → ISO time in UTC with a Z. */
	private static String iso(long t) {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(new java.util.Date(t * 1000));
	}
}
