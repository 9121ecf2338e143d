/*
 * Backs a list of service providers, one row each, showing name, address, service and evaluation
 * counts, a star rating and a picture fetched through the shared image loader. setDatas replaces
 * the list and addDatas appends to it, and both notify the list. getView stores the holder and the
 * bound Provider on the row under two separate tag keys, so other code can read the provider back
 * from a row view.
 */
package com.zenronix.app.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenronix.app.R;
import com.zenronix.app.entities.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务商列表适配器
 */
public class ProviderAdapter extends BaseAdapter {
    private Context context;
    private List<Provider> datas;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public ProviderAdapter(Context context) {
        this.context = context;
        // An empty list means getCount is 0 and addDatas works before the first setDatas.
        datas = new ArrayList<>();

        imageLoader = ImageLoader.getInstance();

        // Loading and failure placeholders, memory and disk caching, and RGB_565 bitmaps; recycled
        // rows are cleared before loading.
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

    public List<Provider> getDatas() {
        return datas;
    }

    public void setDatas(List<Provider> datas) {
        // The caller's list itself is kept, and addDatas appends into it.
        this.datas = datas;
        notifyDataSetChanged();
    }

    public void addDatas(List<Provider> additions) {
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
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row only gets its child views found here; its tags are written at the end of the
        // method.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.listitem_shop, null);
            viewHolder.txvName = (TextView) convertView.findViewById(R.id.txv_name);
            viewHolder.txvAdd = (TextView) convertView.findViewById(R.id.txv_address);
            viewHolder.txvServiceTime = (TextView) convertView.findViewById(R.id.txv_service);
            viewHolder.txvCommentTime = (TextView) convertView.findViewById(R.id.txv_comment);
            viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.imv_preview);
            viewHolder.ratting = (RatingBar) convertView.findViewById(R.id.rtb_rating);

        } else {
            // The holder is read under the key_holder id, the same key it is stored with after
            // every bind.
            viewHolder = (ViewHolder) convertView.getTag(R.id.key_holder);
        }

        Provider provider = datas.get(position);

        viewHolder.txvName.setText(provider.getPro_real_name());
        viewHolder.txvAdd.setText("地址: " + provider.getPro_add());
        viewHolder.txvServiceTime.setText("服务: " + provider.getService_times() + "次");
        viewHolder.txvCommentTime.setText("评价: " + provider.getEval_times() + "次");

        // An empty score gives zero stars; otherwise the text is parsed, so "4.5" shows four and a
        // half stars. Text that is not a number makes Float.valueOf throw NumberFormatException.
        String rating = provider.getAverage_score();
        viewHolder.ratting.setRating(rating.length() == 0 ? 0 : Float.valueOf(rating));

        // This host prefix has no trailing slash, so any separator must come from the picture path
        // itself.
        String imgUrl = "http://www.service.example" + provider.getPro_pic();
        imageLoader.displayImage(imgUrl, viewHolder.imgIcon, options);

        convertView.setTag(R.id.key_holder, viewHolder);
        // The Provider is stored under its own key so a click handler can recover the item from
        // the row view.
        convertView.setTag(R.id.key_data, provider);
        return convertView;
    }

    /**
     * Caches the child views of one row, including the rating bar.
     */
    private class ViewHolder {
        TextView txvName;
        TextView txvAdd;
        TextView txvServiceTime;
        TextView txvCommentTime;
        ImageView imgIcon;
        RatingBar ratting;
    }
}
