/*
 * Holds a moment as a photo grid plus its tags, pois, users and like counts. It uses the same row
 * packing as FeedItem: layoutRows fills at most three PhotoGridRow rows with a weight of up to 7
 * each, then computes each row's pixel height. The constructor starts every list empty, so
 * countPhotos returns 0 until rows are added.
 */
package com.callarel.vida.v2.model;

import java.util.ArrayList;
import java.util.List;

import com.callarel.util.DeviceUtils;

public class PhotoGrid {
    public String title;

    public List<PhotoGridRow> rows;

    public List<Tag> tags;
    public List<Poi> pois;
    public List<UserSummary> users;

    public boolean liked;

    public int likesCount;
    public int activityCount;

    public int momentId;

    public static class PhotoGridRow {
        private int weight;
        private List<ActivityPhoto> photos;
        private int width; // display height of the row

        public int getWeight() {
            return weight;
        }

        public List<ActivityPhoto> getPhotos() {
            return photos;
        }

        public int getWidth() {
            return width;
        }

        public PhotoGridRow() {
            photos = new ArrayList<ActivityPhoto>();
        }

        public void addPhoto(ActivityPhoto photo, int weight) {
            photos.add(photo);
            this.weight += weight;
        }

        /**
         * Scales all photos to the tallest one's height and sums their widths. It then sets the
         * row height so that sum fits the space left after 2dp gaps and a 26dp margin. For
         * example, 600x600 and 900x600 with 750px free give height 600, total 1500 and a row
         * height of 300.
         */
        public void computeWidth() {
            int width = DeviceUtils.screenWidth
                    - DeviceUtils.dpToPx((photos.size() - 1) * 2 + 26);
            int height = 0;
            for (ActivityPhoto photo : photos) {
                if (height < photo.height) {
                    height = photo.height;
                }
            }

            int totalWidth = 0;
            for (int i=0; i<photos.size(); i++) {
                ActivityPhoto photo = photos.get(i);
                totalWidth += (int) ((float) (photo.width * height) / photo.height);
            }
            this.width = (int) ((float) (height * width) / totalWidth);
        }

        /**
         * At that 300px row height, a 900x600 photo is 450px wide.
         */
        public int photoWidth(int index) {
            return (int) ((float) (photos.get(index).width * width)
                    / photos.get(index).height);
        }
    }

    public int countPhotos() {
        int count = 0;
        for (PhotoGridRow r : rows) {
            count += r.getPhotos().size();
        }
        return count;
    }

    public PhotoGrid() {
        pois = new ArrayList<Poi>();
        tags = new ArrayList<Tag>();
        users = new ArrayList<UserSummary>();

        rows = new ArrayList<PhotoGridRow>();
    }

    /**
     * Each photo goes into the last row if the weight sum stays at most 7; otherwise a new row
     * starts. Weights 3,3,2 give rows [3,3] and [2]. When a fourth row would be needed the loop
     * stops, and the remaining photos are left out.
     */
    protected static void layoutRows(List<ActivityPhoto> photos, List<PhotoGridRow> rows) {
        for (ActivityPhoto photo : photos) {
            PhotoGridRow row;
            int rowCount = rows.size();
            if (!rows.isEmpty()) {
                row = rows.get(rowCount-1);
                int weight = rowWeight(photo);

                if (row.getWeight() + weight <= 7) {
                    row.addPhoto(photo, weight);
                    continue;
                }
            }

            if (rows.size() >= 3) {
                break;
            }

            row = new PhotoGridRow();
            rows.add(row);
            row.addPhoto(photo, rowWeight(photo));
        }

        for (PhotoGridRow row : rows) {
            row.computeWidth();
        }
    }

    /**
     * A square or vertical photo weighs 2, a photo up to twice as wide
     * as high weighs 3, a wider one weighs 5. Each row could hold at most 7.
     * @param photo photo.
     * @return photo weight for layout reference.
     */
    private static int rowWeight(ActivityPhoto photo) {
        // The margins just above 1 and 2 keep ratios that float rounding puts just past a bound in
        // the lower weight.
        float ratio = ((float) photo.width) / photo.height;
        if (ratio < 1.00001) {
            return 2;
        } else if (ratio < 2.00001) {
            return 3;
        } else {
            return 5;
        }
    }
}
