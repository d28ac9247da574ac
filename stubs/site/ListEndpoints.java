// A stand-in for the video site (not the real site): the endpoints of the video lists (search, ranking, related
// videos, public mylists, watch history, a user's uploaded videos), each computed from the data (SiteData,
// stubs/site-data.txt) and the request. Registered in Endpoints.routes().
package site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import site.SiteData.Row;
import site.SiteData.Session;
import site.SiteServer.Req;
import site.SiteServer.Res;
import site.SiteServer.Router;

final class ListEndpoints {

	/** Videos per page of related videos. */
	static final int RELATED_PAGE = 15;

	private final SiteData data;
	private final Endpoints site;

	ListEndpoints(SiteData data) {
		this.data = data;
		this.site = new Endpoints(data);
	}

	Router routes(Router r) {
		return r.add("POST", "api.search.nicovideo.jp", "/api/", this::search)
				.add("GET", "api.gadget.nicovideo.jp", "/video/videos/by_ranking", this::ranking)
				.add("GET", "flapi.nicovideo.jp", "/api/getrelation", this::related)
				.add("GET", "www.nicovideo.jp", "/mylist/*", this::mylistPage)
				.add("GET", "www.nicovideo.jp", "/my/history", this::historyPage)
				.add("POST", "www.nicovideo.jp", "/my/history", this::historyDelete)
				.add("GET", "www.nicovideo.jp", "/api/watch/uploadedvideo", this::uploaded);
	}

	// ---- video fields ----

	/** The thumbnail URL that the site hands out for a video (served by PlayerEndpoints). */
	static String thumbnailUrl(Row v) {
		return PlayerEndpoints.thumbUrl(v);
	}

	/** "m:ss". */
	static String minutes(int seconds) {
		return seconds / 60 + ":" + String.format("%02d", seconds % 60);
	}

	/** Time of the video's last comment (seconds), or its upload time when it has none. */
	private long lastCommentTime(Row v) {
		long t = v.time("uploaded");
		for (Row c : data.select("comments", "video", v.get("id"))) t = Math.max(t, c.time("date"));
		return t;
	}

	/** Texts of the video's last comments, newest last. */
	private String lastResBody(Row v) {
		List<Row> cs = data.select("comments", "video", v.get("id"));
		StringBuilder sb = new StringBuilder();
		for (Row c : cs.subList(Math.max(0, cs.size() - 5), cs.size())) sb.append(c.get("text")).append(' ');
		return sb.toString().trim();
	}

	/** How often the video was added to a mylist (or a default list) between the two times (seconds). */
	private int mylistAdds(Row v, long from, long to) {
		int n = 0;
		for (String section : new String[] {"mylist_items", "deflist"})
			for (Row m : data.select(section, "video", v.get("id"))) if (m.time("added") >= from && m.time("added") <= to) n++;
		return n;
	}

	/** A field of the search service: a Long for numbers and times (seconds), a String or Boolean else; null if unknown. */
	private Object field(Row v, String name) {
		switch (name) {
			case "cmsid": return v.get("id");
			case "title": return v.get("title");
			case "description": return v.get("description");
			case "tags": return v.get("tags");
			case "thumbnail_url": return thumbnailUrl(v);
			case "start_time": return v.time("uploaded");
			case "view_counter": return (long) v.num("views");
			case "comment_counter": return (long) v.num("comments");
			case "mylist_counter": return (long) v.num("mylists");
			case "length_seconds": return (long) v.num("length");
			case "last_comment_time": return lastCommentTime(v);
			case "last_res_body": return lastResBody(v);
			// Every video gets false here, whatever it holds, whereas the real search service
			// reports each video's own flag.
			case "ss_adult": return Boolean.FALSE;
			// Both fields are the empty string for every video in this stub, while the real search
			// service answers with the channel or community id of a video that has one.
			case "channel_id": case "main_community_id": return "";
			default: return null;
		}
	}

	// ---- search ----

	/**
	 * POST http://api.search.nicovideo.jp/api/ with a JSON body {service, search (the fields the query words are looked
	 * for in: "tags_exact" = one tag equal to the query), join (the fields answered), filters ("equal" / "range"),
	 * query, from, size, sort_by (a field, or _hot with hot_field/hot_from/hot_to, or _popular2), order}.
	 * Answer: text lines of JSON; line 0 the stats (total hits), line 1 the hits header, line 2 {"values":[the page]},
	 * line 3 the end of the stream.
	 */
	Res search(Req q) throws Exception {
		JSONObject in;
		try {
			in = new JSONObject(new String(q.body, "UTF-8"));
		} catch (org.json.JSONException e) {
			return Res.text(400, "text/plain", "{\"type\":\"error\",\"values\":[{\"message\":\"bad request: " + e.getMessage() + "\"}]}\n");
		}
		JSONArray searchIn = in.optJSONArray("search");
		boolean exactTag = searchIn != null && searchIn.length() == 1 && "tags_exact".equals(searchIn.optString(0));
		String[] words = in.optString("query", "").trim().split("[\\s\u3000]+");
		List<Row> hits = new ArrayList<Row>();
		for (Row v : data.rows("videos")) {
			if (!matches(v, in.optJSONArray("filters"))) continue;
			boolean all = true;
			for (String w : words) {
				if (w.isEmpty()) continue;
				if (exactTag ? !java.util.Arrays.asList(v.get("tags").split(" ")).contains(w)
						: !(v.get("title") + "\n" + v.get("description") + "\n" + v.get("tags")).toLowerCase().contains(w.toLowerCase())) all = false;
			}
			if (all) hits.add(v);
		}
		final String sort = in.optString("sort_by", "");
		final boolean desc = !"asc".equals(in.optString("order"));
		final long hotFrom = in.has("hot_from") ? SiteData.epoch(in.getString("hot_from")) : 0, hotTo = in.has("hot_to") ? SiteData.epoch(in.getString("hot_to")) : 0;
		final long now = SiteData.now();
		final Map<Row, Double> key = new LinkedHashMap<Row, Double>();
		for (Row v : hits) {
			Object f = sort.equals("_hot") ? (Object) (long) mylistAdds(v, hotFrom, hotTo)
					: sort.equals("_popular2") ? (Object) (v.num("views") / Math.max(1.0, (now - v.time("uploaded")) / 86400.0))
					: field(v, sort);
			key.put(v, f instanceof Number ? ((Number) f).doubleValue() : 0.0);
		}
		if (!sort.isEmpty()) Collections.sort(hits, new Comparator<Row>() {
			public int compare(Row a, Row b) {
				int c = Double.compare(key.get(a), key.get(b));
				return c != 0 ? (desc ? -c : c) : a.get("id").compareTo(b.get("id"));
			}
		});
		int from = Math.max(0, in.optInt("from", 0)), size = Math.max(0, in.optInt("size", 10));
		JSONArray join = in.optJSONArray("join");
		JSONArray values = new JSONArray();
		for (Row v : hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()))) {
			JSONObject o = new JSONObject();
			for (int i = 0; join != null && i < join.length(); i++) {
				Object f = field(v, join.getString(i));
				if (join.getString(i).equals("start_time")) f = SiteData.time((Long) f);
				if (join.getString(i).equals("last_comment_time")) f = SiteData.time((Long) f);
				if (f != null) o.put(join.getString(i), f);
			}
			values.put(o);
		}
		String dqnid = data.token(8);
		return Res.text(200, "text/plain",
				"{\"dqnid\":\"" + dqnid + "\",\"type\":\"stats\",\"values\":[{\"service\":\"video\",\"total\":" + hits.size() + "}]}\n"
				+ "{\"dqnid\":\"" + dqnid + "\",\"type\":\"hits\",\"values\":[{\"service\":\"video\",\"from\":" + from + ",\"size\":" + values.length() + "}]}\n"
				+ new JSONObject().put("dqnid", dqnid).put("type", "hits").put("values", values) + "\n"
				+ "{\"dqnid\":\"" + dqnid + "\",\"type\":\"hits\",\"endofstream\":true}\n");
	}

	/** Whether the video passes every filter: {type:"equal", field, value} or {type:"range", field, from, to, include_lower, include_upper}. */
	private boolean matches(Row v, JSONArray filters) throws Exception {
		for (int i = 0; filters != null && i < filters.length(); i++) {
			JSONObject f = filters.getJSONObject(i);
			Object value = field(v, f.getString("field"));
			if (value == null) throw new IllegalArgumentException("unknown field " + f.getString("field"));
			if ("equal".equals(f.optString("type"))) {
				if (!String.valueOf(value).equals(String.valueOf(f.get("value")))) return false;
			} else if ("range".equals(f.optString("type"))) {
				double x = ((Number) value).doubleValue();
				boolean time = f.getString("field").endsWith("_time");
				if (f.has("from")) {
					double lo = time ? SiteData.epoch(f.getString("from")) : f.getDouble("from");
					if (x < lo || (x == lo && !f.optBoolean("include_lower"))) return false;
				}
				if (f.has("to")) {
					double hi = time ? SiteData.epoch(f.getString("to")) : f.getDouble("to");
					if (x > hi || (x == hi && !f.optBoolean("include_upper"))) return false;
				}
			}
		}
		return true;
	}

	// ---- ranking ----

	/**
	 * GET http://api.gadget.nicovideo.jp/video/videos/by_ranking?pageSize=&order=fav|view|res|mylist
	 * &span=hourly|daily|weekly|monthly|total&category=: the category's videos ("all", a genre group g_..., or one
	 * category of [ranking_categories]), highest first by the measure (fav: views + comments + mylists). The data holds
	 * only total counts, so every span ranks by them. JSON {"items":[{"total":{counts},"video":{...}}]}.
	 */
	Res ranking(Req q) {
		final String order = String.valueOf(q.query("order"));
		String span = String.valueOf(q.query("span")), category = String.valueOf(q.query("category"));
		if (!order.matches("fav|view|res|mylist") || !span.matches("hourly|daily|weekly|monthly|total"))
			return Res.text(400, "application/json", "{\"meta\":{\"status\":400,\"errorCode\":\"INVALID_PARAMETER\"}}");
		List<Row> videos = new ArrayList<Row>();
		for (Row v : data.rows("videos")) {
			Row c = data.find("ranking_categories", "category", v.get("category"));
			if (category.equals("all") || category.equals(v.get("category")) || (c != null && category.equals(c.get("group")))) videos.add(v);
		}
		Collections.sort(videos, new Comparator<Row>() {
			public int compare(Row a, Row b) {
				int c = Long.compare(measure(b, order), measure(a, order));
				return c != 0 ? c : a.get("id").compareTo(b.get("id"));
			}
		});
		int pageSize = q.query("pageSize") == null ? 100 : Integer.parseInt(q.query("pageSize"));
		JSONArray items = new JSONArray();
		try {
			for (Row v : videos.subList(0, Math.min(pageSize, videos.size())))
				items.put(new JSONObject()
						.put("total", new JSONObject().put("viewCount", v.num("views")).put("commentCount", v.num("comments")).put("myListCount", v.num("mylists")))
						.put("video", new JSONObject().put("id", v.get("id")).put("title", v.get("title")).put("thumbnailUrl", thumbnailUrl(v))
								.put("lengthInSeconds", v.num("length")).put("firstRetrieve", v.get("uploaded").replace(' ', 'T') + "+0900")));
			return Res.json(new JSONObject().put("meta", new JSONObject().put("status", 200)).put("items", items).toString());
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static long measure(Row v, String order) {
		if (order.equals("view")) return v.num("views");
		if (order.equals("res")) return v.num("comments");
		if (order.equals("mylist")) return v.num("mylists");
		return (long) v.num("views") + v.num("comments") + v.num("mylists");
	}

	// ---- related ----

	/**
	 * GET http://flapi.nicovideo.jp/api/getrelation?video=<id>&page=N: the videos that share a tag with it (most shared
	 * tags first, then most views), 15 a page. XML with total_count, page_count, data_count (on this page) and one
	 * <video> per entry (url, thumbnail, title, view, comment, mylist, length in s, time in unix s).
	 */
	Res related(Req q) {
		final Row video = data.find("videos", "id", String.valueOf(q.query("video")));
		if (video == null) return Res.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<related_video status=\"fail\">\n<error>\n<code>NOT_FOUND</code>\n<description>not found or invalid</description>\n</error>\n</related_video>\n");
		final List<String> tags = java.util.Arrays.asList(video.get("tags").split(" "));
		List<Row> rel = new ArrayList<Row>();
		final Map<Row, Integer> shared = new LinkedHashMap<Row, Integer>();
		for (Row v : data.rows("videos")) {
			if (v == video) continue;
			int n = 0;
			for (String t : v.get("tags").split(" ")) if (tags.contains(t)) n++;
			if (n > 0) {
				rel.add(v);
				shared.put(v, n);
			}
		}
		Collections.sort(rel, new Comparator<Row>() {
			public int compare(Row a, Row b) {
				int c = shared.get(b) - shared.get(a);
				if (c == 0) c = Integer.compare(b.num("views"), a.num("views"));
				return c != 0 ? c : a.get("id").compareTo(b.get("id"));
			}
		});
		int page = q.query("page") == null ? 1 : Math.max(1, Integer.parseInt(q.query("page")));
		int pages = (rel.size() + RELATED_PAGE - 1) / RELATED_PAGE;
		List<Row> onPage = rel.subList(Math.min((page - 1) * RELATED_PAGE, rel.size()), Math.min(page * RELATED_PAGE, rel.size()));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<related_video status=\"ok\">\n")
				.append("<total_count>").append(rel.size()).append("</total_count>\n")
				.append("<page_count>").append(pages).append("</page_count>\n")
				.append("<data_count>").append(onPage.size()).append("</data_count>\n")
				.append("<type>recommend</type>\n");
		for (Row v : onPage)
			sb.append("<video>\n<url>http://www.nicovideo.jp/watch/").append(v.get("id")).append("</url>\n")
					.append("<thumbnail>").append(thumbnailUrl(v)).append("</thumbnail>\n")
					.append("<title>").append(Endpoints.esc(v.get("title"))).append("</title>\n")
					.append("<view>").append(v.num("views")).append("</view>\n")
					.append("<comment>").append(v.num("comments")).append("</comment>\n")
					.append("<mylist>").append(v.num("mylists")).append("</mylist>\n")
					.append("<length>").append(v.num("length")).append("</length>\n")
					.append("<time>").append(v.time("uploaded")).append("</time>\n</video>\n");
		return Res.xml(sb.append("</related_video>\n").toString());
	}

	// ---- public mylist ----

	/**
	 * GET http://www.nicovideo.jp/mylist/<id>: the mylist's page, a script with MylistGroup.preloadSingle(<id>, {one
	 * "\tkey: value," line each}) and Mylist.preload(<id>, [items]). A private list only for its owner (else 403).
	 */
	Res mylistPage(Req q) throws Exception {
		String id = q.rest.replaceAll("/.*$", "");
		Row list = data.find("mylists", "id", id);
		if (list == null) return Res.text(404, "text/html", "<html><body><p>マイリストが見つかりません</p></body></html>\n");
		Session s = site.session(q);
		if (list.num("public") != 1 && (s == null || !s.user.equals(list.get("user"))))
			return Res.text(403, "text/html", "<html><body><p>このマイリストは非公開です</p></body></html>\n");
		Row owner = data.find("users", "id", list.get("user"));
		JSONArray items = new JSONArray();
		for (Row m : data.select("mylist_items", "mylist", id)) {
			Row v = data.find("videos", "id", m.get("video"));
			if (v == null) continue;
			items.put(new JSONObject().put("item_type", 0).put("item_id", Long.parseLong(v.get("id").replaceAll("[^0-9]", "")))
					.put("description", m.get("memo")).put("create_time", m.time("added")).put("update_time", m.time("added"))
					.put("item_data", new JSONObject().put("video_id", v.get("id")).put("watch_id", v.get("id")).put("title", v.get("title"))
							.put("thumbnail_url", thumbnailUrl(v)).put("first_retrieve", v.time("uploaded")).put("update_time", v.time("uploaded"))
							.put("view_counter", String.valueOf(v.num("views"))).put("mylist_counter", String.valueOf(v.num("mylists")))
							.put("num_res", String.valueOf(v.num("comments"))).put("length_seconds", String.valueOf(v.num("length"))).put("deleted", "0")));
		}
		return Res.html("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\">\n"
				+ "<title>" + Endpoints.esc(list.get("name")) + "‐" + Endpoints.esc(owner == null ? "" : owner.get("nickname")) + "さんの公開マイリスト - ニコニコ動画</title>\n"
				+ "<script type=\"text/javascript\">\n"
				+ "MylistGroup.preloadSingle(" + id + ", {\n"
				+ "\tid: " + id + ",\n"
				+ "\tuser_id: " + list.get("user") + ",\n"
				+ "\tname: \"" + js(list.get("name")) + "\",\n"
				+ "\tdescription: \"" + js(list.get("description")) + "\",\n"
				+ "\tpublic: " + list.num("public") + ",\n"
				+ "\tdefault_sort: " + list.num("sort") + ",\n"
				+ "\tcreate_time: " + list.time("created") + ",\n"
				+ "\tuser_nickname: \"" + js(owner == null ? "" : owner.get("nickname")) + "\",\n"
				+ "});\n"
				+ "Mylist.preload(" + id + ", " + items + ");\n"
				+ "</script>\n</head>\n<body>\n<h1>" + Endpoints.esc(list.get("name")) + "</h1>\n</body></html>\n");
	}

	/** A text for a double-quoted script string of the page: HTML-escaped, line breaks as \n. */
	private static String js(String s) {
		return Endpoints.esc(s).replace("\\", "\\\\").replace("\r\n", "\\n").replace("\n", "\\n");
	}

	// ---- watch history ----

	/** GET http://www.nicovideo.jp/my/history: the session user's watch history page, newest first; no session: to the login page. */
	Res historyPage(Req q) {
		Session s = site.session(q);
		if (s == null) return Res.redirect("https://account.nicovideo.jp/login?site=niconico&next_url=%2Fmy%2Fhistory");
		List<Row> rows = data.select("history", "user", s.user);
		Collections.sort(rows, new Comparator<Row>() {
			public int compare(Row a, Row b) {
				return Long.compare(b.time("watched"), a.time("watched"));
			}
		});
		java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance(java.util.Locale.JAPAN);
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\">\n<title>視聴履歴 - ニコニコ動画</title>\n</head>\n<body>\n<div id=\"historyList\">\n");
		List<String> shown = new ArrayList<String>();
		for (Row h : rows) {
			Row v = data.find("videos", "id", h.get("video"));
			if (v == null || shown.contains(v.get("id"))) continue;
			shown.add(v.get("id"));
			String id = v.get("id"), title = Endpoints.esc(v.get("title"));
			sb.append("<div class=\"outer\" id=\"ch").append(id).append("\">\n")
					.append("<div class=\"section\">\n<div class=\"thumbContainer\">\n")
					.append("<a href=\"watch/").append(id).append("\"><img src=\"http://res.nimg.jp/img/common/video_loading.gif\" data-original=\"")
					.append(thumbnailUrl(v)).append("\" alt=\"\" class=\"video lazyimage\"></a>\n")
					.append("<span class=\"videoTime\">").append(minutes(v.num("length"))).append("</span>\n</div>\n")
					.append("<div class=\"ctrl\">\n<a href=\"#\" class=\"deleteBtn\" data-id=\"").append(id).append("\">削除</a>\n</div>\n")
					.append("<p class=\"posttime\">").append(japanese(h.time("watched"))).append(" 視聴<span>")
					.append(data.select("history", "user", s.user).stream().filter(x -> x.get("video").equals(id)).count()).append("回</span></p>\n")
					.append("<h5><a href=\"watch/").append(id).append("\">").append(title).append("</a></h5>\n")
					.append("<ul class=\"metadata\">\n")
					.append("<li class=\"play\">再生:").append(nf.format(v.num("views"))).append("</li>\n")
					.append("<li class=\"comment\">コメント:").append(nf.format(v.num("comments"))).append("</li>\n")
					.append("<li class=\"mylist\">マイリスト:<a href=\"/openlist/").append(id).append("\">").append(nf.format(v.num("mylists"))).append("</a></li>\n")
					.append("<li class=\"posttime\">").append(japanese(v.time("uploaded"))).append(" 投稿</li>\n")
					.append("</ul>\n</div>\n</div>\n");
		}
		if (shown.isEmpty()) sb.append("<p class=\"noHistory\">視聴履歴はありません。</p>\n");
		return Res.html(sb.append("</div>\n</body></html>\n").toString());
	}

	/** "yyyy年MM月dd日 HH:mm" (Japan time). */
	private static String japanese(long epochSeconds) {
		return SiteData.time(epochSeconds).replaceAll("^(\\d+)-(\\d+)-(\\d+) (\\d+:\\d+):\\d+$", "$1年$2月$3日 $4");
	}

	/**
	 * POST http://www.nicovideo.jp/my/history, form mode=delete, video_id (a video id, or "all"), token (the session's
	 * page token), innerPage: removes that video (or every one) from the session user's history. {"status":"ok"}, or
	 * {"status":"fail","error":{...}} for a bad token or a video not in the history.
	 */
	Res historyDelete(Req q) {
		Session s = site.account(q);
		if (s == null) return Res.json("{\"status\":\"fail\",\"error\":{\"code\":\"INVALIDTOKEN\",\"description\":\"不正なトークンです\"}}");
		if (!"delete".equals(q.param("mode"))) return Res.json("{\"status\":\"fail\",\"error\":{\"code\":\"PARAMERROR\",\"description\":\"不正なパラメータです\"}}");
		String video = String.valueOf(q.param("video_id"));
		List<Row> gone = "all".equals(video) ? data.select("history", "user", s.user) : new ArrayList<Row>();
		for (Row h : data.select("history", "user", s.user)) if (h.get("video").equals(video)) gone.add(h);
		if (gone.isEmpty() && !"all".equals(video)) return Res.json("{\"status\":\"fail\",\"error\":{\"code\":\"NOEXIST\",\"description\":\"履歴にありません\"}}");
		data.rows("history").removeAll(gone);
		return Res.json("{\"status\":\"ok\"}");
	}

	// ---- a user's uploaded videos ----

	/**
	 * GET http://www.nicovideo.jp/api/watch/uploadedvideo?user_id=: the user's videos, newest first.
	 * JSON {"status":"ok","list":[{id, title, thumbnail_url, length "m:ss", view_counter, num_res, mylist_counter,
	 * first_retrieve "yyyy-MM-dd HH:mm:ss"}]}; an unknown user: status fail.
	 */
	Res uploaded(Req q) throws Exception {
		String user = String.valueOf(q.query("user_id"));
		if (data.find("users", "id", user) == null) return Res.json("{\"status\":\"fail\",\"error\":{\"code\":\"NOT_FOUND\",\"description\":\"ユーザーが見つかりません\"}}");
		List<Row> videos = data.select("videos", "uploader", user);
		Collections.sort(videos, new Comparator<Row>() {
			public int compare(Row a, Row b) {
				return Long.compare(b.time("uploaded"), a.time("uploaded"));
			}
		});
		JSONArray list = new JSONArray();
		for (Row v : videos)
			list.put(new JSONObject().put("id", v.get("id")).put("title", v.get("title")).put("thumbnail_url", thumbnailUrl(v))
					.put("length", minutes(v.num("length"))).put("view_counter", v.num("views")).put("num_res", v.num("comments"))
					.put("mylist_counter", v.num("mylists")).put("first_retrieve", v.get("uploaded")));
		return Res.json(new JSONObject().put("status", "ok").put("list", list).toString());
	}
}
