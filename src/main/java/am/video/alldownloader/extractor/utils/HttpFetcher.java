/*
 * Performs one blocking GET per call and returns the whole body as a String; an instance keeps no
 * state between calls.
 */
package am.video.alldownloader.extractor.utils;

import am.video.alldownloader.extractor.exceptions.ExtractionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a page's text with a desktop browser's User-Agent.
 */
public class HttpFetcher {

    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:68.0) Gecko/20100101 Firefox/68.0";

    /**
     * Network failures throw IOException; an answer other than 200 throws ExtractionException.
     * The body is read as UTF-8.
     */
    public String fetch(String url) throws IOException, ExtractionException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", USER_AGENT);
        try {
            // getResponseCode sends the request and reads the status; any code but exactly 200,
            // such as 204 or 301, throws before the body is read.
            int code = connection.getResponseCode();
            if (code != 200) throw new ExtractionException("HTTP " + code + " for " + url);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1, keeping the whole body in memory.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                // Decoding only after all bytes are in keeps a multi-byte UTF-8 character that
                // straddles two chunks intact.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs whether the method returns or throws.
            connection.disconnect();
        }
    }
}
