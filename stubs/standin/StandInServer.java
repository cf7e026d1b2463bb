// Stand-in server for the app's API, storage and player endpoints. The app's JVM is given
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so every plain-HTTP request arrives here as
// a proxy request ("GET http://host/path HTTP/1.1") and is answered by host + path from the
// schedule data (system property standin.data) and the clock.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StandInServer {
    public static final int DEFAULT_PORT = 18080;
    private static final String LOG = "[standin] ";
    // Counts live in system properties so that every classloader's copy of this class sees them.
    private static final String COUNT_PREFIX = "standin.count.";

    private static final Pattern ACCEPTORS = Pattern.compile("/api/v1/lives/acceptors/8/?");
    private static final Pattern PROGRAMME = Pattern.compile("/api/v1/tvps/channels/(\\d+)/doubles/(\\d+)/?");
    private static final Pattern LIVE_PLAY = Pattern.compile("/iframe/live-play/id/(\\d+)/?");
    private static final Pattern DATALIVE = Pattern.compile("/iframe/datalive/id/(\\d+)/?");
    private static final Pattern MASTER = Pattern.compile("/hls/(\\d+)/master\\.m3u8");
    private static final Pattern MEDIA = Pattern.compile("/hls/(\\d+)/(\\w+)\\.m3u8");
    private static final Pattern IMAGE = Pattern.compile("/img/([\\w.-]+)\\.png");
    // HLS variants: name, bandwidth, resolution
    private static final String[][] VARIANTS = {
        {"360p", "400000", "640x360"},
        {"540p", "800000", "960x540"},
        {"720p", "1500000", "1280x720"},
    };
    private static final int SEGMENT_SECONDS = 6;

    private static HttpServer server;
    private static Schedule schedule;
    private static long scheduleModified = -1;

    private StandInServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Thread.currentThread().join();
    }

    // Starts on 127.0.0.1:port in daemon threads; does nothing if already running here or if the
    // port is taken (e.g. by this class loaded in another Robolectric sandbox).
    public static synchronized void start(int port) {
        if (server != null) {
            return;
        }
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        } catch (BindException e) {
            System.out.println(LOG + "port " + port + " already in use, assuming a stand-in is running");
            return;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server cannot start on port " + port, e);
        }
        s.createContext("/", StandInServer::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-worker");
            t.setDaemon(true);
            return t;
        }));
        // HttpServer's dispatcher thread inherits daemon status from the thread that starts it.
        Thread starter = new Thread(s::start, "standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = s;
        System.out.println(LOG + "listening on 127.0.0.1:" + port + ", data " + dataPath().toAbsolutePath());
        if (!Files.isReadable(dataPath())) {
            System.out.println(LOG + "WARNING: data file not found; set -Dstandin.data or run from the project root");
        }
    }

    // Requests received for a host (any copy of this class in this JVM), e.g. www.tns-counter.ru.
    public static int count(String host) {
        return Integer.parseInt(System.getProperty(COUNT_PREFIX + host.toLowerCase(), "0"));
    }

    private static void countRequest(String host) {
        synchronized (System.getProperties()) {
            System.setProperty(COUNT_PREFIX + host, String.valueOf(count(host) + 1));
        }
    }

    private static Path dataPath() {
        return Paths.get(System.getProperty("standin.data", "stubs/standin/schedule.json"));
    }

    // The data, re-read whenever the file changes.
    private static synchronized Schedule schedule() throws IOException {
        Path path = dataPath();
        long modified = Files.getLastModifiedTime(path).toMillis();
        if (schedule == null || modified != scheduleModified) {
            schedule = new Schedule(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            scheduleModified = modified;
        }
        return schedule;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) {
            return text(200, "application/json; charset=utf-8", Json.write(value));
        }

        static Reply text(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        }
        host = host.toLowerCase();
        countRequest(host);
        Reply reply;
        try {
            reply = route(ex, host, uri.getPath() == null ? "" : uri.getPath(), uri.getRawQuery(), Instant.now());
        } catch (Exception e) {
            e.printStackTrace(System.out);
            reply = Reply.text(500, "text/plain; charset=utf-8", "stand-in error: " + e + "\n");
        }
        System.out.println(LOG + ex.getRequestMethod() + " " + uri + " " + ex.getProtocol() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        if (!head) {
            ex.getResponseBody().write(reply.body);
        }
        ex.close();
    }

    private static Reply route(HttpExchange ex, String host, String path, String query, Instant now)
            throws IOException {
        // served on any host
        Matcher m;
        if ((m = MASTER.matcher(path)).matches()) {
            return schedule().isLive(Long.parseLong(m.group(1))) ? masterPlaylist() : notFound();
        }
        if ((m = MEDIA.matcher(path)).matches()) {
            return schedule().isLive(Long.parseLong(m.group(1))) ? mediaPlaylist(m.group(2), now) : notFound();
        }
        if ((m = IMAGE.matcher(path)).matches()) {
            return new Reply(200, "image/png", png(m.group(1)));
        }
        if (path.startsWith("/vast/")) {
            // Every /vast/ path gets the same VAST 3.0 document with no Ad element, whatever the
            // query. The VAST standard treats that as no ad to play.
            return Reply.text(200, "application/xml; charset=utf-8", "<VAST version=\"3.0\"/>");
        }
        if (host.equals("www.tns-counter.ru")) {
            return Reply.text(200, "text/plain", "");
        }
        // a direct call to 127.0.0.1 (no proxy) may use any of the hosts below
        boolean local = host.equals("127.0.0.1") || host.equals("localhost");
        if (local || host.equals("api.torrovia.com")) {
            if (ACCEPTORS.matcher(path).matches()) {
                String time = param(query, "time");
                if ("now".equals(time)) {
                    return Reply.json(schedule().livesNow(now));
                }
                if ("soon".equals(time)) {
                    return Reply.json(schedule().livesSoon(now));
                }
                return notFound();
            }
            if ((m = PROGRAMME.matcher(path)).matches()) {
                return Reply.json(schedule().programmeNow(Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), now));
            }
            if ((m = LIVE_PLAY.matcher(path)).matches()) {
                return Reply.json(schedule().livePlay(Long.parseLong(m.group(1))));
            }
        }
        if (local || host.equals("player.torrovia.com") || host.equals("player.tvstream.example")) {
            if ((m = DATALIVE.matcher(path)).matches()) {
                return Reply.json(schedule().dataLive(Long.parseLong(m.group(1)), now));
            }
        }
        if (local || host.equals("storage-mobile-app.russia.tv")) {
            if (path.equals("/russiatv/rtv_main.json") || path.equals("/russiatv/test/rtv_main.json")) {
                return Reply.json(schedule().config());
            }
        }
        if (local || host.equals("www.dyndns.org")) {
            if (path.equals("/cgi-bin/check_ip.cgi")) {
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                return Reply.text(200, "text/html; charset=utf-8", "<html><head><title>Current IP Check</title></head>"
                        + "<body>Current IP Address: " + ip + "</body></html>");
            }
        }
        return notFound();
    }

    private static Reply notFound() {
        return Reply.text(404, "text/plain; charset=utf-8", "not found\n");
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static Reply masterPlaylist() {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        for (String[] v : VARIANTS) {
            b.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(v[1]).append(",RESOLUTION=").append(v[2])
                    .append(",CODECS=\"avc1.4d401f,mp4a.40.2\"\n").append(v[0]).append(".m3u8\n");
        }
        return Reply.text(200, "application/vnd.apple.mpegurl", b.toString());
    }

    // A live window of four segments; the sequence number advances with the clock.
    private static Reply mediaPlaylist(String variant, Instant now) {
        if (Arrays.stream(VARIANTS).noneMatch(v -> v[0].equals(variant))) {
            return notFound();
        }
        long last = now.getEpochSecond() / SEGMENT_SECONDS;
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        b.append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n');
        // The playlist names segments such as 720p_N.ts, but no route matches them, so fetching
        // one gets 404 here, unlike a real HLS server, which serves every segment it lists. At
        // epoch second 600 the last segment is 100, and the window is 97 to 100.
        b.append("#EXT-X-MEDIA-SEQUENCE:").append(last - 3).append('\n');
        for (long n = last - 3; n <= last; n++) {
            b.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(variant).append('_').append(n).append(".ts\n");
        }
        return Reply.text(200, "application/vnd.apple.mpegurl", b.toString());
    }

    // A solid PNG. In the name, a token "WxH" gives the size (default 64x64) and a token of six
    // hex digits the colour (default: from the name's hash), e.g. banner5-320x50-e53935.
    private static byte[] png(String name) throws IOException {
        int w = 64;
        int h = 64;
        int rgb = (name.hashCode() & 0x7f7f7f) + 0x404040;
        for (String token : name.split("-")) {
            if (token.matches("\\d{1,4}x\\d{1,4}")) {
                String[] wh = token.split("x");
                w = Math.max(1, Math.min(2048, Integer.parseInt(wh[0])));
                h = Math.max(1, Math.min(2048, Integer.parseInt(wh[1])));
            } else if (token.matches("[0-9a-fA-F]{6}")) {
                rgb = Integer.parseInt(token, 16);
            }
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
