/*
 * Stand-in for the video sites the app calls, started by tests and runs (not part of the app):
 * YouTube's search results and watch pages, Vimeo's player config, topvideodownloader.com's
 * formats page, the stream files of each video, and a plain page for any other address. It serves
 * https on 127.0.0.1:443 and http on 127.0.0.1:80; the JVM of the app points the sites' names here
 * with -Djdk.net.hosts.file=stubs/hosts and trusts the key store named by javax.net.ssl.trustStore,
 * which is also this server's key store. Its videos come from a catalogue file whose format
 * stubs/catalogue.txt describes at its top; the file is read again for every request.
 *
 * Addresses (on any served host, except the formats page; the app asks www.youtube.com,
 * player.vimeo.com and topvideodownloader.com):
 *   /results?search_query=<words>&page=<n>   YouTube results: the youtube videos whose title or
 *                                            description holds every word (any case), 5 a page
 *   /watch?v=<id>                            YouTube watch page with its player data; 404 if unknown
 *   /video/<id>/config                       Vimeo player config JSON; 404 if unknown
 *   topvideodownloader.com/?url=<page>       formats table of the video at that page address
 *   /file/<id>/<quality>.<suffix>            a format's file: Content-Length is its size; 404 if unknown
 *   anything else                            200, a plain page titled with the host name
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VideoSites {

    private static final int PAGE_SIZE = 5;
    /** JVM-wide, so a second copy of this class (another Robolectric sandbox) finds the running server. */
    private static final String CATALOGUE_PROPERTY = "standin.catalogue";
    private static final Map<String, String> PAGE_ADDRESS = Map.of(
            "youtube", "https://www.youtube.com/watch?v=",
            "vimeo", "https://vimeo.com/",
            "dailymotion", "https://www.dailymotion.com/video/",
            "soundcloud", "https://soundcloud.com/",
            "imgur", "https://imgur.com/gallery/",
            "9gag", "https://9gag.com/gag/");
    private static final Map<String, String> SUFFIX = Map.of(
            "video/mp4", "mp4", "video/webm", "webm", "video/3gpp", "3gp", "audio/mp4", "m4a",
            "audio/webm", "webm", "audio/mpeg", "mp3", "audio/opus", "opus");

    private VideoSites() {
    }

    /** Starts the sites once per JVM, serving stubs/catalogue.txt of the working directory. */
    public static synchronized void start() throws Exception {
        start(Paths.get("stubs", "catalogue.txt"));
    }

    /** Starts the sites if they are not running, then serves the given catalogue. */
    public static synchronized void start(Path catalogue) throws Exception {
        if (System.getProperty(CATALOGUE_PROPERTY) == null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            for (HttpServer server : new HttpServer[] {https, http}) {
                server.createContext("/", VideoSites::handle);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            }
        }
        System.setProperty(CATALOGUE_PROPERTY, catalogue.toAbsolutePath().toString());
    }

    /** For a run beside the app: serves args[0], or stubs/catalogue.txt, until the process ends. */
    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/catalogue.txt"));
        System.out.println("Stand-in video sites on 127.0.0.1:443 and :80, catalogue " + System.getProperty(CATALOGUE_PROPERTY));
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // Inside Robolectric's JVM (Conscrypt first) a SunJSSE server resets every connection, so
        // Conscrypt serves when it is on the class path; a plain run without it uses the default.
        Provider provider = Security.getProvider("Conscrypt");
        if (provider == null) {
            try {
                provider = (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                provider = null;
            }
        }
        SSLContext context = provider != null ? SSLContext.getInstance("TLS", provider) : SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static final class Format {
        String quality;
        String mimeType;
        long size;
        boolean videoOnly;

        boolean isAudio() {
            return mimeType.startsWith("audio/");
        }

        String fileName() {
            return quality + "." + SUFFIX.get(mimeType);
        }
    }

    private static final class Video {
        String site;
        String id;
        String title = "";
        String description = "";
        int duration;
        int age;
        final List<Format> formats = new ArrayList<>();

        String page() {
            return PAGE_ADDRESS.get(site) + id;
        }

        String fileUrl(Format format) {
            String page = page();
            return page.substring(0, page.indexOf('/', 8)) + "/file/" + id + "/" + format.fileName();
        }
    }

    private static List<Video> readCatalogue() throws IOException {
        List<Video> videos = new ArrayList<>();
        Video video = null;
        for (String raw : Files.readAllLines(Paths.get(System.getProperty(CATALOGUE_PROPERTY)))) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                String[] words = line.substring(1, line.length() - 1).trim().split("\\s+");
                video = new Video();
                video.site = words[0];
                video.id = words[1];
                videos.add(video);
                continue;
            }
            String key = line.substring(0, line.indexOf('=')).trim();
            String value = line.substring(line.indexOf('=') + 1).trim();
            switch (key) {
                case "title": video.title = value; break;
                case "description": video.description = value; break;
                case "duration": video.duration = Integer.parseInt(value); break;
                case "age": video.age = Integer.parseInt(value); break;
                case "format":
                    String[] words = value.split("\\s+");
                    Format format = new Format();
                    format.quality = words[0];
                    format.mimeType = words[1];
                    format.size = Long.parseLong(words[2]);
                    format.videoOnly = words.length > 3 && words[3].equals("video-only");
                    video.formats.add(format);
                    break;
                default: throw new IOException("Unknown catalogue line: " + line);
            }
        }
        return videos;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = new HashMap<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            List<Video> videos = readCatalogue();
            if (path.startsWith("/file/")) {
                serveFile(exchange, videos, path.substring("/file/".length()));
            } else if (host.equals("topvideodownloader.com") && query != null && query.startsWith("url=")) {
                sendPage(exchange, 200, formatsPage(videos, URLDecoder.decode(query.substring(4), "UTF-8")));
            } else if (path.equals("/results")) {
                sendPage(exchange, 200, resultsPage(videos, params.getOrDefault("search_query", ""),
                        Integer.parseInt(params.getOrDefault("page", "1"))));
            } else if (path.equals("/watch")) {
                Video video = find(videos, "youtube", params.get("v"));
                if (video == null) sendPage(exchange, 404, plainPage("Video unavailable", host));
                else sendPage(exchange, 200, watchPage(video));
            } else if (path.startsWith("/video/") && path.endsWith("/config")) {
                Video video = find(videos, "vimeo", path.substring("/video/".length(), path.length() - "/config".length()));
                if (video == null) sendPage(exchange, 404, plainPage("Not found", host));
                else send(exchange, 200, "application/json; charset=utf-8", vimeoConfig(video).getBytes(StandardCharsets.UTF_8));
            } else {
                sendPage(exchange, 200, plainPage(host, path));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendPage(exchange, 500, plainPage("Server error", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private static Video find(List<Video> videos, String site, String id) {
        for (Video video : videos) {
            if (video.site.equals(site) && video.id.equals(id)) return video;
        }
        return null;
    }

    private static String resultsPage(List<Video> videos, String searchQuery, int page) {
        List<Video> hits = new ArrayList<>();
        for (Video video : videos) {
            String text = (video.title + " " + video.description).toLowerCase(Locale.ROOT);
            boolean holdsAll = video.site.equals("youtube");
            // A video is a hit only when it is a youtube video and its lower-cased title and
            // description hold every query word as a substring, kept in catalogue order, unlike
            // YouTube's search, which ranks by relevance and does not demand every word.
            for (String word : searchQuery.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                holdsAll &= text.contains(word);
            }
            if (holdsAll) hits.add(video);
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>").append(html(searchQuery))
                .append(" - YouTube</title></head><body><ol class=\"item-section\">\n");
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < hits.size() && i < page * PAGE_SIZE; i++) {
            Video video = hits.get(i);
            html.append("<li class=\"yt-lockup").append(video.age > 0 ? " age-restricted" : "")
                    .append("\" data-context-item-id=\"").append(video.id).append("\">")
                    .append("<a class=\"yt-uix-tile-link\" href=\"/watch?v=").append(video.id)
                    .append("\" title=\"").append(html(video.title)).append("\"><img src=\"").append(thumbnail(video))
                    .append("\"></a><span class=\"video-time\">").append(clock(video.duration))
                    .append("</span><div class=\"yt-lockup-description\">").append(html(video.description))
                    .append("</div></li>\n");
        }
        return html.append("</ol></body></html>").toString();
    }

    private static String watchPage(Video video) {
        StringBuilder formats = new StringBuilder();
        StringBuilder adaptiveFormats = new StringBuilder();
        for (Format format : video.formats) {
            StringBuilder list = format.isAudio() || format.videoOnly ? adaptiveFormats : formats;
            list.append(list.length() > 0 ? "," : "").append("{\"url\":\"").append(json(video.fileUrl(format)))
                    .append("\",\"mimeType\":\"").append(format.mimeType).append("\",");
            if (format.isAudio()) {
                // The bitrate is derived from the quality label, "128k" giving 128000, where
                // YouTube reports a measured bitrate for each stream.
                list.append("\"bitrate\":").append(Integer.parseInt(format.quality.replace("k", "")) * 1000).append("}");
            } else {
                list.append("\"qualityLabel\":\"").append(format.quality).append("\"}");
            }
        }
        String title = html(video.title);
        return "<!DOCTYPE html><html><head><title>" + title + " - YouTube</title>\n"
                + (video.age > 0 ? "<meta property=\"og:restrictions:age\" content=\"" + video.age + "+\">\n" : "")
                + "</head><body>\n<div id=\"watch7-content\">"
                + "<link itemprop=\"url\" href=\"" + video.page() + "\">"
                + "<meta itemprop=\"duration\" content=\"PT" + video.duration / 60 + "M" + video.duration % 60 + "S\">"
                + "<link itemprop=\"thumbnailUrl\" href=\"" + thumbnail(video) + "\"></div>\n"
                + "<h1 id=\"eow-title\" title=\"" + title + "\">" + title + "</h1>\n"
                + "<div id=\"watch-description-text\"><p id=\"eow-description\">" + html(video.description) + "</p></div>\n"
                + "<script id=\"player-response\" type=\"application/json\">{\"streamingData\":{\"formats\":[" + formats + "],\"adaptiveFormats\":[" + adaptiveFormats + "]}}</script>\n"
                + "</body></html>";
    }

    private static String vimeoConfig(Video video) {
        StringBuilder files = new StringBuilder();
        for (Format format : video.formats) {
            files.append(files.length() > 0 ? "," : "").append("{\"quality\":\"").append(format.quality)
                    .append("\",\"url\":\"")
                    .append(json(video.fileUrl(format))).append("\"}");
        }
        return "{\"request\":{\"files\":{\"progressive\":[" + files + "]}}}";
    }

    private static String formatsPage(List<Video> videos, String page) {
        StringBuilder rows = new StringBuilder();
        for (Video video : videos) {
            if (!bare(video.page()).equals(bare(page))) continue;
            for (Format format : video.formats) {
                rows.append("<tr><td>").append(format.quality).append("</td><td>").append(SUFFIX.get(format.mimeType))
                        .append("</td><td id=\"format-id-size-").append(format.quality, 0, format.quality.length() - 1)
                        .append("\">").append(String.format(Locale.ROOT, "%.1f KB", format.size / 1024.0))
                        .append("</td><td><a href=\"").append(video.fileUrl(format)).append("\">Download</a></td></tr>\n");
            }
        }
        return "<!DOCTYPE html><html><head><title>Download video</title></head><body>\n"
                + "<table class=\"formats-table\"><thead><tr><th>Format</th><th>Type</th><th>Size</th><th>Link</th></tr></thead>\n"
                + "<tbody>\n" + rows + "</tbody></table></body></html>";
    }

    /** A page address without scheme, www./m. and a final slash, so both spellings match. */
    private static String bare(String page) {
        return page.replaceFirst("^https?://(www\\.|m\\.)?", "").replaceFirst("/$", "");
    }

    private static void serveFile(HttpExchange exchange, List<Video> videos, String idAndName) throws IOException {
        int slash = idAndName.lastIndexOf('/');
        for (Video video : videos) {
            if (slash < 0 || !video.id.equals(idAndName.substring(0, slash))) continue;
            for (Format format : video.formats) {
                if (!format.fileName().equals(idAndName.substring(slash + 1))) continue;
                exchange.getResponseHeaders().set("Content-Type", format.mimeType);
                if (sendHeaders(exchange, 200, format.size)) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        // The body is zero bytes of exactly the catalogue size, written in
                        // 4096-byte chunks with the last one cut to what is left (a size of 10000
                        // gives 4096, 4096 and 1808), unlike a real site, which sends the media
                        // itself.
                        byte[] chunk = new byte[4096];
                        for (long left = format.size; left > 0; left -= chunk.length) {
                            out.write(chunk, 0, (int) Math.min(left, chunk.length));
                        }
                    }
                }
                return;
            }
        }
        sendPage(exchange, 404, plainPage("Not found", idAndName));
    }

    private static void sendPage(HttpExchange exchange, int code, String html) throws IOException {
        send(exchange, code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (sendHeaders(exchange, code, body.length)) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Sends the status and Content-Length; false for a HEAD request, which gets no body. */
    private static boolean sendHeaders(HttpExchange exchange, int code, long length) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(code, -1);
            return false;
        }
        exchange.sendResponseHeaders(code, length);
        return true;
    }

    private static String plainPage(String title, String text) {
        return "<!DOCTYPE html><html><head><title>" + html(title) + "</title></head><body><p>" + html(text)
                + "</p></body></html>";
    }

    private static String thumbnail(Video video) {
        return "https://www.youtube.com/vi/" + video.id + "/hqdefault.jpg";
    }

    /** The length as VideoInfoTask.formatDuration shows it: "04:09", or "01:15:15" past 60 minutes. */
    private static String clock(int seconds) {
        int minutes = seconds / 60;
        return minutes > 60 ? String.format(Locale.ROOT, "%02d:%02d:%02d", minutes / 60, minutes % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", minutes, seconds % 60);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("</", "<\\/");
    }
}
