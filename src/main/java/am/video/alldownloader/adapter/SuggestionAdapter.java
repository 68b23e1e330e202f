/*
 * Fills a list of search-site suggestions, each row showing the site's name and an icon. The icon
 * is picked by checking the displayed name for fixed site names in order, and rows are recycled
 * through a cached view holder.
 */
package am.video.alldownloader.adapter;

import am.video.alldownloader.R;
import am.video.alldownloader.util.SearchSite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SuggestionAdapter extends BaseAdapter {
    private ArrayList<SearchSite> items;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Keeps the given list by reference and gets the LayoutInflater from the system service of the
     * context.
     */
    public SuggestionAdapter(ArrayList<SearchSite> itemHistory, Context context) {
        this.items = itemHistory;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        SuggestionViewHolder viewHolder;
        if (view == null) {
            // Inflating with a null parent means the row root's own layout parameters are not
            // applied.
            view = inflater.inflate(R.layout.item_list_suggestion, null);
            viewHolder = new SuggestionViewHolder();
            viewHolder.background = view.findViewById(R.id.tv_background_suggestions);
            viewHolder.name = view.findViewById(R.id.tv_name_web_suggestions);
            view.setTag(viewHolder);
        } else
            viewHolder = (SuggestionViewHolder) view.getTag();

        // The name checks after this line are case-sensitive substring tests applied in order, so
        // the first match wins. When no name matches, no background is set here and the view keeps
        // the background it already had.
        viewHolder.name.setText(items.get(pos).getName());

        // Pick the site icon from the suggestion's name
        if (viewHolder.name.getText().toString().contains("Facebook"))
            viewHolder.background.setBackgroundResource(R.drawable.fb_daily2);


        else if (viewHolder.name.getText().toString().contains("Vimeo"))
            viewHolder.background.setBackgroundResource(R.drawable.vimeo2);

        else if (viewHolder.name.getText().toString().contains("Instagram"))
            viewHolder.background.setBackgroundResource(R.drawable.insta2);

        else if (viewHolder.name.getText().toString().contains("Dailymotion"))
            viewHolder.background.setBackgroundResource(R.drawable.daily2);


        else if (viewHolder.name.getText().toString().contains("Tubidy"))
            viewHolder.background.setBackgroundResource(R.drawable.tubidy2);

        else if (viewHolder.name.getText().toString().contains("Search Video"))
            viewHolder.background.setBackgroundResource(R.drawable.v_search2);


        return view;
    }

    /**
     * Caches the icon and name views of a row in its tag.
     */
    private static class SuggestionViewHolder {
        ImageView background;
        TextView name;
    }
}
