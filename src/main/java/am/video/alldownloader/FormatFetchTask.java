/*
 * Scrapes the page at the first parameter with Jsoup in the background, turning each row of the
 * first table.formats-table body into a KeyValue of download link and format label. onPostExecute
 * hands the list to deliverResult on the main thread. deliverResult calls onSuccess for a
 * non-empty list and onError("no data") for an empty list or null. The listener is read only at
 * delivery, so it must be set before the task finishes.
 */
package am.video.alldownloader;

import am.video.alldownloader.model.KeyValue;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FormatFetchTask extends AsyncTask<String, Void, ArrayList<KeyValue>> {

    private FormatCallback listener;

    @Override
    public ArrayList<KeyValue> doInBackground(String... params) {
        return this.fetchFormats(params);
    }

    @Override
    public void onPostExecute(ArrayList<KeyValue> keyValues) {
        deliverResult(keyValues);
    }

    public void setListener(FormatCallback listener) {
        this.listener = listener;
    }

    /**
     * A missing table, cell or anchor raises an exception that is caught, and the whole result
     * becomes null rather than a partial list.
     */
    public ArrayList<KeyValue> fetchFormats(String... params) {
        ArrayList<KeyValue> formats = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(params[0]).get();
            Elements rows = doc.select("table.formats-table").first().select("tbody").first().getElementsByTag("tr");

            for (int i = 0; i < rows.size(); i++) {
                // getElementsByTag includes the element itself, so this yields the row.
                Element row = rows.get(i).getElementsByTag("tr").first();
                String key = row.select("td").last().getElementsByTag("a").first().attr("href");
                Log.d("linkVideo", key);

                String format = row.select("td").first().text();
                // Drops the last character of the label, so "720p" gives "td#format-id-size-720";
                // an empty label throws and aborts the fetch. The size found this way is only
                // logged.
                String idSize = "td#format-id-size-" + format.substring(0, format.length() - 1);
                Log.d("idsize", idSize);
                String size = doc.select(idSize).text();
                Log.d("sizeVideo", size);
                Log.d("item", format + " - " + size + " - " + key);
                formats.add(new KeyValue(key, format));
            }

            return formats;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void deliverResult(ArrayList<KeyValue> data) {
        super.onPostExecute(data);

        if (listener != null) {
            if (data != null && data.size() != 0)
                listener.onSuccess(data);
            else
                listener.onError("no data");
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
