/*
 * Holds the views of one ad row in a RecyclerView, looked up by id once in the constructor so
 * binding code can reach them directly. The row layout has several alternative containers: a main
 * native block, Admob native, Facebook native and Admob banner. All four start hidden and stay
 * hidden until binding code shows the one that matches the ad it places.
 */
package am.video.alldownloader.appsetting;

import am.video.alldownloader.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mintegral.msdk.nativex.view.MTGMediaView;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {

    public TextView appName;
    public TextView cta;
    public TextView desc;
    public ImageView nativeImage;
    public ImageView adChoice;
    public ImageView nativeIcon;
    public  LinearLayout nativeImageLayout;

    public TextView sponsored;

    public MTGMediaView mediaView;

    public LinearLayout nativeAdmobLayout;
    public LinearLayout nativeFacebookLayout;
    public LinearLayout admobBannerLayout;
    public LinearLayout nativeMainLayout;
    public LinearLayout superLayout;

    public NativeAdViewHolder(View itemView) {
        super(itemView);

        // Views initialization
        superLayout=itemView.findViewById(R.id.super_layout);
        nativeMainLayout=  itemView.findViewById(R.id.native_main_layout);
        nativeAdmobLayout = itemView.findViewById(R.id.native_admob_layout);
        nativeFacebookLayout = itemView.findViewById(R.id.native_facebook_layout);
        admobBannerLayout=itemView.findViewById(R.id.admob_Banner_layout);

        nativeImageLayout=itemView.findViewById(R.id.native_image_layout);

        nativeIcon = itemView.findViewById(R.id.native_icon);
        nativeImage = itemView.findViewById(R.id.native_image);
        adChoice = itemView.findViewById(R.id.adChoice);
        appName = itemView.findViewById(R.id.native_app_name);
        desc = itemView.findViewById(R.id.native_desc);
        cta = itemView.findViewById(R.id.native_cta);
        sponsored = itemView.findViewById(R.id.sponsored);
        mediaView=itemView.findViewById(R.id.mintegral_mediaview);
        // Every id looked up here must exist in the row layout. findViewById returns null for a
        // missing one, and this call or the hiding below would then throw NullPointerException.
        mediaView.setIsAllowFullScreen(false);

        // Hide layouts initially
        nativeMainLayout.setVisibility(View.GONE);
        nativeAdmobLayout.setVisibility(View.GONE);
        nativeFacebookLayout.setVisibility(View.GONE);
        admobBannerLayout.setVisibility(View.GONE);
    }
}
