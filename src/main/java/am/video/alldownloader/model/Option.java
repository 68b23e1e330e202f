package am.video.alldownloader.model;

/**
 * Simple object for options
 */

public class Option {

    private String name;
    private String url;
    private boolean bookmark;

    /**
     * A null or empty name falls back to the url. Any nonzero bookmark value counts as true.
     */
    public Option(String name, String url, int bookmark) {
        if(name == null || name.equals("")){
            this.name = url;
        }else {
            this.name = name;
        }
        this.url = url;
        if(bookmark == 0){
            this.bookmark = false;
        }else{
            this.bookmark = true;
        }
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isBookmark() {
        return bookmark;
    }
}
