// A stand-in for the video site (not the real site): the endpoints of the site stand-in (SiteServer), each computing
// its answer from the data (SiteData, stubs/site-data.txt) and the request.
package site;

import site.SiteData.Row;
import site.SiteData.Session;
import site.SiteServer.Req;
import site.SiteServer.Res;
import site.SiteServer.Router;

/**
 * The endpoints. To add one: a line in {@link #routes()} (method, host, path; a path ending in '*' matches by prefix
 * and leaves the rest in q.rest) and a method here that computes the answer. Requests run one at a time.
 */
final class Endpoints {

	/** How long the site keeps a login (seconds); the cookies say so in Max-Age. */
	static final long SESSION_AGE = 30L * 24 * 3600;

	private final SiteData data;

	Endpoints(SiteData data) {
		this.data = data;
	}

	Router routes() {
		return new ActionEndpoints(data).routes(new AccountEndpoints(data).routes(new PlayerEndpoints(data).routes(new ListEndpoints(data).routes(new Router()))))
				.add("POST", "account.nicovideo.jp", "/api/v1/login", this::login)
				.add("POST", "account.nicovideo.jp", "/mfa", this::mfa)
				.add("GET", "www.nicovideo.jp", "/my/", this::myPage);
	}

	// ---- sessions ----

	/** The session of the request's user_session cookie, or null. */
	Session session(Req q) {
		return data.session(q.cookie("user_session"));
	}

	/** The session of the request when its "token" parameter is that session's page token ('hash'), else null. */
	Session account(Req q) {
		Session s = session(q);
		return s != null && s.hash.equals(q.param("token")) ? s : null;
	}

	/** Logs the user in: a new session and its cookie on an answer that leads to the top page. */
	private Res loggedIn(Row user) {
		Session s = data.newSession(user.get("id"));
		return Res.redirect("https://www.nicovideo.jp/").cookie("user_session", s.token, SESSION_AGE);
	}

	// ---- account ----

	/**
	 * POST https://account.nicovideo.jp/api/v1/login?site=niconico, form mail_tel, password.
	 * Right password: the user_session cookie. Two-step user (a one-time code in the data) without a trusted-device
	 * cookie: a page with the form that takes the code. Else: back to the login page, no cookie.
	 */
	Res login(Req q) {
		Row user = data.find("users", "mail", String.valueOf(q.form("mail_tel")));
		if (user == null || !user.get("password").equals(q.form("password")))
			return Res.redirect("https://account.nicovideo.jp/login?site=niconico&message=cant_login");
		if (user.get("otp").isEmpty() || user.get("id").equals(data.trustedDevices.get(q.cookie("mfa_trusted_device_token"))))
			return loggedIn(user);
		String ticket = data.token(16);
		data.mfaTickets.put(ticket, user.get("id"));
		return mfaPage(ticket, "");
	}

	/**
	 * POST https://account.nicovideo.jp/mfa?ticket=..., form otp, is_mfa_trusted_device, device_name (the form of the
	 * two-step page). The right code logs in (and with is_mfa_trusted_device=true sets mfa_trusted_device_token, which
	 * lets later logins of that user skip the code); a wrong one shows the form again.
	 */
	Res mfa(Req q) {
		String userId = data.mfaTickets.get(String.valueOf(q.query("ticket")));
		if (userId == null) return Res.redirect("https://account.nicovideo.jp/login?site=niconico&message=mfa_expired");
		Row user = data.find("users", "id", userId);
		// The code is the fixed otp value of the user's row, so the same code passes on every
		// login, unlike the real site, whose one-time codes change from one login to the next.
		if (!user.get("otp").equals(q.form("otp"))) return mfaPage(q.query("ticket"), "確認コードが違います。");
		data.mfaTickets.remove(q.query("ticket"));
		Res res = loggedIn(user);
		if ("true".equals(q.form("is_mfa_trusted_device"))) {
			String device = data.token(20);
			data.trustedDevices.put(device, userId);
			res.cookie("mfa_trusted_device_token", device, SESSION_AGE);
		}
		return res;
	}

	private static Res mfaPage(String ticket, String error) {
		return Res.html("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\"><title>2段階認証 - niconico</title></head>\n"
				+ "<body>\n<h1>2段階認証</h1>\n<p class=\"error\">" + error + "</p>\n"
				+ "<p>確認コードを入力してください。</p>\n"
				+ "<form action=\"/mfa?ticket=" + ticket + "\" method=\"post\">\n"
				+ "<input type=\"text\" name=\"otp\" autocomplete=\"one-time-code\">\n"
				+ "<label><input type=\"checkbox\" name=\"is_mfa_trusted_device\" value=\"true\" checked>このデバイスを信頼する</label>\n"
				+ "<input type=\"text\" name=\"device_name\">\n"
				+ "<button type=\"submit\">ログイン</button>\n</form>\n</body></html>\n");
	}

	// ---- www ----

	/**
	 * GET https://www.nicovideo.jp/my/: the user's page with the session's page token, or to the login page; that
	 * redirect keeps the connection open unless the request asks to close it.
	 */
	Res myPage(Req q) {
		Session s = session(q);
		if (s == null) return Res.redirect("https://account.nicovideo.jp/login?site=niconico&next_url=%2Fmy%2F").header("Connection", "keep-alive");
		Row user = data.find("users", "id", s.user);
		return Res.html("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\">\n"
				+ "<title>" + esc(user.get("nickname")) + "さんのマイページ - ニコニコ動画</title>\n"
				+ "<script type=\"text/javascript\">\nvar Mypage_globals = {};\n"
				+ "\tMypage_globals.hash = '" + s.hash + "';\n"
				+ "\tMypage_globals.user_id = " + user.get("id") + ";\n</script>\n</head>\n<body>\n"
				+ "<h2>" + esc(user.get("nickname")) + "さんのマイページ</h2>\n"
				+ "<p>ID: " + user.get("id") + (user.num("premium") == 1 ? " プレミアム会員" : " 一般会員") + "</p>\n"
				+ "</body></html>\n");
	}

	// ---- helpers ----

	/** The JSON answer of a refused account API call. */
	static Res error(String code, String description) {
		return Res.json("{\"error\":{\"code\":\"" + code + "\",\"description\":" + PlayerEndpoints.js(description) + "},\"status\":\"fail\"}");
	}

	/** HTML/XML escape. */
	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
