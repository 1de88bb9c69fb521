/*
 * Lists feed albums, keeping at most one album per moment id, and fills each row's photo tiles,
 * POIs, tags and calendar through helpers inherited from RecyclingFeedAdapter.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.view.AlbumItemView;

public class AlbumAdapter extends RecyclingFeedAdapter {

    public AlbumAdapter(Context context) {
        super(context);
    }

    @Override
    public void add(FeedItem album) {
        // Linear scan over the stored models: an album whose momentId is already present is
        // dropped, so a repeated page of the same data adds no duplicate rows. Nothing is redrawn
        // here.
        for (FeedItem model : models) {
            if (model.momentId == album.momentId)
                return;
        }
        models.add(album);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        // A reused row keeps its old content until the bind calls below overwrite it.
        if (view == null) {
            view = new AlbumItemView(context);
        }

        FeedItem model = models.get(i);

        AlbumItemView preview = (AlbumItemView) view;
        bindTiles(model, preview.getPhotosView());
        bindPois(model.pois, preview.getPoisView());
        bindTags(model.tags, preview.getTagsView());
        preview.bind(model);
        preview.setCalendar();

        return view;
    }

}
