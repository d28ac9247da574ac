// A stand-in for the video site (not the real site): the data of the site stand-in, read from stubs/site-data.txt,
// and its state at run time (sessions, login tickets). Used by SiteServer, which the README's start command and the
// tests start.
package site;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The site's data: named sections of rows (users, videos, mylists, ...), each row a map column → text.
 * File format (UTF-8): "[section]" starts a section, its next line names the columns (tab-separated), each further
 * line is a row (tab-separated cells; missing cells are ""; \t \n \\ are escapes). '#' lines and empty lines are
 * skipped. Times are "yyyy-MM-dd HH:mm:ss", Japan time.
 * The lists are live: handlers change them (add/remove rows, set cells) and later requests see the change.
 * Callers hold the lock of this object (the server does so around every request).
 */
public final class SiteData {

	/** One row of a section. */
	public static final class Row {
		private final Map<String, String> cells = new LinkedHashMap<String, String>();

		public String get(String column) {
			String v = cells.get(column);
			if (v == null) throw new IllegalArgumentException("no column " + column + " in " + cells.keySet());
			return v;
		}

		public int num(String column) {
			String v = get(column);
			return v.isEmpty() ? 0 : Integer.parseInt(v);
		}

		/** The cell as a time, in seconds since 1970. */
		public long time(String column) {
			return epoch(get(column));
		}

		public Row set(String column, Object value) {
			get(column);
			cells.put(column, String.valueOf(value));
			return this;
		}

		@Override
		public String toString() {
			return cells.toString();
		}
	}

	/** A logged-in session: the user_session cookie value, the user id and the page token ('hash') of the session. */
	public static final class Session {
		public final String token, user, hash;

		Session(String token, String user, String hash) {
			this.token = token;
			this.user = user;
			this.hash = hash;
		}
	}

	private final Map<String, List<String>> columns = new HashMap<String, List<String>>();
	private final Map<String, List<Row>> sections = new HashMap<String, List<Row>>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	/** Two-step login: ticket in the form's action → user id; trusted-device token → user id. */
	final Map<String, String> mfaTickets = new HashMap<String, String>(), trustedDevices = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	public static SiteData load(File file) throws IOException {
		SiteData d = new SiteData();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line, section = null;
			int n = 0;
			while ((line = in.readLine()) != null) {
				n++;
				if (line.trim().isEmpty() || line.startsWith("#")) continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1);
					d.sections.put(section, new ArrayList<Row>());
				} else if (section == null) {
					throw new IOException(file + ":" + n + ": row before any [section]");
				} else if (!d.columns.containsKey(section)) {
					d.columns.put(section, Arrays.asList(line.split("\t")));
				} else {
					String[] cells = line.split("\t", -1);
					if (cells.length > d.columns.get(section).size()) throw new IOException(file + ":" + n + ": more cells than columns");
					Row r = d.add(section);
					for (int i = 0; i < cells.length; i++) r.cells.put(d.columns.get(section).get(i), unescape(cells[i]));
				}
			}
		} finally {
			in.close();
		}
		return d;
	}

	/** The rows of a section (live list). */
	public List<Row> rows(String section) {
		List<Row> l = sections.get(section);
		if (l == null) throw new IllegalArgumentException("no section " + section);
		return l;
	}

	/** The rows of a section whose column holds the value (a copy). */
	public List<Row> select(String section, String column, String value) {
		List<Row> out = new ArrayList<Row>();
		for (Row r : rows(section)) if (r.get(column).equals(value)) out.add(r);
		return out;
	}

	/** The first row of a section whose column holds the value, or null. */
	public Row find(String section, String column, String value) {
		List<Row> l = select(section, column, value);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Appends a new row (all cells "") to a section and returns it. */
	public Row add(String section) {
		Row r = new Row();
		for (String c : columns.get(section)) r.cells.put(c, "");
		rows(section).add(r);
		return r;
	}

	public Session newSession(String userId) {
		Session s = new Session("user_session_" + userId + "_" + token(16), userId, userId + "-" + now() + "-" + token(20));
		sessions.put(s.token, s);
		return s;
	}

	/** The session of a user_session cookie value, or null. */
	public Session session(String token) {
		return token == null ? null : sessions.get(token);
	}

	/** A random hex string of n bytes. */
	public String token(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** "yyyy-MM-dd HH:mm:ss" (Japan time) → seconds since 1970. */
	public static long epoch(String time) {
		try {
			return format().parse(time).getTime() / 1000;
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad time " + time);
		}
	}

	/** Seconds since 1970 → "yyyy-MM-dd HH:mm:ss" (Japan time). */
	public static String time(long epochSeconds) {
		return format().format(new java.util.Date(epochSeconds * 1000));
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return f;
	}

	private static String unescape(String s) {
		if (s.indexOf('\\') < 0) return s;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char e = s.charAt(++i);
				sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
