/*
 * Gives a multi-select photo picker over the device's JPEG images, grouped by album. A background
 * task reads MediaStore, newest first, into a flat photo list and into per-bucket albums. When it
 * finishes it fills the album adapter with an "all photos" entry first, then each album, and
 * groups the photos by day. The album picker is an anonymous fragment added over the list. On
 * confirm, the selection is compared with the ids passed in as "hold_ids". Only the added photos
 * and the removed ids are returned.
 */
package com.callarel.vida.v2.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.v2.adapter.GalleryAdapter;
import com.callarel.vida.v2.adapter.GalleryAlbumAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class GalleryActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Parcelable form of one image row, so chosen photos can be returned in a result Intent.
	 */
	public static class PhotoElement implements Parcelable {

		public int id;
		public String path;
		public String mimeType;
		public float latitude;
		public float longitude;
		public Date dateTaken;
		public String bucketName;
		public int orientation;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeInt(orientation);
			dest.writeString(path);
			dest.writeString(bucketName);
			dest.writeString(mimeType);

			dest.writeFloat(latitude);
			dest.writeFloat(longitude);
			// dateTaken must not be null here; it is written as epoch milliseconds. Fields are
			// written in a fixed order that createFromParcel must read back exactly.
			dest.writeLong(dateTaken.getTime());
		}

		public static final Parcelable.Creator<PhotoElement> CREATOR
				= new Parcelable.Creator<PhotoElement>() {
			@Override
			public PhotoElement createFromParcel(Parcel source) {
				PhotoElement element = new PhotoElement();
				element.id = source.readInt();
				element.orientation = source.readInt();
				element.path = source.readString();
				element.bucketName = source.readString();
				element.mimeType = source.readString();
				element.latitude = source.readFloat();
				element.longitude = source.readFloat();
				element.dateTaken = new Date(source.readLong());
				return element;
			}

			@Override
			public PhotoElement[] newArray(int size) {
				return new PhotoElement[size];
			}
		};
	}

	private List<Album> albums;
	private List<PhotoElement> photos;
	private ListView photoListView;
	private GalleryAdapter photoAdapter;
	private GalleryAlbumAdapter albumAdapter;
	private int selectedAlbum;

	private List<Integer> heldIds;

	private View leftButton;
	private View rightButton;
	private View albumButton;
	private TextView titleView;

	/**
	 * Column order here fixes the indexes 0 to 7 used when reading the cursor in loadTask.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id", "_data", "mime_type", "latitude", "longitude", "datetaken",
			"bucket_display_name", "orientation"
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The album picker is an anonymous fragment, which can't be rebuilt: saved fragments are
		// not restored, so a recreated screen opens with the picker closed.
		super.onCreate(null);
		setContentView(R.layout.v2_gallery);

		albums = new ArrayList<Album>();
		photos = new ArrayList<PhotoElement>();
		photoAdapter = new GalleryAdapter(this);
		albumAdapter = new GalleryAlbumAdapter(this);
		heldIds = getIntent().getIntegerArrayListExtra("hold_ids");

		titleView = (TextView) findViewById(R.id.v2_gallery_title);
		leftButton = findViewById(R.id.v2_gallery_left);
		leftButton.setOnClickListener(this);
		rightButton = findViewById(R.id.v2_gallery_right);
		rightButton.setOnClickListener(this);
		albumButton = findViewById(R.id.v2_gallery_album);
		albumButton.setOnClickListener(this);
		photoListView = (ListView) findViewById(R.id.v2_gallery_list);
		photoListView.setCacheColorHint(0);
		photoListView.setAdapter(photoAdapter);

		loadTask.execute();
	}

	private AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and sorts by date taken descending, so the photos list and
			// every album list come out newest first.
			Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, MediaStore.Images.Media.DATE_TAKEN + " desc");
			if(c != null) {
				while(c.moveToNext()) {
					PhotoElement element = new PhotoElement();
					element.id = c.getInt(0);
					element.path = "file://" + c.getString(1);
					element.mimeType = c.getString(2);
					element.latitude = c.getFloat(3);
					element.longitude = c.getFloat(4);
					element.dateTaken = new Date(c.getLong(5));
					element.bucketName = c.getString(6);
					element.orientation = c.getInt(7);
					// Only JPEG rows are kept; other image types are read and then dropped.
					if("image/jpeg".equals(element.mimeType)) {
						photos.add(element);
						boolean albumExist = false;
						// Albums are matched by bucket name with a linear search; a photo whose
						// bucket has no album yet starts a new one.
						for(Album a: albums) {
							if(a.name.equals(element.bucketName)) {
								a.photos.add(element);
								albumExist = true;
								break;
							}
						}
						if(!albumExist) {
							Album newAlbum = new Album(element.bucketName);
							newAlbum.photos.add(element);
							albums.add(newAlbum);
						}
					}
				}
				c.close();
				// Albums are sorted by photo count in ascending order, so the smallest album is
				// listed first after the "all" entry.
				Collections.sort(albums, new Comparator<Album>() {
					@Override
					public int compare(Album lhs, Album rhs) {
						return lhs.photos.size() - rhs.photos.size();
					}
				});
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			refreshAlbums();
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.v2_gallery_left:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.v2_gallery_album:
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.v2_album_show, R.anim.hold);
				ft.add(R.id.v2_gallery_container, albumFragment).commit();
				break;
			case R.id.v2_gallery_right:
				List<Integer> selection = photoAdapter.getSelectedIds();
				ArrayList<Integer> removed = new ArrayList<Integer>();
				// Ids that were held on entry but are now deselected go into removed; selected ids
				// that were not held go into add as full PhotoElements. For example, held [1, 2]
				// and selected [2, 3] give removed [1] and add [photo 3].
				for(Integer i: heldIds) {
					if(!selection.contains(i)) {
						removed.add(i);
					}
				}
				ArrayList<PhotoElement> add = new ArrayList<PhotoElement>();
				for(Integer i: selection) {
					if(!heldIds.contains(i)) {
						add.add(findPhoto(i));
					}
				}
				// With no difference from the held ids, the result is RESULT_CANCELED instead of
				// an empty RESULT_OK.
				if(add.isEmpty() && removed.isEmpty()) {
					setResult(RESULT_CANCELED);
				} else {
					Intent i = new Intent();
					i.putParcelableArrayListExtra("add_elements", add);
					i.putIntegerArrayListExtra("removed_elements", removed);
					setResult(RESULT_OK, i);
				}
				finish();
				overridePendingTransition(R.anim.hold, R.anim.v2_pull_down);
				break;
		}
	}

	/**
	 * Linear search over all loaded photos; returns null when no photo has the id.
	 */
	private PhotoElement findPhoto(int id) {
		for(PhotoElement element: photos) {
			if(element.id == id) {
				return element;
			}
		}
		return null;
	}

	private void refreshAlbums() {
		// The "all" album reuses the photos list itself, so album adapter position 0 means every
		// photo and position n maps to albums.get(n - 1).
		albumAdapter.add(new Album(getString(R.string.v2_album_folder_all), photos));
		for(Album a: albums) {
			albumAdapter.add(a);
		}
		albumAdapter.notifyDataSetChanged();
		// Photos passed in as held start out selected.
		photoAdapter.addSelectedIds(heldIds);
		photoAdapter.groupByDay(photos);
		selectedAlbum = 0;
	}

	private void selectAlbum(int pos) {
		hideAlbumFragment();
		// Picking the album already shown only closes the picker. Otherwise the adapter is
		// detached, regrouped for the new album and attached again, so the list is rebuilt from
		// the new grouping.
		if(pos != selectedAlbum) {
			photoListView.setAdapter(null);
			if(pos == 0) {
				photoAdapter.groupByDay(photos);
				titleView.setText(R.string.v2_album_folder_all);
			} else {
				Album album = albums.get(pos - 1);
				photoAdapter.groupByDay(album.photos);
				titleView.setText(album.name);
			}
			photoListView.setAdapter(photoAdapter);

			selectedAlbum = pos;
		}
	}

	private void hideAlbumFragment() {		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.hold, R.anim.v2_album_hide);
		ft.remove(albumFragment).commit();
	}

	public static class Album {
		public String name;
		public List<PhotoElement> photos;

		public Album(String name) {
			this.name = name;
			this.photos = new ArrayList<PhotoElement>();
		}
		/**
		 * Keeps the given list, not a copy, so changes to it show up in this album.
		 */
		public Album(String name, List<PhotoElement> list) {
			this.name = name;
			this.photos = list;
		}
	}

	/**
	 * Album picker overlay. Its list shares albumAdapter, and a tap on a row passes the row
	 * position straight to selectAlbum.
	 */
	private Fragment albumFragment = new Fragment() {
		private View cancelView;
		private ListView albumList;

		private View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideAlbumFragment();
			}
		};

		private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int pos, long arg3) {
				selectAlbum(pos);
			}
		};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle bundle) {
			View view = inflater.inflate(R.layout.v2_gallery_album, container, false);
			cancelView = view.findViewById(R.id.v2_gallery_album_cancel);
			albumList = (ListView) view.findViewById(R.id.v2_gallery_album_list);
			cancelView.setOnClickListener(cancelListener);
			albumList.setCacheColorHint(0);
			albumList.setAdapter(albumAdapter);
			albumList.setOnItemClickListener(itemClickListener);
			return view;
		};
	};
}
