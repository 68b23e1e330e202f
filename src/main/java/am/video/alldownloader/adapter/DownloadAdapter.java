/*
 * Backs a list of downloaded video files, where each row shows a thumbnail, name, date and
 * duration and wires its controls to actions on the file. Tapping the thumbnail or the info area
 * plays the file through AppHelper, and the share icon sends it through a FileProvider content
 * URI. The settings icon opens a two-entry dialog whose choice leads to renameItem or deleteItem.
 * Rename and delete touch the file on disk first and change the record list only when that
 * succeeds, then refresh the list. The list is the caller's own object, so these changes are
 * visible to the caller too.
 */
package am.video.alldownloader.adapter;

import am.video.alldownloader.AppHelper;
import am.video.alldownloader.R;
import am.video.alldownloader.activity.DownloadActivity;
import am.video.alldownloader.util.FileUtils;
import am.video.alldownloader.model.DownloadRecord;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists downloaded files. Each row plays, shares, renames or deletes the file at the record's
 * path.
 */
public class DownloadAdapter extends BaseAdapter {
    /**
     * Used as the Context for inflating rows, loading resources, showing toasts and dialogs,
     * starting the share chooser and playing a file.
     */
    public DownloadActivity activity;
    /**
     * Records in display order, stored by reference from the constructor, so renames and removals
     * here also change the caller's list.
     */
    private ArrayList<DownloadRecord> items;
    /**
     * Holds the options dialog most recently built by showOptionsDialog so that onOptionSelected
     * can close it; each new call replaces it.
     */
    public Dialog dialog;

    public DownloadAdapter(DownloadActivity activity, ArrayList<DownloadRecord> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        DownloadViewHolder holder;
        // A new row is inflated and its child views looked up once, then cached in the tag;
        // recycled rows reuse the cached holder instead of calling findViewById again.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.listview_downloaded_layout, viewGroup, false);
            holder = new DownloadViewHolder();
            holder.thumbView = convertView.findViewById(R.id.iv_studio_thumb);
            holder.infoLayout = convertView.findViewById(R.id.ll_studio_info);
            holder.nameView = convertView.findViewById(R.id.tv_studio_name);
            holder.dateView = convertView.findViewById(R.id.tv_studio_date);
            holder.durationView = convertView.findViewById(R.id.tv_studio_duration);
            holder.shareView = convertView.findViewById(R.id.iv_studio_share);
            holder.settingsView = convertView.findViewById(R.id.iv_studio_settings);
            convertView.setTag(holder);
        } else
            holder = (DownloadViewHolder) convertView.getTag();

        // Every listener below is set again on each bind because a recycled row still holds the
        // lambdas of the record it showed before; each lambda captures this call's record and
        // position.
        final DownloadRecord record = items.get(i);
        // Glide loads the thumbnail straight from the file path of the record.
        Glide.with(activity).load(record.getPath()).into(holder.thumbView);
        holder.nameView.setText(record.getName());
        holder.dateView.setText(record.getDateText());
        holder.durationView.setText(record.getDuration());

        holder.thumbView.setOnClickListener(v -> openItem(record));

        holder.infoLayout.setOnClickListener(v -> openItem(record));

        holder.shareView.setOnClickListener(v -> shareFile(record.getPath()));

        // The position is passed rather than the record, so rename and delete later index into
        // items with the position this row had when it was bound.
        holder.settingsView.setOnClickListener(v -> showOptionsDialog(i));
        return convertView;
    }

    /**
     * The order of the two strings matters, because onOptionSelected maps the tapped index 0 to
     * rename and 1 to delete.
     */
    public void showOptionsDialog(int position) {
        ListView optionListView = new ListView(activity);
        optionListView.setAdapter(
                new ArrayAdapter(activity, android.R.layout.simple_list_item_1, new String[]{activity.getResources().getString(R.string.rename), activity.getResources().getString(R.string.delete)}));
        optionListView.setOnItemClickListener((parent, view, which, id) -> onOptionSelected(position, parent, view, which, id));
        Builder optionDialog = new Builder(activity);
        optionDialog.setCancelable(true);
        optionDialog.setView(optionListView);
        dialog = optionDialog.create();
        dialog.show();
    }

    // 0 = rename, 1 = delete
    private void onOptionSelected(int position, AdapterView adapterView, View view, int which, long id) {
        // The rename dialog is shown before the options dialog is dismissed. A delete runs at
        // once, with no confirmation step.
        if (which == 0) {
            showRenameDialog(position);
            if (dialog != null)
                dialog.dismiss();
        } else if (which == 1) {
            deleteItem(position);
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * Renames the file on disk and, only if that succeeds, updates the record so that its name is
     * the bare newName (without extension) and its path is the new full path.
     */
    public void renameItem(int position, String newName) {
        String oldFileName = items.get(position).getName();
        String oldFilePath = items.get(position).getPath();
        // The extension comes from the record, not from the old path, and it is appended after a
        // dot even if the user typed their own extension.
        String extension = items.get(position).getExtension();
        File file = new File(oldFilePath);
        // Only the part after the last slash is replaced, and the record's extension is kept.
        // Example: "/storage/Movies/clip.mp4" with newName "trip" and extension "mp4" gives
        // "/storage/Movies/trip.mp4".
        String newFilePath = oldFilePath.substring(0, oldFilePath.lastIndexOf("/") + 1) + newName + "." + extension;
        Log.i("myLog", newFilePath);
        // When renameTo returns false, the record and list stay unchanged and a failure toast
        // shows the old name and the requested name.
        if (file.renameTo(new File(newFilePath))) {
            items.get(position).setName(newName);
            items.get(position).setPath(newFilePath);
            notifyDataSetChanged();
            Toast.makeText(activity, activity.getResources().getString(R.string.rename) + " " + oldFileName + " to " + newName, Toast.LENGTH_SHORT).show();
            // Both paths are passed to the media scanner so the media index learns about the path
            // that is gone and the new one.
            MediaScannerConnection.scanFile(activity, new String[]{oldFilePath, newFilePath}, null, null);
        } else
            Toast.makeText(activity, activity.getResources().getString(R.string.cannot_rename) + " " + oldFileName + " to " + newName, Toast.LENGTH_SHORT).show();
    }

    /**
     * The text field sits in a padded vertical layout. Input that is empty after trimming shows a
     * warning instead of renaming, and the dialog closes in both cases.
     */
    public void showRenameDialog(final int position) {
        LinearLayout view = new LinearLayout(activity);
        view.setPadding(10, 15, 10, 15);
        view.setOrientation(LinearLayout.VERTICAL);
        final EditText renameText = new EditText(activity);
        renameText.setHint("New name...");
        renameText.setBackgroundResource(R.drawable.bg_edittext);
        renameText.setTextColor(activity.getResources().getColor(R.color.black));
        renameText.setPadding(5, 10, 5, 10);
        view.addView(renameText);

        Builder renameDialog = new Builder(activity);
        renameDialog.setCancelable(true);
        renameDialog.setView(view);
        renameDialog.setPositiveButton(activity.getResources().getString(R.string.rename), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming means " trip " becomes "trip", and input made only of spaces becomes ""
                // and takes the warning branch.
                String newName = renameText.getText().toString().trim();
                if (!newName.equals(""))
                    renameItem(position, newName);
                else
                    Toast.makeText(activity, activity.getResources().getString(R.string.war_new_name), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        renameDialog.setNegativeButton(activity.getResources().getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        renameDialog.create().show();
    }

    /**
     * The file is deleted first through FileUtils. Only when that reports success are the media
     * index rescanned, the record removed and the list refreshed; otherwise the list is left as it
     * was.
     */
    public void deleteItem(int position) {
        String fileName = items.get(position).getName();
        String filePath = items.get(position).getPath();
        if (FileUtils.deleteFile(filePath)) {
            MediaScannerConnection.scanFile(activity, new String[]{filePath}, null, null);
            // remove(int) shifts every later record down by one, so after the refresh each later
            // row is rebound with its new position.
            items.remove(position);
            notifyDataSetChanged();
            Toast.makeText(activity, fileName + " " + activity.getResources().getString(R.string.delete), Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(activity, activity.getResources().getString(R.string.cannot_delete) + fileName, Toast.LENGTH_SHORT).show();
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
        // The row id is just the position, so an id refers to a different record after a delete
        // above it.
        return pos;
    }

    /**
     * Plays the file by name and path; the third argument to playVideo is passed as null.
     */
    public void openItem(DownloadRecord record) {
        AppHelper.playVideo(activity, record.getName(), null, record.getPath());
    }

    public void shareFile(String path) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // FileProvider turns the file path into a content URI under the given authority, which
        // must match a provider the app declares; the file itself is never passed as a raw path.
        Uri videoSharingUri = FileProvider.getUriForFile(activity, "example.tube.video.alldownloader" + ".provider", new File(path));
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoSharingUri);
        activity.startActivity(Intent.createChooser(shareIntent, "Share using..."));
    }

    /**
     * Caches a row's child views in the row's tag between binds.
     */
    private static class DownloadViewHolder {
        LinearLayout infoLayout;
        ImageView settingsView;
        ImageView shareView;
        ImageView thumbView;
        TextView dateView;
        TextView durationView;
        TextView nameView;
    }
}
