package am.video.alldownloader.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * POJO for Records
 */

public class DownloadRecord{

    private String name;
    private String path;
    private String url;
    private String type;
    private Date date;

    public DownloadRecord(String name, String path, String url, String type, Date date) {
        this.name = name;
        this.path = path;
        this.url = url;
        this.type = type;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    /**
     * Uses the device's default locale and time zone, with a 24-hour clock. date must be non-null.
     * A new formatter is built per call, so none is shared between threads.
     */
    public String getDateText(){
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
    }
}
