package am.video.alldownloader.util;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
	public static String normalizeUrl(String url) {
		final String HTTP = "http://";
        String normalUrl = url.trim();
        // Removes every space, including spaces inside the url.
        normalUrl = normalUrl.replaceAll(" ", "");

        // Only a url that already starts with a scheme is kept unprefixed; "site/http-docs" gets one.
        if (normalUrl.startsWith("http://") || normalUrl.startsWith("https://")) return normalUrl;
        return HTTP + normalUrl;
	}

	public static String toSearchUrl(String query) {
        String searchUrl = "https://google.com/search?q=";
        String queryString = query.trim();
        // Runs of up to four spaces become one "+"; a longer run can leave more than one.
        queryString = queryString.replaceAll("   ", " ").replaceAll("  ", " ");
        // The words are percent-encoded, so "&", "#" and "+" stay part of the query.
        queryString = Uri.encode(queryString).replace("%20", "+");
        return searchUrl + queryString;
    }

    /**
     * The video id of a watch address, the value of its v parameter:
     * "https://www.youtube.com/watch?v=abc&t=5" gives "abc". An address without one throws
     * IllegalArgumentException.
     */
    public static String extractId(String watchUrl) {
        Matcher matcher = Pattern.compile("[?&]v=([^&#]+)").matcher(watchUrl);
        if (!matcher.find()) throw new IllegalArgumentException("No video id in " + watchUrl);
        return matcher.group(1);
    }
}
