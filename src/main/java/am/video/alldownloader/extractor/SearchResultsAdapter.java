/*
 * Shows search results in a RecyclerView grid, backed by one list of VideoInfo in which null
 * entries stand for non-video rows. A null at position 4 is the native ad row and any other null
 * is the loading row. addItems fills a first page and inserts the ad placeholder, appendItems adds
 * later pages, and showLoading and hideLoading push and pop a trailing null. Clicks travel from
 * VideoViewHolder through onItemClicked to an AdapterView.OnItemClickListener. The load-more and
 * data-added listeners are plain callbacks that the owning screen sets and clears.
 */
package am.video.alldownloader.extractor;

import am.video.alldownloader.R;
import am.video.alldownloader.appsetting.NativeAdViewHolder;
import am.video.alldownloader.extractor.info.VideoInfo;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for Search results
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "SearchResultsAdapter";
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder. TYPE_AD is
     * a type id and is separate from the position held in AD_STATIC_INDEX.
     */
    private final int TYPE_VIDEO = 0;
    private final int TYPE_LOADING = 1;
    public final int TYPE_AD = 4;
    /**
     * Position of the ad row that getItemViewType and addItems use.
     */
    public static final int AD_STATIC_INDEX = 4;

    /**
     * Null entries are ad or loading placeholders, so getItem can return null even for an in-range
     * position.
     */
    private final List<VideoInfo> items;
    private AdapterView.OnItemClickListener itemClickListener;
    private LoadMoreListener loadMoreListener;
    /**
     * Read only in notifyDataAdded, after a delay, so it may have been cleared by the time it is
     * used.
     */
    private DataAddedListener dataAddedListener = null;
    private Activity activity;

    public SearchResultsAdapter(Activity activity) {
        super();
        items = new ArrayList<>();
        this.activity = activity;
        this.itemClickListener = null;
    }

    /**
     * With a spanCount of 2, a video row takes one cell while ad and loading rows take both, so
     * each of them sits on its own line.
     */
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final int spanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = getItemViewType(position);
                return viewType == TYPE_LOADING || viewType == TYPE_AD ? spanCount : 1;
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v;
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (type) {
            case TYPE_LOADING:
                v = inflater.inflate(R.layout.search_item_loading, parent, false);
                return new ProgressViewHolder(v);
            case TYPE_AD:
                v = inflater.inflate(R.layout.native_ads, parent, false);
                return new NativeAdViewHolder(v);
            case TYPE_VIDEO:
            // Unknown types, including the -1 given for out-of-range positions, fall through to
            // the video layout.
            default:
                v = inflater.inflate(R.layout.search_item2, parent, false);
                return new VideoViewHolder(v,this);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Binding is chosen by holder class rather than by view type. The ad holder gets no
        // binding here.
        if (viewHolder instanceof VideoViewHolder) {
            final VideoViewHolder videoHolder = ((VideoViewHolder) viewHolder);
            final VideoInfo currentItem = items.get(position);
            // Glide is tied to the activity, so image loads follow that activity's lifecycle.
            Glide.with(activity)
                    .load(currentItem.getThumbnailUrl())
                    .into(videoHolder.thumbnail);

            videoHolder.titleView.setText(currentItem.getTitle());
            videoHolder.descriptionView.setText(currentItem.getDescription());
            videoHolder.durationView.setText(currentItem.getDuration());

        } else if (viewHolder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        }else if(viewHolder instanceof NativeAdViewHolder){
        }
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give -1. Otherwise the id is the VideoInfo's hashCode.
        if (position >= items.size()) return -1;
        return items.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= items.size()) return -1;
        // A null entry at position 4 is the ad row. A null entry anywhere else is the loading row,
        // and a video at 4 (a first page of four or fewer, then appended) is a video row.
        if (position == AD_STATIC_INDEX && items.get(AD_STATIC_INDEX) == null) return TYPE_AD;
        // Example: if position 7 holds null it is the loading row; if it holds a VideoInfo it is a
        // video row.
        return (items.get(position) == null ? TYPE_LOADING : TYPE_VIDEO);
    }

    @Override
    public int getItemCount() {
        return (items == null ? 0 : items.size());
    }

    public VideoInfo getItem(int position) {
        // Gives null both past the end of the list and at placeholder rows.
        if (position >= items.size()) return null;
        return items.get(position);
    }

    /**
     * Adds video info items to the backing list, inserts the ad slot and notifies UI
     */
    public void addItems(List<VideoInfo> addFrom) {
        // Example: a first page of 10 results becomes 11 entries, with null at 4 and the fifth
        // result moved to 5. A page of 4 or fewer gets no ad slot.
        items.addAll(addFrom);
        if(items.size() > AD_STATIC_INDEX) items.add(AD_STATIC_INDEX, null);
        notifyDataSetChanged();
        // The check is true exactly when the ad slot was just inserted. The callback runs 800 ms
        // later on a Handler bound to the calling thread's looper.
        if(dataAddedListener != null && items.size() > AD_STATIC_INDEX) {
            new Handler().postDelayed(this::notifyDataAdded, 800);
        }
    }

    private void notifyDataAdded() {
        // The listener may have been cleared (screen closed) while the callback waited.
        if (dataAddedListener != null) dataAddedListener.onDataAdded();
    }

    public void appendItems(List<VideoInfo> addFrom) {
        // Only the new range is announced, so existing rows are not rebound, and no ad slot is
        // added. Example: 11 entries plus 10 notifies a range starting at 11 with a count of 10.
        int oldSize = items.size();
        items.addAll(addFrom);
        notifyItemRangeInserted(oldSize, addFrom.size());
    }

    public void clear() {
        // This also drops the ad and loading placeholders, so the next addItems starts from an
        // empty list.
        items.clear();
        notifyDataSetChanged();
    }

    public void showLoading() {
        // The null added at the end renders as the loading row and takes the full width.
        items.add(null);
        notifyItemInserted(items.size() - 1);
    }

    public void hideLoading() {
        // Removes the last entry whatever it holds, so it must follow a showLoading with nothing
        // appended in between. On an empty list, remove(-1) throws. Example: with size 12, index
        // 11 is removed and the new size 11 is the index that gets notified.
        items.remove(items.size() - 1);
        notifyItemRemoved(items.size());
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Class to handle item click from views
     */
    protected static class VideoViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public View rootView;
        ImageView thumbnail;
        public TextView titleView;
        TextView descriptionView;
        public TextView durationView;

        private SearchResultsAdapter adapter;

        VideoViewHolder(View view, SearchResultsAdapter adapter){
            super(view);
            // The holder itself listens for clicks on the whole row and hands them to the adapter,
            // which owns the listener.
            view.setOnClickListener(this);
            this.rootView = view;
            this.adapter = adapter;
            thumbnail = view.findViewById(R.id.video_thumbnail);
            titleView = view.findViewById(R.id.video_title);
            descriptionView = view.findViewById(R.id.video_description);
            durationView = view.findViewById(R.id.video_duration);
        }

        @Override
        public void onClick(View view) {
                adapter.onItemClicked(this);
        }
    }

    private void onItemClicked(VideoViewHolder viewHolder){
        if (this.itemClickListener != null) {
            // There is no AdapterView here, so the parent argument is null. The position passed is
            // the holder's current adapter position.
            this.itemClickListener.onItemClick(null, viewHolder.itemView, viewHolder.getAdapterPosition(), viewHolder.getItemId());
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        private ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progress_bar);
        }
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void clearLoadMoreListener() {
        // Clearing the listener makes triggerLoadMore a no-op until a new one is set.
        if (this.loadMoreListener != null) this.loadMoreListener = null;
    }

    public void triggerLoadMore() {
        // Nothing happens when no listener is set.
        if (this.loadMoreListener != null) this.loadMoreListener.onLoadMore();
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public void setDataAddedListener(DataAddedListener listener) {
        this.dataAddedListener = listener;
    }

    public void clearDataAddedListener() {
        if (this.dataAddedListener != null) this.dataAddedListener = null;
    }

    public interface DataAddedListener{
        void onDataAdded();
    }
}
