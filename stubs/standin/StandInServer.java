/*
 * Stand-in for the app's servers (version check, banners, push registration, books, audio
 * player, profile upload). One HTTP server on 127.0.0.1 port 80 answers every host name that the
 * app calls; stubs/hosts points those names at this machine. Answers come from the files under
 * stubs/standin/data.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.dalvatix.webnovel.base.Constant;

public class StandInServer implements HttpHandler {

	// Settings that a test or the launcher may change.
	public static volatile String version = "2.0.4";
	public static volatile String bannerFile = "banner.xml";
	// When set, every call answers 503, as a server that is down for maintenance.
	public static volatile boolean unavailable = false;
	// When set, answers are streamed without their length, as from a server that compresses them.
	public static volatile boolean streamed = false;
	public static File dataDir = new File(System.getProperty("standin.data", "stubs/standin/data"));

	// What the server received: push registrations (device2 -> registration id) and profile
	// pictures (device id -> bytes).
	public static final Map<String, String> registrations = new ConcurrentHashMap<String, String>();
	public static final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", new StandInServer());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());

			if (unavailable) {
				send(ex, 503, "unavailable");
			} else if (path.startsWith("/res/")) {
				sendFile(ex, new File(dataDir, "res/" + path.substring(5)));
			} else if (host.equals("api.example") && path.equals("/plugin/mobile/version_webnovel")) {
				send(ex, 200, version + "\n");
			} else if (host.equals("webnovel.example") && path.equals("/app_banner")) {
				Map<String, String> form = parseForm(new String(body, StandardCharsets.ISO_8859_1));
				if (form.get("device2") == null) send(ex, 400, "no device");
				else sendFile(ex, new File(dataDir, "banner/" + bannerFile));
			} else if (host.equals("api.webnovel.example") && path.equals("/push/post_android_webnovel")) {
				String device = query.get("device");
				if (device == null || device.length() == 0) {
					send(ex, 400, "no device");
				} else {
					registrations.put(String.valueOf(query.get("device2")), device);
					send(ex, 200, "ok");
				}
			} else if (host.equals("api.webnovel.example") && (path.equals("/") || path.equals("/bookpalshelf"))) {
				File xml = new File(dataDir, (path.equals("/") ? "chapter/" : "shelf/") + query.get("book") + ".xml");
				if (!xml.isFile() || !String.valueOf(query.get("book")).matches("\\d+")) send(ex, 404, "unknown book");
				else send(ex, 200, encrypt(Files.readAllBytes(xml.toPath())));
			} else if (host.equals("audio-server.example") && path.equals("/player/")) {
				String pid = String.valueOf(parseForm(new String(body, StandardCharsets.ISO_8859_1)).get("pid"));
				File xml = new File(dataDir, "audio/" + pid + ".xml");
				if (pid.matches("\\d+") && xml.isFile()) sendFile(ex, xml);
				else send(ex, 200, "<play_list><status>0</status><message>존재하지 않는 작품입니다.</message></play_list>");
			} else if (host.equals("hpwxsmb.com") && path.equals("/market/member_image_update.php")) {
				receivePicture(ex, body);
			} else {
				send(ex, 404, "not found");
			}
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e));
		}
	}

	// multipart/form-data with device_id, lan and the file mb_icon
	private void receivePicture(HttpExchange ex, byte[] body) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		if (at < 0) {
			send(ex, 400, "not multipart");
			return;
		}
		String boundary = "--" + type.substring(at + 9).trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<String, String>();
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) continue;
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, head));
			if (!name.find()) continue;
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
			fields.put(name.group(1), value);
		}
		String device = fields.get("device_id");
		String picture = fields.get("mb_icon");
		if (device == null || device.length() == 0 || picture == null || picture.length() == 0) {
			send(ex, 400, "missing field");
			return;
		}
		pictures.put(device, picture.getBytes(StandardCharsets.ISO_8859_1));
		send(ex, 200, "ok");
	}

	// AES/CBC/PKCS5Padding with a zero IV and the book key, then Base64: the book files' format
	static String encrypt(byte[] plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Constant.BOOK_KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(new byte[16]));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
	}

	static Map<String, String> parseForm(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private void sendFile(HttpExchange ex, File file) throws IOException {
		if (!file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator) || !file.isFile()) send(ex, 404, "not found");
		else send(ex, 200, Files.readAllBytes(file.toPath()));
	}

	private void send(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int status, byte[] data) throws IOException {
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : streamed ? 0 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
