/*
 * Shows one date section of the photo picker: a date header, a check-all toggle and a grid of
 * GalleryTileView tiles. The tile pool and the set of selected ids are shared objects handed in by
 * setPools, which must come before setPhotos. setPhotos resizes the grid by taking tiles from or
 * returning them to the pool, then binds each tile with its selection. Two listeners keep the
 * tiles, the check-all toggle and the shared id set consistent.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.v2.activities.GalleryActivity.PhotoElement;
import com.callarel.vida.v2.view.SelectableView.SelectionListener;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class GalleryView extends LinearLayout {
    /**
     * Shared across sections, so selections persist when views are rebound.
     */
    private HashSet<Integer> selectedIds;
    private LinkedList<View> recycledViews;
    private TextView dateView;
    private SelectableView checkAllView;
    private SudokuLayout photosLayout;
    private List<PhotoElement> photos;

    /**
     * Adding an id ticks check-all once every photo in this section is selected; removing any id
     * clears it.
     */
    private SelectionListener tileListener = new SelectionListener() {
        @Override
        public void onSelectionChanged(boolean selected, int id) {
            if (selected) {
                selectedIds.add(id);
                if (isAllSelected()) {
                    checkAllView.setSelected(true);
                }
            } else {
                selectedIds.remove(id);
                checkAllView.setSelected(false);
            }
        }
    };
    /**
     * Adds or removes every id in this section, then refreshes the tiles through setChecked, which
     * does not fire tileListener.
     */
    private SelectionListener checkAllListener = new SelectionListener() {
        @Override
        public void onSelectionChanged(boolean selected, int id) {
            if (selected) {
                for (PhotoElement photo : photos) {
                    selectedIds.add(photo.id);
                }
            } else {
                for (PhotoElement photo : photos) {
                    selectedIds.remove(photo.id);
                }
            }
            refreshSelection();
        }
    };

    public GalleryView(Context context) {
        this(context, null);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.v2_gallery_item, this);
        dateView = (TextView) findViewById(R.id.v2_gallery_item_date);
        checkAllView = (SelectableView) findViewById(R.id.v2_gallery_item_check_all);
        photosLayout = (SudokuLayout) findViewById(R.id.v2_gallery_item_photos);
        checkAllView.setListener(checkAllListener);
    }

    /**
     * Both fields are dereferenced by setPhotos and the listeners, so this must be called first.
     */
    public void setPools(LinkedList<View> recycledViews, HashSet<Integer> selectedIds) {
        this.selectedIds = selectedIds;
        this.recycledViews = recycledViews;
    }

    public void setPhotos(List<PhotoElement> photos) {
        this.photos = photos;
        // A null or empty list leaves the previous date and tiles on screen.
        if (photos != null && !photos.isEmpty()) {
            PhotoElement firstPhoto = photos.get(0);
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
            // The header uses the first photo's dateTaken.
            dateView.setText(format.format(firstPhoto.dateTaken));

            int beforeCount = photosLayout.getChildCount();
            int afterCount = photos.size();

            // With 3 tiles and 5 photos, 2 tiles are added, taken from the pool first. With 6
            // tiles and 2 photos, the last 4 are removed from the end and pushed into the pool.
            if (beforeCount < afterCount) {
                for (int i = 0; i < afterCount - beforeCount; i++) {
                    View tile;
                    // Both freshly created and pooled tiles get this view's tileListener.
                    if (recycledViews.isEmpty()) {
                        tile = new GalleryTileView(getContext());
                        ((GalleryTileView) tile).setListener(tileListener);
                        photosLayout.addView(tile);
                    } else {
                        tile = recycledViews.poll();
                        ((GalleryTileView) tile).setListener(tileListener);
                        photosLayout.addView(tile);
                    }
                }
            } else {
                while (afterCount < photosLayout.getChildCount()) {
                    int index = photosLayout.getChildCount() - 1;
                    View tile = photosLayout.getChildAt(index);
                    recycledViews.push(tile);
                    photosLayout.removeViewAt(index);
                }
            }

            // After resizing, the child count equals the photo count, so every tile is bound with
            // its current selection.
            for (int i = 0; i < photosLayout.getChildCount(); i++) {
                if (i < afterCount) {
                    GalleryTileView tile = (GalleryTileView) photosLayout.getChildAt(i);
                    PhotoElement photoElement = photos.get(i);
                    tile.bind(photoElement, selectedIds.contains(photoElement.id));
                }
            }

            // Check-all reflects whether every photo in this section is in the shared set.
            if (isAllSelected()) {
                checkAllView.setSelected(true);
            } else {
                checkAllView.setSelected(false);
            }
        }
    }

    private void refreshSelection() {
        // Only tiles with a matching photo are updated.
        int photoLen = photos.size();

        for (int i = 0; i < photosLayout.getChildCount(); i++) {
            if (i < photoLen) {
                GalleryTileView tile = (GalleryTileView) photosLayout.getChildAt(i);
                PhotoElement photoElement = photos.get(i);
                tile.setChecked(selectedIds.contains(photoElement.id));
            }
        }
    }

    /**
     * Returns true for an empty list because the loop never runs.
     */
    private boolean isAllSelected() {
        boolean allSelected = true;
        for (PhotoElement photo : photos) {
            if (!selectedIds.contains(photo.id)) {
                allSelected = false;
                break;
            }
        }
        return allSelected;
    }
}
