package am.video.alldownloader.download;

import am.video.alldownloader.extractor.media.stream.AudioStream;
import am.video.alldownloader.extractor.media.stream.Stream;
import am.video.alldownloader.extractor.media.stream.VideoStream;

import android.content.Context;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Spinner adapter over a StreamSource: each row shows the stream's resolution (video) or bitrate
 * (audio), its container and, once fetched, its size, e.g. "720p MP4 1.2 MB".
 */
public class StreamAdapter<T extends Stream, U extends Stream> extends BaseAdapter {
    private final Context context;
    private final StreamSource<T> streamSource;
    /**
     * Keyed by index into streamSource's list: the companion stream to fetch along with that
     * stream. Null for an adapter made without one.
     */
    private final SparseArray<StreamSelector<U>> secondaryStreams;

    public StreamAdapter(Context context, StreamSource<T> streamSource, SparseArray<StreamSelector<U>> secondaryStreams) {
        this.context = context;
        this.streamSource = streamSource;
        this.secondaryStreams = secondaryStreams;
    }

    public StreamAdapter(Context context, StreamSource<T> streamSource) {
        this(context, streamSource, null);
    }

    @Override
    public int getCount() {
        return streamSource.getStreamsList().size();
    }

    @Override
    public T getItem(int position) {
        return streamSource.getStreamsList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bindView(int position, View convertView, ViewGroup parent, int layout) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        T stream = getItem(position);
        String text;
        if (stream instanceof VideoStream) {
            text = ((VideoStream) stream).getResolution();
        } else {
            text = ((AudioStream) stream).getAverageBitrate() + "kbps";
        }
        text += " " + stream.getFormat().getSuffix().toUpperCase(Locale.ROOT);
        long size = streamSource.getSize(position);
        // An unknown size (-1, or not fetched yet) shows nothing.
        if (size >= 0) text += " " + Formatter.formatShortFileSize(context, size);
        ((TextView) convertView).setText(text);
        return convertView;
    }

    public T getStream(int position) {
        return getItem(position);
    }

    public SparseArray<StreamSelector<U>> getSecondaryStreams() {
        return secondaryStreams;
    }

    /**
     * A list of streams with the byte size of each, -1 while unknown.
     */
    public static class StreamSource<T extends Stream> {
        private final List<T> streamsList;
        private final long[] sizes;

        /**
         * The context is not used, so it may be null.
         */
        public StreamSource(List<T> streamsList, Context context) {
            this.streamsList = streamsList;
            this.sizes = new long[streamsList.size()];
            Arrays.fill(sizes, -1);
        }

        public static <X extends Stream> StreamSource<X> empty() {
            return new StreamSource<>(Collections.emptyList(), null);
        }

        public List<T> getStreamsList() {
            return streamsList;
        }

        public long getSize(int index) {
            return sizes[index];
        }

        /**
         * Asks each stream's size with an HTTP HEAD request (the Content-Length of a 200 answer). A
         * failed request, another answer or a missing length leaves that size at -1 and the next
         * stream is asked. Blocks: call it off the main thread.
         */
        public static void fetchSizes(StreamSource<?> source) {
            for (int i = 0; i < source.streamsList.size(); i++) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(source.streamsList.get(i).getUrl()).openConnection();
                    connection.setRequestMethod("HEAD");
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        source.sizes[i] = Long.parseLong(connection.getHeaderField("Content-Length"));
                    }
                } catch (Exception e) {
                    // unknown size: the row shows none
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }
    }
}
