package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.List;

/**
 * Adapter for album content cells. Each cell is drawn by PictureUtils into a content image and a
 * play overlay image.
 */
public class AlbumContentAdapter extends BaseAdapter {
    private List<Content> contentsAlbum;

    private LayoutInflater inflater;

    private Activity activity;

    private PictureLoader pictureProfileLoader;

    public AlbumContentAdapter(List<Content> contentsAlbum, Activity activity,
                               PictureLoader pictureProfileLoader) {

        // Cache the LayoutInflater to avoid asking for a new one each time.
        if (activity != null) {
            this.inflater = LayoutInflater.from(activity);
        }
        this.contentsAlbum = contentsAlbum;
        this.activity = activity;
        this.pictureProfileLoader = pictureProfileLoader;
    }

    @Override
    public int getCount() {
        // contentsAlbum must not be null here, since it is dereferenced without a check.
        return contentsAlbum.size();
    }

    @Override
    public Object getItem(int position) {
        return contentsAlbum.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid
        // unneccessary calls to findViewById() on each row.
        ViewHolder holder;

        View view;
        // When convertView is not null, we can reuse it directly, there is no
        // need to reinflate it. We only inflate a new View when the
        // convertView supplied by ListView is null.
        if (convertView == null) {
            // The holder is created only for a newly inflated view. Recycled views reuse the
            // holder stored in their tag.
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item_contentalbum, null);
            holder.imageViewContent = view
                    .findViewById(R.id.imageViewContent);
            holder.imageViewContentPlay = view
                    .findViewById(R.id.imageViewContentPlay);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For an empty list or a negative position, nothing is displayed.
        if (contentsAlbum != null && contentsAlbum.size() > 0 && position >= 0) {
            // Content is always requested at a fixed 90 by 90 size.
            PictureUtils.displayContent(pictureProfileLoader,
                    contentsAlbum.get(position), 90, 90, holder.imageViewContent,
                    holder.imageViewContentPlay);
        }
        return view;
    }

    /**
     * A ViewHolder records references to the children views.
     */
    private static class ViewHolder {
        ImageView imageViewContent;

        ImageView imageViewContentPlay;
    }
}
