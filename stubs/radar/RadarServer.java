/*
 * Stand-in for the radar image server that Data.downloadRadarImage asks for its frames
 * (http://radar-service.example/weather/getImage.php?t=<seconds>&l=cs). JDK only.
 * GET /weather/getImage.php answers a PNG frame computed from t: a rain area on transparent
 * ground whose place follows t. A t in the future, a missing or bad t, another l or another
 * path gets 404.
 */
package radar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class RadarServer {

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", RadarServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		byte[] body = null;
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (exchange.getRequestURI().getPath().equals("/weather/getImage.php") && "cs".equals(query.get("l"))) {
			try {
				long t = Long.parseLong(query.get("t"));
				if (t <= System.currentTimeMillis() / 1000) {
					body = frame(t);
				}
			} catch (NumberFormatException e) {
				// chybny cas: 404
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		}
		exchange.close();
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(pair.substring(0, i), pair.substring(i + 1));
				}
			}
		}
		return map;
	}

	/** A 684x440 frame, twice the widget's: a rain area moving east, one step a 15-minute slot. */
	private static byte[] frame(long t) throws IOException {
		BufferedImage img = new BufferedImage(684, 440, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		long slot = t / 900;
		int x = (int) (slot * 14 % 684);
		int y = (int) (120 + slot * 6 % 200);
		g.setColor(new Color(0x40, 0x80, 0xff, 0xb0));
		g.fillOval(x - 80, y - 50, 160, 100);
		g.setColor(new Color(0xff, 0xd0, 0x00, 0xd0));
		g.fillOval(x - 30, y - 20, 60, 40);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
