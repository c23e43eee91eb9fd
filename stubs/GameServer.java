/*
 * A stand-in for the game's online server, written from the client's calls alone (the request
 * builders and reply parsers in GameEngine and GameResources.fetchUrlBytes). It keeps its state
 * (hardware ids, guests, accounts, puzzles, ratings, medals) in memory only: a restart forgets it.
 *
 * Run: java stubs/GameServer.java [port]   (JDK 17, single-file launch; listens on 127.0.0.1)
 * Port: the first argument, else -Dgameserver.port, else $GAMESERVER_PORT, else 8765.
 * Reply charset: -Dgameserver.charset or $GAMESERVER_CHARSET, else UTF-8 (the client decodes a
 * reply with its platform's default charset: UTF-8 on a current desktop JVM running the emulator,
 * often ISO-8859-1 on a phone).
 * Point the JAD's Server-URL at http://127.0.0.1:<port>/ and set Online-Enabled: 1.
 *
 * Request: <any path>?<N>|pqrs|<hw>|<SERVICE>|<method>|<args...>; everything after the first '?'
 * is percent-decoded once (no '+' to space), read as UTF-8 or else ISO-8859-1, and split on '|'.
 * Reply: always 200 text/plain, "<N>|INTEGER|<n>", "<N>|OBJECT~p1~p2...",
 * "<N>|ARRAY|OBJECT|<count>|e1|...", or "<N>|ERROR|<code>|<message>".
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer {

	static final int MIN_AGE = 13;
	static final int MAX_ROWS = 20;
	static final Charset CHARSET = Charset.forName(System.getProperty("gameserver.charset", System.getenv().getOrDefault("GAMESERVER_CHARSET", "UTF-8")));

	/** An error reply; tail is everything after "<N>|". */
	static class Fail extends Exception {
		final String tail;
		Fail(String tail) { super(tail); this.tail = tail; }
	}

	static class User {
		int id;
		boolean account;
		String lang = "en", email = "", password = "", persona = "", dob = "";
		boolean optIn;
		int guestId;
		Map<Integer, Integer> votes = new HashMap<>();
		Map<Integer, Integer> medals = new HashMap<>();
	}

	static class Puzzle {
		int id, type, a, b, t, likes, dislikes, plays;
		User author;
		String name, hex, created;
	}

	final Map<String, Integer> hardware = new HashMap<>();
	final Map<Integer, User> users = new HashMap<>();
	final Map<String, User> byEmail = new HashMap<>();
	final Map<Integer, Puzzle> puzzles = new LinkedHashMap<>();
	final Random random = new Random();
	int nextUser = 1, nextPuzzle = 1;

	public static void main(String[] args) throws IOException {
		String port = args.length > 0 ? args[0] : System.getProperty("gameserver.port", System.getenv().getOrDefault("GAMESERVER_PORT", "8765"));
		ServerSocket listener = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getByName("127.0.0.1"));
		ExecutorService pool = Executors.newFixedThreadPool(4);
		GameServer server = new GameServer();
		System.out.println("game server stand-in on http://127.0.0.1:" + listener.getLocalPort() + "/");
		while (true) {
			Socket socket = listener.accept();
			pool.execute(() -> server.serve(socket));
		}
	}

	/** Minimal HTTP/1.x: reads the request line and headers, skips any body, answers and closes. */
	void serve(Socket socket) {
		try (socket) {
			socket.setSoTimeout(10000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String line = readLine(in);
			if (line == null) {
				return;
			}
			int length = 0;
			for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
				if (header.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(header.substring(15).trim());
				}
			}
			in.skipNBytes(Math.min(length, 65536));
			int first = line.indexOf(' '), last = line.lastIndexOf(' ');
			String target = first < 0 ? "" : last > first ? line.substring(first + 1, last) : line.substring(first + 1);
			int query = target.indexOf('?');
			String[] fields = query < 0 ? new String[0] : decode(target.substring(query + 1)).split("\\|", -1);
			String reply = answer(fields);
			System.out.println((fields.length > 4 ? fields[3] + "." + fields[4] : "?") + " -> " + reply);
			byte[] body = reply.getBytes(CHARSET);
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=" + CHARSET.name() + "\r\nContent-Length: " + body.length
					+ "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		} catch (IOException | RuntimeException e) {
			System.out.println("connection dropped: " + e);
		}
	}

	/** One line of the request head, its bytes kept as ISO-8859-1 chars; null at end of stream. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			}
			if (c != '\r' && line.size() < 65536) {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/** Percent-decodes once ('+' stays '+'); UTF-8 if the bytes are valid UTF-8, else ISO-8859-1. */
	static String decode(String raw) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c == '%' && i + 2 < raw.length() && Character.digit(raw.charAt(i + 1), 16) >= 0 && Character.digit(raw.charAt(i + 2), 16) >= 0) {
				bytes.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				bytes.write(c);
			}
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
		} catch (CharacterCodingException e) {
			return bytes.toString(StandardCharsets.ISO_8859_1);
		}
	}

	/** Fields: [0] N, [1] pqrs, [2] hw, [3] service, [4] method, [5..] arguments. */
	synchronized String answer(String[] f) {
		String n = f.length > 0 && !f[0].isEmpty() ? clean(f[0]) : "0";
		if (f.length < 5) {
			return n + "|ERROR|-1|malformed request";
		}
		String[] a = new String[f.length - 5];
		System.arraycopy(f, 5, a, 0, a.length);
		try {
			switch (f[3] + "." + f[4]) {
				case "HW.getHardwareIdByDeviceAndCarrier": return n + "|" + hardwareId(a);
				case "JEUSERA.isMinAgeByHardwareId": return n + "|" + isMinAge(a);
				case "JEUSERA.guestLogin": return n + "|" + guestLogin(a);
				case "JEUSERA.accountNucleusRegister": return n + "|" + register(a);
				case "JEUSERA.accountNucleusLogin": return n + "|" + login(a);
				case "JEUSERA.updateNucleusAccount": return n + "|" + updateAccount(a);
				case "JEUSERA.forgotPassword": return n + "|" + forgotPassword(a);
				case "PQRSMGR.postPuzzle": return n + "|" + postPuzzle(a);
				case "PQRSMGR.getPuzzle": return n + "|" + record(puzzleById(a[0]), true);
				case "PQRSMGR.getPuzzleByPuzzleName": return n + "|" + record(puzzleByName(String.join("|", a)), true);
				case "PQRSMGR.getMyPuzzles": return n + "|" + myPuzzles(a);
				case "PQRSMGR.getRandomPuzzles": return n + "|" + randomPuzzles(a);
				case "PQRSMGR.getPQRSPuzzles": return n + "|" + sortedPuzzles(a);
				case "PQRSMGR.getPuzzlesByUsername": return n + "|" + puzzlesByUsername(a);
				case "PQRSMGR.rateMultiplePuzzles": return n + "|" + ratePuzzles(a);
				case "PQRSMGR.postGetScores": return n + "|" + postScores(a);
				default: return n + "|ERROR|-1|unknown method";
			}
		} catch (Fail e) {
			return n + "|" + e.tail;
		} catch (RuntimeException e) {
			return n + "|ERROR|-1|bad arguments";
		}
	}

	static Fail error(int code, String message) {
		return new Fail("ERROR|" + code + "|" + message);
	}

	/** Strips the reply separators and control characters from echoed text. */
	static String clean(String s) {
		return s.replaceAll("[|~\\p{Cntrl}]", "");
	}

	static String join(String[] a, int from, int to) {
		return String.join("|", java.util.Arrays.copyOfRange(a, from, to));
	}

	String hardwareId(String[] a) {
		String key = Integer.parseInt(a[0]) + "/" + Integer.parseInt(a[1]);
		return "INTEGER|" + hardware.computeIfAbsent(key, k -> hardware.size() + 1);
	}

	/** MMDDYYYY, a real date not in the future; otherwise -1059. */
	static LocalDate birthDate(String mmddyyyy) throws Fail {
		try {
			LocalDate date = LocalDate.of(Integer.parseInt(mmddyyyy.substring(4, 8)), Integer.parseInt(mmddyyyy.substring(0, 2)), Integer.parseInt(mmddyyyy.substring(2, 4)));
			if (mmddyyyy.length() == 8 && date.getYear() >= 1880 && !date.isAfter(LocalDate.now())) {
				return date;
			}
		} catch (RuntimeException e) {
		}
		throw error(-1059, "invalid date of birth");
	}

	static boolean oldEnough(LocalDate born) {
		return !born.plusYears(MIN_AGE).isAfter(LocalDate.now());
	}

	String isMinAge(String[] a) throws Fail {
		return "INTEGER|" + (oldEnough(birthDate(a[0])) ? 1 : 0);
	}

	String guestLogin(String[] a) {
		int id = Integer.parseInt(a[0]);
		User user = users.get(id);
		if (user == null) {
			// a guest id this server has not seen (from before a restart) is taken over as it is
			user = new User();
			user.id = id > 0 ? id : nextUser;
			nextUser = Math.max(nextUser, user.id + 1);
			users.put(user.id, user);
		}
		if (!user.account && a.length > 1 && a[1].startsWith("LangCode:")) {
			user.lang = a[1].substring(9);
		}
		return "INTEGER|" + user.id;
	}

	static String accountObject(User u) {
		return "OBJECT~" + u.email + "~" + u.id + "~" + u.persona;
	}

	static boolean validEmail(String e) {
		int at = e.indexOf('@');
		return e.length() >= 6 && e.matches("[A-Za-z0-9._@-]+") && at > 0 && at == e.lastIndexOf('@') && e.indexOf('.', at) > at + 1 && !e.endsWith(".");
	}

	/** Length -14, characters -1008, taken by another account -1072. */
	void checkPersona(String p, User self) throws Fail {
		if (p.length() < 4 || p.length() > 12) {
			throw error(-14, "persona must have 4 to 12 characters");
		}
		if (!p.matches("[A-Za-z0-9]+")) {
			throw error(-1008, "persona refused");
		}
		for (User u : users.values()) {
			if (u.account && u != self && u.persona.equalsIgnoreCase(p)) {
				throw error(-1072, "persona taken");
			}
		}
	}

	/** guestId | email | password | Persona:p;DateOfBirth:MMDDYYYY;OptIn:0/1;LangCode:xx */
	String register(String[] a) throws Fail {
		String email = a[1];
		String password = join(a, 2, a.length - 1);
		Map<String, String> profile = new HashMap<>();
		for (String item : a[a.length - 1].split(";")) {
			int colon = item.indexOf(':');
			profile.put(colon < 0 ? item : item.substring(0, colon), colon < 0 ? "" : item.substring(colon + 1));
		}
		if (!validEmail(email)) {
			throw error(-16, "VALIDATION_FAILED-email");
		}
		if (byEmail.containsKey(email.toLowerCase())) {
			throw error(-24, "VALIDATION_FAILED-email,DUPLICATE_VALUE");
		}
		if (password.length() < 4 || password.length() > 16) {
			throw error(-15, "password must have 4 to 16 characters");
		}
		String persona = profile.getOrDefault("Persona", "");
		checkPersona(persona, null);
		String dob = profile.getOrDefault("DateOfBirth", "");
		if (!oldEnough(birthDate(dob))) {
			throw error(-1055, "under the minimum age");
		}
		User u = new User();
		u.id = nextUser++;
		u.account = true;
		u.guestId = Integer.parseInt(a[0]);
		u.email = email;
		u.password = password;
		u.persona = persona;
		u.dob = dob;
		u.optIn = "1".equals(profile.get("OptIn"));
		u.lang = profile.getOrDefault("LangCode", "en");
		users.put(u.id, u);
		byEmail.put(email.toLowerCase(), u);
		return accountObject(u);
	}

	/** guestId | email | password */
	String login(String[] a) throws Fail {
		User u = byEmail.get(a[1].toLowerCase());
		if (u == null) {
			throw error(-1061, "no account with this email");
		}
		if (!u.password.equals(join(a, 2, a.length))) {
			throw error(-1060, "wrong password");
		}
		return accountObject(u);
	}

	User account(String id) throws Fail {
		User u = users.get(Integer.parseInt(id));
		if (u == null || !u.account) {
			throw error(-17, "not a registered account");
		}
		return u;
	}

	/** accountId | Persona:p */
	String updateAccount(String[] a) throws Fail {
		User u = account(a[0]);
		String persona = a[1].startsWith("Persona:") ? a[1].substring(8) : a[1];
		checkPersona(persona, u);
		u.persona = persona;
		return accountObject(u);
	}

	String forgotPassword(String[] a) throws Fail {
		if (!byEmail.containsKey(a[0].toLowerCase())) {
			throw error(-1061, "no account with this email");
		}
		System.out.println("password reset asked for " + a[0] + " (no mail is sent)");
		return "INTEGER|1";
	}

	/** accountId | HEX | name | type | a | b | t */
	String postPuzzle(String[] a) throws Fail {
		User author = account(a[0]);
		String hex = a[1];
		String name = join(a, 2, a.length - 4);
		int type = Integer.parseInt(a[a.length - 4]), low = Integer.parseInt(a[a.length - 3]);
		int mid = Integer.parseInt(a[a.length - 2]), target = Integer.parseInt(a[a.length - 1]);
		if (type <= 0) {
			throw error(-18, "invalid puzzle type");
		}
		if (low <= 0 || low >= mid || mid >= target) {
			throw error(-19, "invalid medal thresholds");
		}
		if (hex.isEmpty() || hex.length() % 2 != 0 || hex.length() > 800 || !hex.matches("[0-9A-F]+")) {
			throw error(-1, "invalid puzzle data");
		}
		if (name.trim().isEmpty() || name.length() > 16 || !clean(name).equals(name)) {
			throw error(-1041, "puzzle name refused");
		}
		for (Puzzle p : puzzles.values()) {
			if (p.hex.equals(hex)) {
				throw error(-11, "A puzzle already exists with that puzzle code");
			}
		}
		Puzzle same = findByName(name);
		if (same != null) {
			// the client reads a reply type holding '$' as "name exists" (-10) and keeps 5 pieces
			throw new Fail("DUPLICATE_VALUE$puzzleName$" + same.id + "$" + same.author.persona + "$" + same.created.substring(0, 10) + "$");
		}
		Puzzle p = new Puzzle();
		p.id = nextPuzzle++;
		p.author = author;
		p.hex = hex;
		p.name = name;
		p.type = type;
		p.a = low;
		p.b = mid;
		p.t = target;
		p.created = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		puzzles.put(p.id, p);
		return "INTEGER|" + p.id;
	}

	Puzzle findByName(String name) {
		for (Puzzle p : puzzles.values()) {
			if (p.name.equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

	Puzzle puzzleById(String id) throws Fail {
		Puzzle p = puzzles.get(Integer.parseInt(id));
		if (p == null) {
			throw error(-20, "no puzzle with this id");
		}
		return p;
	}

	Puzzle puzzleByName(String name) throws Fail {
		Puzzle p = findByName(name);
		if (p == null) {
			throw error(-21, "no puzzle with this name");
		}
		return p;
	}

	/**
	 * 22 '~'-pieces; the client reads p2 id, p3 the author's id (the key under which it keeps a
	 * favourite author), p4 hex, p5 name, p6 type, p9 target, p10 date, p15/p16 votes, p17 author.
	 * List rows leave the hex out: the client fetches a puzzle by name when it is opened.
	 */
	static String record(Puzzle p, boolean withHex) {
		return String.join("~", "OBJECT", "" + p.author.id, "" + p.id, "" + p.author.id, withHex ? p.hex : "", clean(p.name), "" + p.type, "" + p.a, "" + p.b, "" + p.t,
				p.created, "" + (p.likes + p.dislikes), "" + p.plays, "0", "0", "" + p.likes, "" + p.dislikes, p.author.persona, "0", "0", "0", "0");
	}

	/** ARRAY of records, an optional header element first, then one page of the list. */
	static String array(String header, List<Puzzle> list, int page, int size) {
		size = Math.max(1, Math.min(size, MAX_ROWS));
		int from = Math.min(list.size(), Math.max(0, page - 1) * size), to = Math.min(list.size(), from + size);
		StringBuilder rows = new StringBuilder();
		int count = 0;
		if (header != null) {
			rows.append('|').append(header);
			count++;
		}
		for (Puzzle p : list.subList(from, to)) {
			rows.append('|').append(record(p, false));
			count++;
		}
		return "ARRAY|OBJECT|" + count + rows;
	}

	List<Puzzle> newestFirst() {
		List<Puzzle> list = new ArrayList<>(puzzles.values());
		Collections.reverse(list);
		return list;
	}

	List<Puzzle> sorted(int order) throws Fail {
		List<Puzzle> list = newestFirst();
		if (order == 2) {
			list.sort(Comparator.comparingInt((Puzzle p) -> p.dislikes - p.likes).thenComparingInt(p -> -p.likes));
		} else if (order != 1) {
			throw error(-1, "unknown sort order");
		}
		return list;
	}

	/** userId | page | size; no header. */
	String myPuzzles(String[] a) {
		int id = Integer.parseInt(a[0]);
		List<Puzzle> list = newestFirst();
		list.removeIf(p -> p.author.id != id);
		return array(null, list, Integer.parseInt(a[1]), Integer.parseInt(a[2]));
	}

	/** userId | count; a header element (the total), then distinct random puzzles. */
	String randomPuzzles(String[] a) {
		List<Puzzle> list = new ArrayList<>(puzzles.values());
		Collections.shuffle(list, random);
		return array("OBJECT~" + list.size(), list, 1, Integer.parseInt(a[1]));
	}

	/** userId | page | order (1 newest, 2 best rated) | size; a header element first. */
	String sortedPuzzles(String[] a) throws Fail {
		return array("OBJECT~" + puzzles.size(), sorted(Integer.parseInt(a[2])), Integer.parseInt(a[1]), Integer.parseInt(a[3]));
	}

	/** persona | page | size | order | flag (unused); no header. */
	String puzzlesByUsername(String[] a) throws Fail {
		List<Puzzle> list = sorted(Integer.parseInt(a[3]));
		list.removeIf(p -> !p.author.persona.equalsIgnoreCase(a[0].trim()));
		return array(null, list, Integer.parseInt(a[1]), Integer.parseInt(a[2]));
	}

	/** "STRING,+id:v,+id:v..." into id -> v; v must lie in min..max (else code); unknown puzzles are skipped. */
	Map<Integer, Integer> entries(String list, int min, int max, int code) throws Fail {
		String[] items = list.split(",");
		if (!items[0].trim().equals("STRING")) {
			throw error(-1, "list must start with STRING");
		}
		Map<Integer, Integer> result = new LinkedHashMap<>();
		for (int i = 1; i < items.length; i++) {
			String[] pair = items[i].replace("+", "").trim().split(":");
			int value;
			try {
				value = Integer.parseInt(pair[1]);
				Integer.parseInt(pair[0]);
			} catch (RuntimeException e) {
				throw error(code, "bad entry " + clean(items[i]));
			}
			if (pair.length != 2 || value < min || value > max || value == 0) {
				throw error(code, "bad entry " + clean(items[i]));
			}
			if (puzzles.containsKey(Integer.parseInt(pair[0]))) {
				result.put(Integer.parseInt(pair[0]), value);
			}
		}
		return result;
	}

	/** accountId | STRING,+id:1/-1...; a new vote replaces the account's earlier one. */
	String ratePuzzles(String[] a) throws Fail {
		User u = account(a[0]);
		Map<Integer, Integer> votes = entries(a[1], -1, 1, -23);
		for (Map.Entry<Integer, Integer> v : votes.entrySet()) {
			Puzzle p = puzzles.get(v.getKey());
			Integer old = u.votes.put(p.id, v.getValue());
			if (old != null) {
				p.likes -= old > 0 ? 1 : 0;
				p.dislikes -= old < 0 ? 1 : 0;
			}
			p.likes += v.getValue() > 0 ? 1 : 0;
			p.dislikes += v.getValue() < 0 ? 1 : 0;
		}
		return "INTEGER|" + votes.size();
	}

	static String displayName(User u) {
		return u.persona.isEmpty() ? "Guest" + u.id : u.persona.replace(":", "");
	}

	static int score(User u) {
		int sum = 0;
		for (int medal : u.medals.values()) {
			sum += medal;
		}
		return sum;
	}

	/**
	 * userId | STRING,+id:medal... | 1 | rows. Medals only rise. Reply: the rows around the
	 * requester, then the top rows from rank 1, each "rank:userId:name:score".
	 */
	String postScores(String[] a) throws Fail {
		User me = users.get(Integer.parseInt(a[0]));
		if (me == null) {
			throw error(-17, "unknown user");
		}
		for (Map.Entry<Integer, Integer> m : entries(a[1], 1, 3, -19).entrySet()) {
			Integer old = me.medals.get(m.getKey());
			if (old == null) {
				puzzles.get(m.getKey()).plays++;
			}
			me.medals.put(m.getKey(), Math.max(m.getValue(), old == null ? 0 : old));
		}
		int size = Math.max(1, Math.min(5, a.length > 3 ? Integer.parseInt(a[3]) : 5));
		List<User> ranking = new ArrayList<>();
		for (User u : users.values()) {
			if (u == me || score(u) > 0) {
				ranking.add(u);
			}
		}
		ranking.sort(Comparator.comparingInt((User u) -> -score(u)).thenComparingInt(u -> u.id));
		int mine = ranking.indexOf(me);
		int from = Math.max(0, Math.min(mine - size / 2, ranking.size() - size));
		List<Integer> rows = new ArrayList<>();
		for (int i = from; i < Math.min(ranking.size(), from + size); i++) {
			rows.add(i);
		}
		for (int i = 0; i < Math.min(ranking.size(), size); i++) {
			rows.add(i);
		}
		StringBuilder reply = new StringBuilder("ARRAY|OBJECT|" + rows.size());
		for (int i : rows) {
			User u = ranking.get(i);
			reply.append('|').append(i + 1).append(':').append(u.id).append(':').append(displayName(u)).append(':').append(score(u));
		}
		return reply.toString();
	}
}
