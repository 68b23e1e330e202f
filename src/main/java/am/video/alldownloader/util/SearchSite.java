package am.video.alldownloader.util;

/**
 * A site offered on the home grid: its shown name and the address it opens.
 */
public class SearchSite {
    private String name;
    private String url;

    public SearchSite(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
