/*
 * Stand-in for the app's server: one small HTTP server that answers every endpoint the app calls,
 * computing each answer from its own data, seeded from stubs/server/seed.txt.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class DranobexServer
{
	private static final String[] SOUNDS = { "lp", "rlc", "sc", "hp", "cb", "msc", "ckp" };
	private static final String PARTIAL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dranobex><status>OK-PARTIAL</status></dranobex>";

	private static class User
	{
		String name, password, email, code;
	}

	private static class Trap
	{
		int id, type, num;
		double lat, lng;
		String reporter, voter, address;
		Date lastVote;
	}

	private static class Point
	{
		String id, state, name, note, image;
		int type;
		double lat, lng;
		long time;
	}

	private static class Trip
	{
		String id, owner, status = "I", name, summary, privacy = "A", image;
		Date created = new Date();
		final LinkedHashMap<String, Point> points = new LinkedHashMap<String, Point>();
	}

	private static class Reply
	{
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body)
		{
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private final HttpServer http;
	private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private final Random random = new Random();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<Integer, Trap> traps = new LinkedHashMap<Integer, Trap>();
	/** voter, reporter of the trap, Y or N */
	private final List<String[]> votes = new ArrayList<String[]>();
	private final Map<String, Trip> trips = new LinkedHashMap<String, Trip>();
	/** colour, then lat,lng pairs */
	private final List<String[]> paths = new ArrayList<String[]>();
	/** id, name, description, author, updated, version */
	private final List<String[]> themes = new ArrayList<String[]>();
	/** name, address, lat, lng, phone */
	private final List<String[]> places = new ArrayList<String[]>();
	private final Map<String, String> prefs = new LinkedHashMap<String, String>();
	private String[] launch = { "0" };
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final List<String> feedback = new ArrayList<String>();
	private final List<String> traces = new ArrayList<String>();
	private int nextTrapId = 1;

	public DranobexServer(int port) throws IOException
	{
		for (String line : Files.readAllLines(new File("stubs/server/seed.txt").toPath(), StandardCharsets.UTF_8))
		{
			if (line.length() > 0 && !line.startsWith("#"))
				seed(line.split("\\|", -1));
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	private void seed(String[] f)
	{
		String[] rest = Arrays.copyOfRange(f, 1, f.length);
		switch (f[0])
		{
		case "user":
			User u = new User();
			u.name = f[1];
			u.password = f[2];
			u.email = f[3];
			users.put(u.name, u);
			break;
		case "trap":
			Trap t = new Trap();
			t.id = Integer.parseInt(f[1]);
			t.lat = Double.parseDouble(f[2]);
			t.lng = Double.parseDouble(f[3]);
			t.type = Integer.parseInt(f[4]);
			t.num = Integer.parseInt(f[5]);
			t.reporter = f[6];
			t.voter = f[7];
			t.lastVote = date(f[8]);
			t.address = f[9];
			traps.put(t.id, t);
			nextTrapId = Math.max(nextTrapId, t.id + 1);
			break;
		case "vote":
			votes.add(new String[] { f[1], traps.get(Integer.valueOf(f[2])).reporter, f[3] });
			break;
		case "trip":
			Trip trip = new Trip();
			trip.id = f[1];
			trip.owner = f[2];
			trip.status = f[3];
			trip.name = f[4];
			trip.summary = f[5];
			trip.privacy = f[6];
			trip.created = date(f[7]);
			trips.put(trip.id, trip);
			break;
		case "point":
			Point p = new Point();
			p.id = f[2];
			p.type = Integer.parseInt(f[3]);
			p.state = f[4].isEmpty() ? null : f[4];
			p.lat = Double.parseDouble(f[5]);
			p.lng = Double.parseDouble(f[6]);
			p.time = Long.parseLong(f[7]);
			p.name = f[8].isEmpty() ? null : f[8];
			p.note = f[9].isEmpty() ? null : f[9];
			trips.get(f[1]).points.put(p.id, p);
			break;
		case "path":
			paths.add(rest);
			break;
		case "theme":
			themes.add(rest);
			break;
		case "place":
			places.add(rest);
			break;
		case "prefs":
			for (String pref : rest)
				prefs.put(pref.substring(0, pref.indexOf('=')), pref.substring(pref.indexOf('=') + 1));
			break;
		case "launch":
			launch = rest;
			break;
		default:
			throw new IllegalArgumentException("Unknown seed record " + f[0]);
		}
	}

	public void start()
	{
		http.start();
	}

	public void stop()
	{
		http.stop(0);
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + getPort();
	}

	/** For tests: the traps held now. */
	public synchronized int getTrapCount()
	{
		return traps.size();
	}

	/** For tests: the num of a trap, -1 when there is no such trap. */
	public synchronized int getTrapNum(int trapId)
	{
		Trap t = traps.get(trapId);
		return t == null ? -1 : t.num;
	}

	/** For tests: the confirmation code the user has to log in with, null once confirmed. */
	public synchronized String getConfirmationCode(String userName)
	{
		User u = users.get(userName);
		return u == null ? null : u.code;
	}

	/** For tests: a trip as the trip list shows it, null when there is no such trip. */
	public synchronized String getTrip(String tripId)
	{
		Trip t = trips.get(tripId);
		return t == null ? null : tripXml(t);
	}

	/** For tests: the params of each feedback received. */
	public synchronized List<String> getFeedback()
	{
		return new ArrayList<String>(feedback);
	}

	/** For tests: each crash upload as "tag: trace". */
	public synchronized List<String> getTraces()
	{
		return new ArrayList<String>(traces);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		Reply reply;
		try
		{
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this)
			{
				reply = answer(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
						ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Content-Type"), body);
			}
		}
		catch (RuntimeException e)
		{
			reply = xml(error("Invalid request: " + e));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(reply.body);
		}
	}

	private Reply answer(String path, Map<String, String> q, String method, String contentType, byte[] body)
	{
		switch (path)
		{
		case "/maps/api/staticmap":
			String[] size = q.get("size").split("x");
			// Only size is read here, capped at 1024, and center and zoom are ignored, unlike the
			// Google Static Maps API, which draws the map around center at that zoom.
			return new Reply(200, "image/png", png(Math.min(1024, Integer.parseInt(size[0])), Math.min(1024, Integer.parseInt(size[1]))));
		case "/search/local":
			return json(search(q.getOrDefault("q", ""), Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")), Double.parseDouble(q.get("radius"))));
		case "/route":
			return json(route(q.get("from"), q.get("to")));
		case "/rest/web.php":
			return xml(stats(q.get("uname")));
		case "/files/trace/upload.php":
			Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
			traces.add(form.get("tag") + ": " + form.get("trace"));
			return new Reply(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
		case "/forgot-password.php":
			return forgotPassword(method, query(new String(body, StandardCharsets.UTF_8)).get("email"));
		}
		if (path.startsWith("/themes/"))
			return sound(path);
		if (images.containsKey(path))
			return new Reply(200, "image/jpeg", images.get(path));
		if (!path.startsWith("/api"))
			return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));

		// the XML API: a dranobex body, in the part "xml" of a multipart body with an "image" part
		byte[] image = null;
		String xml = new String(body, StandardCharsets.UTF_8);
		if (contentType != null && contentType.startsWith("multipart/"))
		{
			Map<String, byte[]> parts = multipart(body, contentType);
			xml = new String(parts.get("xml"), StandardCharsets.UTF_8);
			image = parts.get("image");
		}
		String auth = section(xml, "auth");
		String params = section(xml, "params");
		User login = users.get(val(auth, "uname"));
		if (login != null && !login.password.equals(val(auth, "hash")))
			login = null;
		User user = login == null || login.code != null ? null : login;
		switch (path)
		{
		case "/api/checkLogin.php":
			return xml(checkLogin(login, val(auth, "code")));
		case "/api/resend.php":
			return xml(resend(login));
		case "/api/signup.php":
			return xml(signup(params));
		case "/api/alrtserv.php":
			return xml(trapsInArea(num(params, "lat"), num(params, "lng"), num(params, "radius")));
		case "/api/patrol.php":
			return xml(patrol(num(params, "lat"), num(params, "lng"), num(params, "radius")));
		case "/api/themes2.php":
			return xml(themes());
		case "/api.php":
			feedback.add(params);
			return xml(ok(el("received", feedback.size())));
		}
		if (user == null)
			return xml(error("Invalid user name or password"));
		switch (path)
		{
		case "/api/getmprefs.php":
			StringBuilder s = new StringBuilder(el("uname", user.name));
			for (Map.Entry<String, String> pref : prefs.entrySet())
				s.append(el(pref.getKey(), pref.getValue()));
			return xml(ok(s.toString()));
		case "/api/launchmessage.php":
			return xml(ok(el("display", launch[0]) + ("1".equals(launch[0]) ? el("title", launch[1]) + el("message", launch[2]) : "")));
		case "/api/trapservid.php":
			return xml(report(user, (int) num(params, "typeid"), num(params, "lat"), num(params, "lng")));
		case "/api/vote.php":
			return xml(vote(user, (int) num(params, "trapid"), val(params, "vote")));
		case "/api/deltrap.php":
			return xml(deleteTrap(user, (int) num(params, "trapid")));
		case "/api/trip.php":
			return xml(trip(user, params, image));
		}
		return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	// ---- session

	private String checkLogin(User u, String code)
	{
		if (u == null)
			return error("Invalid user name or password");
		if (u.code != null)
		{
			if (code == null)
				return PARTIAL;
			if (!code.equals(u.code))
				return error("Invalid confirmation code");
			u.code = null;
		}
		return ok(el("uname", u.name) + el("email", u.email));
	}

	private String resend(User u)
	{
		if (u == null)
			return error("Invalid user name or password");
		if (u.code == null)
			return error("The account of " + u.name + " is already confirmed");
		u.code = newCode();
		return ok(el("uname", u.name) + el("resent", "1"));
	}

	private String signup(String params)
	{
		String email = val(params, "email"), name = val(params, "uname"), password = val(params, "pwd");
		if (name == null || name.isEmpty() || email == null || email.isEmpty())
			return error("Please give a user name and an e-mail address");
		if (password == null || password.length() < 6 || password.length() > 20)
			return error("Password length must be between 6-20 characters");
		for (User other : users.values())
		{
			if (other.email.equalsIgnoreCase(email))
				return error("The email address " + email + " is already registered");
		}
		if (users.containsKey(name))
			return error("The user name " + name + " is already taken");
		if (!"1".equals(val(params, "agree")))
			return error("Please agree to the terms of use");
		User u = new User();
		u.name = name;
		u.password = password;
		u.email = email;
		u.code = newCode();
		users.put(name, u);
		return PARTIAL;
	}

	private String newCode()
	{
		return String.format("%06d", random.nextInt(1000000));
	}

	// ---- traps

	private String trapsInArea(double lat, double lng, double radiusMiles)
	{
		StringBuilder s = new StringBuilder();
		for (Trap t : traps.values())
		{
			if (miles(lat, lng, t.lat, t.lng) <= radiusMiles)
				s.append("<marker>").append(el("id", t.id)).append(el("lat", t.lat)).append(el("lng", t.lng))
						.append(el("typeid", t.type)).append(el("num", t.num)).append(el("ouname", t.reporter))
						.append(el("luname", t.voter)).append(el("lvote", df.format(t.lastVote))).append(el("address", t.address))
						.append("</marker>");
		}
		return ok(wrap("markers", s));
	}

	private String report(User u, int type, double lat, double lng)
	{
		if (type < 0 || type > 6)
			return error("Unknown trap type " + type);
		Trap t = new Trap();
		t.id = nextTrapId++;
		t.type = type;
		t.lat = lat;
		t.lng = lng;
		t.num = 1;
		t.reporter = u.name;
		t.voter = u.name;
		t.lastVote = new Date();
		t.address = String.format(Locale.US, "%.4f, %.4f", lat, lng);
		traps.put(t.id, t);
		return ok(el("id", t.id));
	}

	private String vote(User u, int trapId, String vote)
	{
		Trap t = traps.get(trapId);
		if (t == null)
			return error("Unknown trap " + trapId);
		if (!"Y".equals(vote) && !"N".equals(vote))
			return error("A vote is Y or N");
		t.num += "Y".equals(vote) ? 1 : -1;
		t.voter = u.name;
		t.lastVote = new Date();
		votes.add(new String[] { u.name, t.reporter, vote });
		return ok(el("id", t.id) + el("num", t.num));
	}

	private String deleteTrap(User u, int trapId)
	{
		Trap t = traps.get(trapId);
		if (t == null)
			return error("Unknown trap " + trapId);
		if (!t.reporter.equals(u.name))
			return error("Only the user who reported a trap can remove it");
		traps.remove(trapId);
		return ok(el("id", trapId));
	}

	private String stats(String name)
	{
		if (!users.containsKey(name))
			return error("Unknown user " + name);
		int reported = 0, mine = 0, yes = 0;
		for (Trap t : traps.values())
			reported += t.reporter.equals(name) ? 1 : 0;
		for (String[] v : votes)
		{
			mine += v[0].equals(name) ? 1 : 0;
			yes += v[1].equals(name) && "Y".equals(v[2]) ? 1 : 0;
		}
		return ok("<reported>" + el("count", reported) + "</reported><my_trap_votes>" + el("count", mine)
				+ "</my_trap_votes><votes_on_my_traps>" + el("Y", yes) + "</votes_on_my_traps>");
	}

	// ---- trips and patrol paths

	private String trip(User u, String params, byte[] image)
	{
		String cmd = val(params, "cmd"), id = val(params, "obj");
		if ("listtrips".equals(cmd))
		{
			StringBuilder s = new StringBuilder();
			for (Trip t : trips.values())
			{
				if (t.owner.equals(u.name))
					s.append(tripXml(t));
			}
			return ok(wrap("trips", s));
		}
		Trip t = trips.get(id);
		if (t == null && "updatetrip".equals(cmd) && id != null)
		{
			t = new Trip();
			t.id = id;
			t.owner = u.name;
			trips.put(id, t);
		}
		if (t == null || !t.owner.equals(u.name))
			return error("Unknown trip " + id);
		switch (cmd)
		{
		case "getpoints":
			StringBuilder s = new StringBuilder();
			for (Point p : t.points.values())
			{
				if (val(params, "radius") == null || miles(num(params, "lat"), num(params, "lng"), p.lat, p.lng) <= num(params, "radius"))
					s.append("<point>").append(el("pointid", p.id)).append(el("type", p.type)).append(el("state", p.state))
							.append(el("lat", p.lat)).append(el("lng", p.lng)).append(el("name", p.name)).append(el("time", p.time))
							.append(el("value", p.type == 2 && p.image != null ? getBaseUrl() + p.image : p.note)).append("</point>");
			}
			return ok(wrap("points", s));
		case "uploadpoints":
			List<String> points = all(params, "point");
			for (String point : points)
				putPoint(t, point, null);
			return ok(el("obj", id) + el("count", points.size()));
		case "addpoint":
			return ok(el("pointid", putPoint(t, section(params, "point"), image).id));
		case "updatetrip":
			t.name = val(params, "name") == null ? t.name : val(params, "name");
			t.summary = val(params, "summary") == null ? t.summary : val(params, "summary");
			t.privacy = val(params, "privacy") == null ? t.privacy : val(params, "privacy");
			if (val(params, "status") != null)
			{
				t.status = val(params, "status");
				// at most one trip of a user is visible or recording
				for (Trip other : trips.values())
				{
					if (other != t && other.owner.equals(u.name) && !"I".equals(t.status))
						other.status = "I";
				}
			}
			if (image != null)
			{
				t.image = "/img/trip-" + id + ".jpg";
				images.put(t.image, image);
			}
			return ok(el("id", id));
		case "deletetrip":
			trips.remove(id);
			return ok("");
		}
		return error("Unknown command " + cmd);
	}

	/** Adds the point or replaces the one with its id; a picture is stored and served back. */
	private Point putPoint(Trip t, String xml, byte[] image)
	{
		Point p = new Point();
		p.id = val(xml, "pointid");
		p.type = (int) num(xml, "type");
		p.state = val(xml, "state");
		p.name = val(xml, "name");
		p.note = val(xml, "value");
		p.lat = num(xml, "lat");
		p.lng = num(xml, "lng");
		p.time = Long.parseLong(val(xml, "time"));
		Point old = t.points.get(p.id);
		p.image = old == null ? null : old.image;
		if (image != null)
		{
			p.image = "/img/point-" + p.id + ".jpg";
			images.put(p.image, image);
		}
		t.points.put(p.id, p);
		return p;
	}

	private String tripXml(Trip t)
	{
		int notes = 0;
		Point origin = null;
		for (Point p : t.points.values())
		{
			notes += p.type == 0 ? 0 : 1;
			origin = origin == null && p.type == 0 ? p : origin;
		}
		return "<trip>" + el("id", t.id) + el("status", t.status) + el("name", t.name) + el("summary", t.summary)
				+ el("image", t.image == null ? null : getBaseUrl() + t.image) + el("privacy", t.privacy)
				+ el("created_at", df.format(t.created)) + el("lat", origin == null ? 0 : origin.lat)
				+ el("lng", origin == null ? 0 : origin.lng) + el("data_count", notes)
				+ el("points_count", t.points.size() - notes) + "</trip>";
	}

	private String patrol(double lat, double lng, double radiusMiles)
	{
		StringBuilder s = new StringBuilder();
		for (String[] path : paths)
		{
			boolean near = false;
			StringBuilder points = new StringBuilder();
			for (String point : path[1].split(";"))
			{
				String[] ll = point.split(",");
				near |= miles(lat, lng, Double.parseDouble(ll[0]), Double.parseDouble(ll[1])) <= radiusMiles;
				points.append("<point>").append(el("color", path[0])).append(el("lat", ll[0])).append(el("lng", ll[1])).append("</point>");
			}
			if (near)
				s.append("<path>").append(points).append("</path>");
		}
		return ok(wrap("paths", s));
	}

	// ---- sound themes

	private String themes()
	{
		StringBuilder s = new StringBuilder();
		for (String[] t : themes)
		{
			s.append("<theme>").append(el("id", t[0])).append(el("name", t[1])).append(el("description", t[2]))
					.append(el("author", t[3])).append(el("created_at", t[4])).append(el("updated_at", t[4]))
					.append(el("version", t[5])).append("<links>");
			for (String sound : SOUNDS)
				s.append(el(sound, getBaseUrl() + "/themes/" + t[0] + "/" + sound + ".wav"));
			s.append("</links></theme>");
		}
		return ok(wrap("themes", s));
	}

	/** /themes/{id}/{sound}.wav: a short tone, its pitch by theme and trap type. */
	private Reply sound(String path)
	{
		String[] p = path.split("/");
		int type = p.length == 4 ? Arrays.asList(SOUNDS).indexOf(p[3].replace(".wav", "")) : -1;
		for (String[] t : themes)
		{
			if (type >= 0 && t[0].equals(p[2]))
			{
				int rate = 8000, n = rate / 4;
				double hz = 300 + 100 * type + 40 * Integer.parseInt(t[0]);
				ByteArrayOutputStream wav = new ByteArrayOutputStream();
				wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
				wav.writeBytes(le(36 + n, 4));
				wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
				wav.writeBytes(le(16, 4));
				wav.writeBytes(le(1, 2));
				wav.writeBytes(le(1, 2));
				wav.writeBytes(le(rate, 4));
				wav.writeBytes(le(rate, 4));
				wav.writeBytes(le(1, 2));
				wav.writeBytes(le(8, 2));
				wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
				wav.writeBytes(le(n, 4));
				for (int i = 0; i < n; i++)
					wav.write((int) (128 + 60 * Math.sin(2 * Math.PI * hz * i / rate)));
				return new Reply(200, "audio/wav", wav.toByteArray());
			}
		}
		return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] le(int value, int bytes)
	{
		byte[] b = new byte[bytes];
		for (int i = 0; i < bytes; i++)
			b[i] = (byte) (value >> (8 * i));
		return b;
	}

	// ---- services that are not the XML API

	/** A plain map picture: a light ground, a road through the middle and a red centre mark. */
	private static byte[] png(int w, int h)
	{
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				boolean mark = Math.abs(x - w / 2) < 4 && Math.abs(y - h / 2) < 4;
				boolean road = Math.abs(y - h / 2) < 3 || Math.abs(x - w / 2) < 3;
				int rgb = mark ? 0xD03030 : road ? 0xFFFFFF : 0xE8E4D8;
				int i = y * (1 + 3 * w) + 1 + 3 * x;
				raw[i] = (byte) (rgb >> 16);
				raw[i + 1] = (byte) (rgb >> 8);
				raw[i + 2] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished())
			z.write(buf, 0, deflater.deflate(buf));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.writeBytes(be(w));
		header.writeBytes(be(h));
		header.writeBytes(new byte[] { 8, 2, 0, 0, 0 });
		chunk(png, "IHDR", header.toByteArray());
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data)
	{
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		png.writeBytes(be(data.length));
		png.writeBytes(t);
		png.writeBytes(data);
		png.writeBytes(be((int) crc.getValue()));
	}

	private static byte[] be(int v)
	{
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	private String search(String query, double lat, double lng, double radiusKm)
	{
		StringBuilder s = new StringBuilder();
		for (String[] p : places)
		{
			double plat = Double.parseDouble(p[2]), plng = Double.parseDouble(p[3]);
			if ((p[0] + " " + p[1]).toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US)) && miles(lat, lng, plat, plng) * 1.609344 <= radiusKm)
			{
				s.append(s.length() == 0 ? "" : ",").append("{\"titleNoFormatting\":").append(str(URLEncoder.encode(p[0], StandardCharsets.UTF_8)))
						.append(",\"streetAddress\":").append(str(URLEncoder.encode(p[1], StandardCharsets.UTF_8)))
						.append(",\"lat\":\"").append(p[2]).append("\",\"lng\":\"").append(p[3]).append("\",\"staticMapUrl\":")
						.append(str(getBaseUrl() + "/maps/api/staticmap?center=" + p[2] + "," + p[3] + "&zoom=15&size=320x160"));
				if (!p[4].isEmpty())
					s.append(",\"phoneNumbers\":[{\"type\":\"main\",\"number\":").append(str(p[4])).append("}]");
				s.append("}");
			}
		}
		return "{\"responseStatus\":200,\"responseData\":{\"results\":[" + s + "]}}";
	}

	/** A straight route: start, a few line points, arrival. */
	private String route(String from, String to)
	{
		double[] a = latLng(from), b = latLng(to);
		if (a == null || b == null)
			return "{\"error\":" + str("From and to must be given as lat,lon") + "}";
		double km = miles(a[0], a[1], b[0], b[1]) * 1.609344;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i <= 4; i++)
		{
			String description = i == 0 ? "Head straight to " + to : i == 4 ? "Arrive at " + to : "";
			s.append(i == 0 ? "" : ",").append("{\"lat\":").append(a[0] + (b[0] - a[0]) * i / 4).append(",\"lng\":")
					.append(a[1] + (b[1] - a[1]) * i / 4).append(",\"description\":").append(str(description))
					.append(",\"type\":\"").append(i == 0 || i == 4 ? "step" : "poly").append("\"}");
		}
		return "{\"summary\":" + str("Straight line from " + from + " to " + to) + ",\"distance\":\""
				+ String.format(Locale.US, "%.1f km", km) + "\",\"time\":\"" + Math.round(km / 50 * 60) + " mins\",\"points\":[" + s + "]}";
	}

	private static double[] latLng(String s)
	{
		try
		{
			String[] ll = s.split(",");
			return new double[] { Double.parseDouble(ll[0]), Double.parseDouble(ll[1]) };
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private Reply forgotPassword(String method, String email)
	{
		String text = "<form method=\"post\">E-mail: <input name=\"email\"> <input type=\"submit\" value=\"Reset password\"></form>";
		if ("POST".equals(method))
		{
			text = "No account uses " + esc(email) + ".";
			for (User u : users.values())
			{
				if (u.email.equalsIgnoreCase(email))
					text = "A link to reset the password of " + esc(u.name) + " was sent to " + esc(email) + ".";
			}
		}
		return new Reply(200, "text/html; charset=utf-8",
				("<html><head><title>Forgot password</title></head><body><h1>Forgot password</h1><p>" + text + "</p></body></html>")
						.getBytes(StandardCharsets.UTF_8));
	}

	// ---- reading requests and writing replies

	private static String ok(String data)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dranobex><status>OK</status>"
				+ (data.isEmpty() ? "<data/>" : "<data>" + data + "</data>") + "</dranobex>";
	}

	private static String error(String text)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dranobex><status>ERROR</status><error>" + esc(text) + "</error></dranobex>";
	}

	private static Reply xml(String xml)
	{
		return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply json(String json)
	{
		return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	/** An element, left out when the value is null. */
	private static String el(String name, Object value)
	{
		return value == null ? "" : "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	private static String wrap(String name, CharSequence content)
	{
		return content.length() == 0 ? "<" + name + "/>" : "<" + name + ">" + content + "</" + name + ">";
	}

	private static String esc(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String str(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** The content of every element of that name, in document order. */
	private static List<String> all(String xml, String name)
	{
		List<String> found = new ArrayList<String>();
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml == null ? "" : xml);
		while (m.find())
			found.add(m.group(1));
		return found;
	}

	/** The raw content of the first element of that name, "" when there is none. */
	private static String section(String xml, String name)
	{
		List<String> found = all(xml, name);
		return found.isEmpty() ? "" : found.get(0);
	}

	/** The text of the first element of that name, null when there is none. */
	private static String val(String xml, String name)
	{
		List<String> found = all(xml, name);
		return found.isEmpty() ? null : found.get(0).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static double num(String xml, String name)
	{
		return Double.parseDouble(val(xml, name));
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static Map<String, byte[]> multipart(byte[] body, String contentType)
	{
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, marker, 0);
		while (start >= 0)
		{
			int next = indexOf(body, marker, start + marker.length);
			int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || content < 0 || content > next)
				break;
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, start, content - start, StandardCharsets.ISO_8859_1));
			if (name.find())
				parts.put(name.group(1), Arrays.copyOfRange(body, content + 4, next - 2));
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		for (int i = from; i <= data.length - pattern.length; i++)
		{
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	private Date date(String text)
	{
		try
		{
			return df.parse(text);
		}
		catch (java.text.ParseException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	private static double miles(double lat1, double lng1, double lat2, double lng2)
	{
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Starts the server alone on the port given (default 8080) and prints its base URL. */
	public static void main(String[] args) throws IOException
	{
		DranobexServer server = new DranobexServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println("Dranobex server at " + server.getBaseUrl());
	}
}
