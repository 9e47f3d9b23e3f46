/*
 * Stand-in for the radio station's API server, which can't be had here. It plays through
 * stubs/playlist.txt ("Artist - Title" lines) by the clock, one track every TRACK_MILLIS, and
 * answers on localhost:8000, where the app's APIManager points:
 *   GET /NowPlaying  {"current_track": {"title", "artwork_url", "artwork_url_large"}}
 *   GET /History     {"tracks": [{"title", "artwork_url"}, ...]}: the tracks played before the
 *                    current one, newest first
 *   GET /artwork/N.png, /artwork/N-large.png, /logo.png: small generated one-colour PNGs
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationServer {

    public static final String ADDRESS = "http://localhost:8000/";
    public static final long TRACK_MILLIS = 180000;

    private static final Pattern ARTWORK = Pattern.compile("/artwork/(\\d+)(-large)?\\.png");

    private final List<String> playlist;
    private final Clock clock;
    private HttpServer server;

    public StationServer(Clock clock) throws IOException {
        this.clock = clock;
        this.playlist = Files.readAllLines(Paths.get("stubs/playlist.txt"), StandardCharsets.UTF_8);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The lines played before the current one, newest first. */
    private List<String> history() {
        int now = current();
        String[] lines = new String[playlist.size() - 1];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = playlist.get((now - 1 - i + playlist.size()) % playlist.size());
        }
        return Arrays.asList(lines);
    }

    private int current() {
        return (int) (clock.millis() / TRACK_MILLIS % playlist.size());
    }

    private JSONObject track(String line) throws JSONException {
        return new JSONObject().put("title", line)
                .put("artwork_url", ADDRESS + "artwork/" + playlist.indexOf(line) + ".png");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher artwork = ARTWORK.matcher(path);
        byte[] body;
        try {
            if (path.equals("/NowPlaying")) {
                int now = current();
                JSONObject current = track(playlist.get(now))
                        .put("artwork_url_large", ADDRESS + "artwork/" + now + "-large.png");
                body = new JSONObject().put("current_track", current).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/History")) {
                JSONArray tracks = new JSONArray();
                for (String line : history()) {
                    tracks.put(track(line));
                }
                body = new JSONObject().put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/logo.png")) {
                body = png(Color.DARK_GRAY.getRGB(), 96);
            } else if (artwork.matches() && Integer.parseInt(artwork.group(1)) < playlist.size()) {
                float hue = Integer.parseInt(artwork.group(1)) / (float) playlist.size();
                body = png(Color.HSBtoRGB(hue, 0.7f, 0.8f), artwork.group(2) == null ? 64 : 256);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] png(int rgb, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
