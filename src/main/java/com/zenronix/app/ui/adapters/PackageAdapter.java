/*
 * Binds a list of service packages to list rows, loading each row's icon through the shared image
 * loader with one set of display options built once in the constructor. setDatas replaces the
 * backing list and addDatas appends to it, and both call notifyDataSetChanged so the list redraws.
 * getView reuses recycled rows through a holder kept as the row's tag, then fills in the icon,
 * name, creation time and a coloured status line.
 */
package com.zenronix.app.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenronix.app.R;
import com.zenronix.app.entities.UserServicePkgVo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class PackageAdapter extends BaseAdapter {

    private Context context;
    /**
     * Starts as an empty list so getCount returns 0 and addDatas can append before any setDatas
     * call.
     */
    private List<UserServicePkgVo> datas = new ArrayList<>();

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public PackageAdapter(Context context) {
        this.context = context;

        imageLoader = ImageLoader.getInstance();

        // A placeholder shows while loading, and the failure drawable shows for an empty URI or a
        // failed load. Images are cached in memory and on disk, and RGB_565 uses two bytes per
        // pixel instead of four. resetViewBeforeLoading clears a recycled row's old picture before
        // the new one arrives.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loading)
                .showImageForEmptyUri(R.drawable.ic_fail)
                .showImageOnFail(R.drawable.ic_fail)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public List<UserServicePkgVo> getDatas() {
        return datas;
    }

    public void setDatas(List<UserServicePkgVo> datas) {
        // Keeps the caller's list object, so a later addDatas appends into that same list.
        this.datas = datas;
        notifyDataSetChanged();
    }

    public void addDatas(List<UserServicePkgVo> additions) {
        this.datas.addAll(additions);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHodler hodler = null;
        // Only a freshly inflated row looks up its child views; a recycled row gets the holder
        // back from its plain tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.listitem_pkg_list, null);
            hodler = new ViewHodler();
            hodler.imvIcon = (ImageView) convertView.findViewById(R.id.imv_icon);
            hodler.txvTitle = (TextView) convertView.findViewById(R.id.txv_title);
            hodler.txvSubtitle = (TextView) convertView.findViewById(R.id.txv_subtitle);
            hodler.txvStatus = (TextView) convertView.findViewById(R.id.txv_status);
            convertView.setTag(hodler);
        } else {
            hodler = (ViewHodler) convertView.getTag();
        }

        UserServicePkgVo data = (UserServicePkgVo) getItem(position);
        // The package image path is appended to a fixed host prefix that already ends in a slash.
        String imgUrl = "http://www.service.example/" + data.getPkg_img();
        imageLoader.displayImage(imgUrl, hodler.imvIcon, options);
        hodler.txvTitle.setText(data.getService_package_name());
        hodler.txvSubtitle.setText(data.getCreate_time());

        // Only an exact "OVER" state gets the done text in green. Any other value, null included,
        // gets the not-done text in red. The colour resource is inserted after '#', so it must
        // hold bare hex digits.
        if ("OVER".equals(data.getPkg_state())) {
            hodler.txvStatus.setText(Html.fromHtml("<font color='#" + context.getString(R.string.color_green) + "'>已完成</font>"));
        } else {
            hodler.txvStatus.setText(Html.fromHtml("<font color='#" + context.getString(R.string.color_red) + "'>未完成</font>"));
        }
        return convertView;
    }

    /**
     * Caches the four child views of one row so rebinding skips findViewById.
     */
    private class ViewHodler {
        ImageView imvIcon;
        TextView txvTitle;
        TextView txvSubtitle;
        TextView txvStatus;
    }
}
