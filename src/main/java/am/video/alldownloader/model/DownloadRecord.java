/*
 * Holds one downloaded file's name, extension, path, duration and date; only name and path can be
 * changed afterwards, and the date is exposed only as formatted text.
 */
package am.video.alldownloader.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * POJO for Records
 */

public class DownloadRecord{

    private String name;
    private String extension;
    private String path;
    private String duration;
    private Date date;

    public DownloadRecord(String name, String extension, String path, String duration, Date date) {
        this.name = name;
        this.extension = extension;
        this.path = path;
        this.duration = duration;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getDuration() {
        return duration;
    }

    public String getDateText(){
        // A new formatter is built on each call and uses the default locale and time zone. A null
        // date throws.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
    }
}
