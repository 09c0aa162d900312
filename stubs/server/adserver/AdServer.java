// Stand-in for the maker's ad servers (*.example hosts, pointed at 127.0.0.1 by a hosts file): a small
// HTTP server on port 80 of the address the hosts give (127.0.0.1) that answers each path the app calls in the form its code parses.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class AdServer {

	public static final String VIDEOAD = "/android/ad/videoad/videoad.pl";
	public static final String KAUFCOM = "/android/ad/pread/video_pread.pl";
	public static final String PREAD = "/android/ad/pread/pread.pl";
	public static final String POSTAD = "/android/ad/postad/postad.pl";
	public static final String IMAGE = "/android/ad/image/";

	/** Answers set for a path; they replace the default answer. */
	public static final Map<String, String> answers = new ConcurrentHashMap<>();
	/** Every request as "path?query body", in the order received. */
	public static final List<String> requests = new CopyOnWriteArrayList<>();

	private static HttpServer server;
	private static int imageId = 0;

	public static synchronized void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("videoad.android.adserver.example"), 80), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", AdServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(path + (query == null ? "" : "?" + URLDecoder.decode(query, "UTF-8")) + " "
				+ URLDecoder.decode(body, "UTF-8"));
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		if (answers.containsKey(path)) {
			send(exchange, 200, answers.get(path).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals(VIDEOAD)) {
			send(exchange, 200, "com.selvoro.marketing.Kaufcom".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals(KAUFCOM)) {
			send(exchange, 200, (host + "/video.mp4," + host + "/target").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals(PREAD) || path.equals(POSTAD)) {
			// the image is reached through a redirect whose last path segment is the ad's id
			exchange.getResponseHeaders().add("Location", host + IMAGE + (++imageId));
			send(exchange, 303, new byte[0]);
		} else if (path.startsWith(IMAGE)) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
			send(exchange, 200, png.toByteArray());
		} else {
			send(exchange, 200, new byte[0]);
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
