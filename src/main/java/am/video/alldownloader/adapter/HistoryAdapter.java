/*
 * Lists saved entries, each with a name and a URL, and lets the user pick or remove one. Tapping a
 * row puts the URL into a result Intent under a key chosen by the entry's bookmark flag, sets
 * RESULT_OK and finishes the hosting activity. The delete area removes the entry from
 * HistoryDatabase first and drops it from the shared list only when the database reports success.
 */
package am.video.alldownloader.adapter;

import am.video.alldownloader.R;
import am.video.alldownloader.history.HistoryDatabase;
import am.video.alldownloader.model.Option;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Each row shows an option's name and its URL. Tapping the row returns that URL to the caller;
 * the delete area removes the entry.
 */
public class HistoryAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Activity that receives the result and is finished when a row is picked; also used for
     * resources and toasts.
     */
    private Activity activity;
    /**
     * Entries in display order, stored by reference, so deletions here also change the caller's
     * list.
     */
    private ArrayList<Option> items;

    public HistoryAdapter(Activity activity, ArrayList<Option> histories) {
        this.activity = activity;
        this.items = histories;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        HistoryViewHolder viewHolder;
        if (view == null) {
            // Inflating with a null parent means the row root's own layout parameters are not
            // applied.
            view = inflater.inflate(R.layout.listview_hisbook_layout, null);
            viewHolder = new HistoryViewHolder();
            viewHolder.finishLayout = view.findViewById(R.id.ll_finish);
            viewHolder.titleView = view.findViewById(R.id.tv_title);
            viewHolder.urlView = view.findViewById(R.id.tv_url);
            viewHolder.deleteLayout = view.findViewById(R.id.rl_delete);
            view.setTag(viewHolder);
        } else
            viewHolder = (HistoryViewHolder) view.getTag();

        // Both click listeners are set again on each bind so a recycled row acts on its current
        // entry, not the one it showed before.
        final Option option = items.get(pos);
        viewHolder.finishLayout.setOnClickListener(v -> selectItem(option));
        viewHolder.titleView.setText(option.getName());
        viewHolder.urlView.setText(option.getUrl());
        viewHolder.deleteLayout.setOnClickListener(v -> deleteItem(option));
        return view;
    }

    // Returns the chosen URL to the calling activity and closes it
    public void selectItem(Option option) {
        Intent intent = new Intent();
        // isBookmark() decides which extra key carries the URL, so the caller can tell the two
        // kinds of entry apart.
        if (option.isBookmark())
            intent.putExtra("resultUrlBookmarks", option.getUrl());
        else
            intent.putExtra("resultUrlHistory", option.getUrl());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    public void deleteItem(Option option) {
        if (HistoryDatabase.getInstance(activity).removeHistory(option)) {
            // remove(Object) drops the first element equal to option, and this happens only after
            // the database removal has succeeded.
            items.remove(option);
            notifyDataSetChanged();
            Toast.makeText(activity, activity.getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(activity, activity.getResources().getString(R.string.cannot_delete), Toast.LENGTH_SHORT).show();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int pos) {
        // The id is the position, so it changes as entries above are removed.
        return pos;
    }

    private static class HistoryViewHolder {
        LinearLayout finishLayout;
        RelativeLayout deleteLayout;
        TextView titleView;
        TextView urlView;
    }
}
