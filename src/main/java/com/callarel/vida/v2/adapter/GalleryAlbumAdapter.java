/*
 * Lists GalleryActivity albums, one row each, showing the album's first photo as the thumbnail and
 * a title with its photo count. getView inflates the row once and caches its views in an
 * AlbumHolder kept in the view tag.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.v2.activities.GalleryActivity;
import com.callarel.vida.v2.image.ImageLoader;

public class GalleryAlbumAdapter extends ItemListAdapter<GalleryActivity.Album>{
	public GalleryAlbumAdapter(Context ctx) {
		super(ctx);
	}
	
	private static class AlbumHolder {
		public ImageView thumb;
		public TextView title;
	}
	
	public View getView(int pos, View convertView, ViewGroup parent) {
		View cview = convertView;
    	if (cview == null) {
    		cview = LayoutInflater.from(context).inflate(R.layout.v2_gallery_album_item, null);
    		AlbumHolder holder = new AlbumHolder();
    		holder.thumb = (ImageView)cview.findViewById(R.id.v2_gallery_album_item_thumb);
    		holder.title = (TextView)cview.findViewById(R.id.v2_gallery_album_item_title);
    		cview.setTag(holder);
    	}
    	
    	bindView(cview, pos);
    	return cview;
	}
	
	private void bindView(View cview, int pos) {
		GalleryActivity.Album album = items.get(pos);
		AlbumHolder holder = (AlbumHolder)cview.getTag();
		// An empty album clears the image, so a recycled row does not keep the previous album's
		// thumbnail.
		if (!album.photos.isEmpty()) {
			GalleryActivity.PhotoElement photoElement = album.photos.get(0);
			// The thumbnail is loaded by the id and path of the photo at index 0.
			ImageLoader.getInstance().display(photoElement.id, photoElement.path, holder.thumb, null, false);
		} else {
			holder.thumb.setImageDrawable(null);
		}
		// For example, an album named Camera with 12 photos shows "Camera (12)".
		holder.title.setText(album.name + " (" + album.photos.size() + ")");
	}
}
