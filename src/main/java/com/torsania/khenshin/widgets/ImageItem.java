/*
 * Holds one image URL for the image selection list and loads it into a given ImageView through the
 * simple remote loader.
 */
package com.torsania.khenshin.widgets;

import android.content.Context;
import android.widget.ImageView;

import com.torsania.khenshin.AsyncRemoteImageViewLoader;
import com.torsania.khenshin.R;

public class ImageItem {
	

 	String url;
 	public String getUrl() {
		return url;
	}

	
	public ImageItem(String url) {
		this.url = url;
	}


	/**
	 * Layout resource used to display this item.
	 */
	int getLayoutId() {
     	return R.layout.image_display_drop_view;
 	}
	
	public void fillViewIcon(Context context, ImageView imageView) {
    	AsyncRemoteImageViewLoader.downloadSimpleImage(context, imageView, getUrl());
	}


}
