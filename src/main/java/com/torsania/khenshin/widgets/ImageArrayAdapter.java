/*
 * List adapter for ImageItem entries in which each item chooses its own layout through getLayoutId
 * and draws its icon through fillViewIcon. getView reuses a recycled view only when it matches the
 * item's layout, inflates a fresh one otherwise, then fills the icon if that layout has an icon
 * view.
 */
package com.torsania.khenshin.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.torsania.khenshin.R;

import java.util.List;

/**
 * ArrayAdapter that shows each item in its own layout and fills in its icon
 * @param <T> any ImageItem
 */
public class ImageArrayAdapter<T extends ImageItem> extends ArrayAdapter<T> {
    public ImageArrayAdapter(Context context, List<T> objects) {
        super(context, R.layout.khenshin_list_item, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageItem item=getItem(position);

        // A recycled view is kept only when its view id equals the item's layout id; in every
        // other case the item's layout is inflated anew.
        View  view = (convertView == null || convertView.getId() != item.getLayoutId()) ? LayoutInflater.from(getContext()).inflate(item.getLayoutId(), parent, false) : convertView;

        ImageView imageView=(ImageView) view.findViewById(R.id.imageDisplayDropIcon);
        // Layouts without an imageDisplayDropIcon view are returned with no icon filled in.
        if(imageView!=null){
            item.fillViewIcon(getContext(), imageView);
        }

        return view;
    }
}
