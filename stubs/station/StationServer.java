/*
 * Stand-in for the remote side of the app's data: a small web and Shoutcast-style radio server on
 * this machine. It is not the app's code and not a real station. It serves
 *   /media/NAME      the files of its media folder (the remote tracks),
 *   /playlist.m3u    an M3U playlist of those files (the remote playlist entries),
 *   /stream          a live stream that loops the media files while a listener stays connected,
 *   /7.html          the stream's status line, computed from its own state:
 *                    current listeners,status,peak,max listeners,unique listeners,bitrate,song title
 * Run: java stubs/station/StationServer.java [port] [media folder] [max listeners]
 * (defaults: 8090, stubs/media, 32). The app's track arrays point at localhost:8090.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StationServer {

	static final int BITRATE_KBPS = 64;

	private final HttpServer http;
	private final File media;
	private final int maxListeners;
	private final Set<String> uniqueListeners = new HashSet<>();
	private int listeners;
	private int peakListeners;
	private volatile String songTitle = "";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File media = new File(args.length > 1 ? args[1] : "stubs/media");
		int max = args.length > 2 ? Integer.parseInt(args[2]) : 32;
		start(port, media, max);
		System.out.println("StationServer on http://localhost:" + port + "/ serving " + media);
	}

	public static StationServer start(int port, File media, int maxListeners) throws IOException {
		return new StationServer(port, media, maxListeners);
	}

	private StationServer(int port, File media, int maxListeners) throws IOException {
		this.media = media;
		this.maxListeners = maxListeners;
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/media/", this::serveFile);
		http.createContext("/playlist.m3u", this::servePlaylist);
		http.createContext("/stream", this::serveStream);
		http.createContext("/7.html", this::serveStatus);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private File[] tracks() {
		File[] files = media.listFiles(File::isFile);
		if (files == null) return new File[0];
		Arrays.sort(files);
		return files;
	}

	private static String titleOf(File file) {
		return file.getName().replaceFirst("\\.[^.]*$", "").replace('_', ' ');
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(media, exchange.getRequestURI().getPath().substring("/media/".length()));
		if (!file.isFile() || !file.getParentFile().equals(media)) {
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private void servePlaylist(HttpExchange exchange) throws IOException {
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		for (File file : tracks()) {
			m3u.append("#EXTINF:-1,").append(titleOf(file)).append('\n').append("/media/").append(file.getName()).append('\n');
		}
		send(exchange, 200, "audio/x-mpegurl", m3u.toString());
	}

	private void serveStatus(HttpExchange exchange) throws IOException {
		String line;
		synchronized (this) {
			// The second field is always 1 here, while a Shoutcast server reports 0 there when no
			// source feeds the stream.
			line = listeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size() + ","
					+ BITRATE_KBPS + "," + songTitle;
		}
		send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
	}

	/** Loops the media files at about the stream's bitrate until the listener leaves. */
	private void serveStream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			if (listeners >= maxListeners || tracks().length == 0) {
				send(exchange, 503, "text/plain", "Server full");
				return;
			}
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			// Request headers such as Icy-MetaData are ignored, so no title metadata is ever mixed
			// into the stream, unlike a Shoutcast server, which interleaves metadata blocks for
			// listeners that ask for them. Here songTitle can be seen only through /7.html.
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
			exchange.sendResponseHeaders(200, 0);
			int chunk = BITRATE_KBPS * 1000 / 8 / 4;
			while (true) {
				for (File file : tracks()) {
					songTitle = titleOf(file);
					byte[] bytes = Files.readAllBytes(file.toPath());
					for (int offset = 0; offset < bytes.length; offset += chunk) {
						out.write(bytes, offset, Math.min(chunk, bytes.length - offset));
						out.flush();
						Thread.sleep(250);
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			// The listener left.
		} finally {
			synchronized (this) {
				listeners--;
			}
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
