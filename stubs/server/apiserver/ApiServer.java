/*
 * All state lives in this object and is rebuilt from the seed folder on every start(). Every
 * request goes through handle, which routes by path prefix and runs API calls under the object's
 * lock.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.MultipartStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's API server, which can't be had. It answers the app's methods at
 * /BookVoice/ApiService/Method/key=value,key=value (a "!" in a value stands for a space) with the
 * XML the app parses, from its own state: the seed data in stubs/server/seed (books, a notice, the
 * app version) plus the members, points, orders and uploads made through it. Covers are served
 * under /Thumbnail/. The payment service is not rebuilt: a payment stays unpaid until a test's own
 * call to markPaid.
 */
public class ApiServer {
	public static final int PORT = 18282;

	static class Member {
		int idx, points;
		String id, pwd, name, hp = "", gcmId = "";
	}

	static class Book {
		int idx, money, hits, memberIdx;
		String name, kind, info, thumbnail, newBook;
		List<String> paragraphs;
	}

	/** A point-history entry: a paid payment (+) or a book order (-). */
	static class Entry {
		int memberIdx, points;
		String what, date;
		boolean paid;
	}

	private String versionName;
	private final List<String[]> notices = new ArrayList<String[]>();
	private final List<Member> members = new ArrayList<Member>();
	private final List<Book> books = new ArrayList<Book>();
	private final Map<String, byte[]> covers = new HashMap<String, byte[]>();
	private final List<Entry> payments = new ArrayList<Entry>();
	private final List<Entry> history = new ArrayList<Entry>();
	private final Map<String, Entry> orders = new HashMap<String, Entry>();

	/**
	 * Starts the server on PORT if it is not running, with fresh state from the seed data. The
	 * running HttpServer is kept in the system properties, which every class loader of the JVM
	 * shares (Robolectric loads this class once per sandbox).
	 */
	public static ApiServer start() throws IOException {
		ApiServer server = new ApiServer(new File("stubs/server/seed"));
		synchronized (System.class) {
			HttpServer http = (HttpServer) System.getProperties().get(HttpServer.class);
			if (http == null) {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
				http.start();
				System.getProperties().put(HttpServer.class, http);
			} else {
				http.removeContext("/");
			}
			http.createContext("/", server::handle);
		}
		return server;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("API server stand-in on http://127.0.0.1:" + PORT + "/BookVoice/ApiService/");
	}

	ApiServer(File seed) throws IOException {
		versionName = read(new File(seed, "version.txt")).trim();
		for (String line : read(new File(seed, "notices.txt")).split("\n")) {
			notices.add(line.split("\t"));
		}
		// idx, name, kind, money, info, cover file or "-", NEW/OLD; the text is books/<idx>.txt
		for (String line : read(new File(seed, "books.txt")).split("\n")) {
			String[] f = line.split("\t");
			Book book = new Book();
			book.idx = Integer.parseInt(f[0]);
			book.name = f[1];
			book.kind = f[2];
			book.money = Integer.parseInt(f[3]);
			book.info = f[4];
			book.thumbnail = "Thumbnail/noimage.png";
			if (!f[5].equals("-")) {
				book.thumbnail = "Thumbnail/" + f[5];
				covers.put(book.thumbnail, Files.readAllBytes(new File(seed, book.thumbnail).toPath()));
			}
			book.newBook = f[6];
			book.paragraphs = paragraphs(read(new File(seed, "books/" + f[0] + ".txt")));
			books.add(book);
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Cuts a text into paragraphs at blank lines. */
	static List<String> paragraphs(String text) {
		List<String> list = new ArrayList<String>();
		for (String p : text.replace("\r", "").split("\n\\s*\n")) {
			if (!p.trim().isEmpty()) {
				list.add(p.trim());
			}
		}
		return list;
	}

	// ---- for tests ----

	/** Marks a payment paid: the member gets its points. */
	public synchronized void markPaid(int paymentNo) {
		Entry payment = payments.get(paymentNo - 1);
		if (!payment.paid) {
			payment.paid = true;
			payment.date = now();
			member(String.valueOf(payment.memberIdx)).points += payment.points;
			history.add(payment);
		}
	}

	public synchronized void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public synchronized String gcmId(String memberIdx) {
		Member m = member(memberIdx);
		return m == null ? null : m.gcmId;
	}

	public synchronized int hits(int bookIdx) {
		return book(String.valueOf(bookIdx)).hits;
	}

	// ---- requests ----

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		byte[] body;
		String type = "text/xml; charset=utf-8";
		int status = 200;
		try {
			if (path.startsWith("/BookVoice/ApiService/")) {
				String[] seg = path.substring("/BookVoice/ApiService/".length()).split("/", 2);
				Map<String, String> p = seg.length > 1 ? params(URLDecoder.decode(seg[1], "UTF-8")) : multipart(ex);
				synchronized (this) {
					body = api(seg[0], p, ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
				}
			} else if (path.startsWith("/BookVoice/Pay/")) {
				Entry payment = payments.get(Integer.parseInt(path.substring("/BookVoice/Pay/".length())) - 1);
				type = "text/html; charset=utf-8";
				body = ("<html><body><h1>" + (payment.paid ? "결제 완료" : "결제 대기중") + "</h1><p>" + payment.points
						+ "원 (결제 서비스는 이 stand-in에 없습니다)</p></body></html>").getBytes(StandardCharsets.UTF_8);
			} else if (covers.containsKey(path.substring(1))) {
				type = "image/png";
				body = covers.get(path.substring(1));
			} else {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** "key=value,key=value", "!" standing for a space. */
	private static Map<String, String> params(String param) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : param.split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), pair.substring(eq + 1).replace("!", " "));
			}
		}
		return map;
	}

	/** The parts of a multipart/form-data POST: text parts as UTF-8, file parts as ISO-8859-1 bytes. */
	private static Map<String, String> multipart(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		if (contentType == null || !contentType.contains("boundary=")) {
			return map;
		}
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		MultipartStream stream = new MultipartStream(ex.getRequestBody(), boundary.getBytes(StandardCharsets.ISO_8859_1), 4096, null);
		stream.setHeaderEncoding("UTF-8");
		boolean next = stream.skipPreamble();
		while (next) {
			String headers = stream.readHeaders();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			stream.readBodyData(data);
			int n = headers.indexOf("name=\"") + 6;
			String name = headers.substring(n, headers.indexOf('"', n));
			map.put(name, new String(data.toByteArray(), headers.contains("filename=") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
			next = stream.readBoundary();
		}
		return map;
	}

	private String api(String method, Map<String, String> p, String host) {
		switch (method) {
		case "ApplicationVersion":
			return "<ApplicationVersion><versionName>" + esc(versionName) + "</versionName></ApplicationVersion>";
		case "GetNotice":
		case "KtcOwnerNotice": {
			String[] newest = notices.get(notices.size() - 1);
			return common(newest[0], newest[1]);
		}
		case "MemberRegist": {
			if (memberById(p.get("id")) != null) {
				return common("FAIL", "이미 사용중인 아이디입니다.");
			}
			Member m = new Member();
			m.idx = 100 + members.size() + 1;
			m.id = p.get("id");
			m.pwd = p.get("pwd");
			m.name = p.get("name");
			members.add(m);
			return common("SUCCESS", "");
		}
		case "MemberLogin2": {
			Member m = memberById(p.get("id"));
			if (m == null) {
				return common("0", "등록된 사용자가 아닙니다.");
			}
			if (!m.pwd.equals(p.get("pwd"))) {
				return common("12", "비밀번호가 다릅니다.");
			}
			m.hp = p.get("hp");
			return common(String.valueOf(m.idx), "");
		}
		case "SaveGCMID": {
			Member m = member(p.get("Member_IDX"));
			if (m == null) {
				return common("0", "회원 정보가 없습니다.");
			}
			m.gcmId = p.get("GCMID");
			return common("1", "");
		}
		case "KtcReadBookList":
			return bookList(books, p);
		case "BookOrderList": {
			List<Book> bought = new ArrayList<Book>();
			for (Book b : books) {
				if (orders.containsKey(p.get("Member_IDX") + "/" + b.idx)) {
					bought.add(b);
				}
			}
			return bookList(bought, p);
		}
		case "BookHits": {
			Book b = book(p.get("BookMaster_IDX"));
			if (b != null) {
				b.hits++;
			}
			return common(b == null ? "0" : "1", "");
		}
		case "KtcReadBookDetail": {
			Book b = book(p.get("MasterIDX"));
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			int from = Integer.parseInt(p.get("idx"));
			for (int i = from; b != null && i >= 0 && i < b.paragraphs.size() && i <= from + 1; i++) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("idx", String.valueOf(b.idx * 10000 + i));
				row.put("bookContent", b.paragraphs.get(i));
				row.put("sort", String.valueOf(i));
				rows.add(row);
			}
			return list("ArrayOfBookDetailList", "BookDetailList", rows);
		}
		case "BookOrderInsert2": {
			Member m = member(p.get("Member_IDX"));
			Book b = book(p.get("BookMaster_IDX"));
			if (m == null || b == null) {
				return common("ERROR", "회원 또는 책 정보가 없습니다.");
			}
			String maxIdx = String.valueOf(b.paragraphs.size() - 1);
			if (orders.containsKey(m.idx + "/" + b.idx)) {
				return common(maxIdx, "이미 구매한 책입니다.\n남은 포인트 : " + m.points);
			}
			if (m.points < b.money) {
				return common("-1", "포인트가 부족합니다.\n보유 포인트 : " + m.points + "\n책 가격 : " + b.money);
			}
			m.points -= b.money;
			Entry order = new Entry();
			order.memberIdx = m.idx;
			order.points = -b.money;
			order.what = "책 구매 " + b.name;
			order.date = now();
			orders.put(m.idx + "/" + b.idx, order);
			history.add(order);
			return common(maxIdx, "'" + b.name + "' 구매 완료\n남은 포인트 : " + m.points);
		}
		case "CheckPoint": {
			Member m = member(p.get("idx"));
			return common(m == null ? "0" : String.valueOf(m.points), "");
		}
		case "PayReady": {
			Member m = member(p.get("useridx"));
			if (m == null) {
				return common("0", "회원 정보가 없습니다.");
			}
			Entry payment = new Entry();
			payment.memberIdx = m.idx;
			payment.points = Integer.parseInt(p.get("money"));
			payment.what = "포인트 충전";
			payments.add(payment);
			return common(String.valueOf(payments.size()), "http://" + host + "/BookVoice/Pay/" + payments.size());
		}
		case "PointList": {
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (int i = history.size() - 1; i >= 0; i--) {
				Entry e = history.get(i);
				if (String.valueOf(e.memberIdx).equals(p.get("Member_IDX"))) {
					Map<String, String> row = new LinkedHashMap<String, String>();
					row.put("RegDate", e.date);
					row.put("Content", e.what);
					row.put("Point", (e.points > 0 ? "+" : "") + e.points);
					rows.add(row);
				}
			}
			return list("ArrayOfPointList", "PointList", rows);
		}
		case "UploadCheck":
			return upload(p, true);
		case "Upload":
			return upload(p, false);
		default:
			return common("ERROR", "unknown method " + method);
		}
	}

	private String upload(Map<String, String> p, boolean checkOnly) {
		Member m = member(p.get("memberidx"));
		Book book = null;
		for (Book b : books) {
			if (m != null && b.memberIdx == m.idx && b.name.equals(p.get("bookName"))) {
				book = b;
			}
		}
		if (checkOnly) {
			return common(book == null ? "0" : "1", book == null ? "등록 가능한 작품명입니다." : "중복된 작품명이 있습니다.");
		}
		List<String> text = paragraphs(new String(p.getOrDefault("bookContent", "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		if (m == null) {
			return common("0", "회원 정보가 없습니다.");
		}
		if (text.isEmpty()) {
			return common("0", "작품 내용이 없습니다.");
		}
		if (book == null) {
			book = new Book();
			book.idx = books.get(books.size() - 1).idx + 1;
			book.memberIdx = m.idx;
			book.name = p.get("bookName");
			book.thumbnail = "Thumbnail/noimage.png";
			books.add(book);
		}
		book.kind = p.get("kind");
		book.money = Integer.parseInt(p.get("Money"));
		book.info = m.name;
		book.newBook = "NEW";
		book.paragraphs = text;
		if (p.containsKey("cover")) {
			book.thumbnail = "Thumbnail/u" + book.idx + ".png";
			covers.put(book.thumbnail, p.get("cover").getBytes(StandardCharsets.ISO_8859_1));
		}
		return common("1", "");
	}

	private String bookList(List<Book> from, Map<String, String> p) {
		String kind = p.get("Kind");
		String hint = p.get("Hint");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Book b : from) {
			if ((kind.equals("전체") || b.kind.replace("/", "").equals(kind)) && (hint.equals("_") || b.name.contains(hint))) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("idx", String.valueOf(b.idx));
				row.put("BookName", b.name);
				row.put("Kind", b.kind);
				row.put("sort", String.valueOf(rows.size() + 1));
				row.put("Money", String.valueOf(b.money));
				row.put("Thumbnail", b.thumbnail);
				row.put("MaxIDX", String.valueOf(b.paragraphs.size() - 1));
				row.put("Info", b.info);
				row.put("NewBook", b.newBook);
				rows.add(row);
			}
		}
		return list("ArrayOfBookMasterList", "BookMasterList", rows);
	}

	private Member member(String idx) {
		for (Member m : members) {
			if (String.valueOf(m.idx).equals(idx)) {
				return m;
			}
		}
		return null;
	}

	private Member memberById(String id) {
		for (Member m : members) {
			if (m.id.equals(id)) {
				return m;
			}
		}
		return null;
	}

	private Book book(String idx) {
		for (Book b : books) {
			if (String.valueOf(b.idx).equals(idx)) {
				return b;
			}
		}
		return null;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** A mode-1 answer; errorMsg comes before rtnValue, as UploadBook's parser needs. */
	private static String common(String rtnValue, String errorMsg) {
		return "<Common><errorMsg>" + esc(errorMsg) + "</errorMsg><rtnValue>" + esc(rtnValue) + "</rtnValue></Common>";
	}

	private static String list(String root, String item, List<Map<String, String>> rows) {
		StringBuilder sb = new StringBuilder("<" + root + ">");
		for (Map<String, String> row : rows) {
			sb.append("<").append(item).append(">");
			for (Map.Entry<String, String> f : row.entrySet()) {
				sb.append("<").append(f.getKey()).append(">").append(esc(f.getValue())).append("</").append(f.getKey()).append(">");
			}
			sb.append("</").append(item).append(">");
		}
		return sb.append("</").append(root).append(">").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
