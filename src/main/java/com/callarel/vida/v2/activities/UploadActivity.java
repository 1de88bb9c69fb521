package com.callarel.vida.v2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.camera.CameraActivity;
import com.callarel.camera.CameraLauncher;
import com.callarel.util.DeviceUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.NormalPrefs;
import com.callarel.vida.R;
import com.callarel.vida.media.FileStorage;
import com.callarel.vida.upload.MomentData;
import com.callarel.vida.upload.PhotoData;
import com.callarel.vida.upload.UploadManager;
import com.callarel.vida.v2.adapter.UploadPhotoAdapter;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.auth.BitmapUtil;
import com.callarel.vida.v2.auth.ConvertUtil;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.NamedItem;
import com.callarel.vida.v2.model.PhotoDraft;
import com.callarel.vida.v2.model.Tag;
import com.callarel.vida.view.ShareBarView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class UploadActivity extends BaseActivity implements View.OnClickListener
{
	private ListView uploadList;
	private View naviLeftView;
	private View naviRightView;
	private ShareBarView shareBarView;

	// header views
	private View headerNameView;
	private TextView momentNameText;
	private TextView momentDescText;

	// footer views
	private View footerAddView;
	private View footerImageView;
	private View footerTextView;

	private UploadPhotoAdapter photoAdapter;
	/**
	 * Created in loadIntentData. It takes its entry id from a positive "extra_id" or later from
	 * the 1951 result, and saveMoment uses that id to pick the upload directory.
	 */
	private NamedItem moment;
	/**
	 * Tags from general (non-POI) recommendation responses. Each response appends to this list,
	 * and each photo added afterwards receives copies of all its entries.
	 */
	private List<PhotoDraft.SelectableTag> selectedTags;
	/**
	 * Photo sent to the filter camera. The 3010 result applies to it and then clears it; while it
	 * is null that result is ignored.
	 */
	private PhotoDraft editingPhoto;
	/**
	 * List position waiting for POI-specific tag recommendations, or -1 when none. Only one
	 * position is held, so a second POI choice made before the first response arrives overwrites
	 * it.
	 */
	private int pendingPoiPos = -1;

	private UploadNameEditFragment.NameConfirmListener createDialogListener = new UploadNameEditFragment.NameConfirmListener()
	{

		@Override
		public void onNameConfirmed(String name, String desc)
		{
			// Only the description is taken from this dialog; the name argument is not used here.
			dismissDialog("create_dialog");
			moment.description = desc;
			momentDescText.setText(desc);
		}
	};

	private TagInputDialog.TagListener tagDialogListener = new TagInputDialog.TagListener()
	{

		@Override
		public void onTagEntered(int pos, String tag)
		{
			dismissDialog("tag_dialog");
			// An empty tag closes the dialog without changing any photo.
			if (!TextUtils.isEmpty(tag))
			{
				// Every photo gets the tag, but only the photo at pos gets it already selected.
				// For example, with three photos and pos 1, photo 1 gets it through
				// addTagWithState(1, tag, true), while photos 0 and 2 get it through addTag.
				for (int i = 0; i < photoAdapter.getCount(); i++)
				{
					if (i == pos)
					{
						photoAdapter.addTagWithState(i, tag, true);
					}
					else
					{
						photoAdapter.addTag(i, tag);
					}
				}
				photoAdapter.notifyDataSetChanged();
			}
		}
	};

	// With a pending POI position the tags go to that photo, otherwise they become the defaults for all photos
	private ResponseHandler tagRecommendCallback = new ResponseHandler()
	{

		@Override
		public void onSuccess(int statusCode, String content)
		{
			JSONObject root = JsonHelper.parseObject(content);
			JSONObject data = JsonHelper.getObject(root, "data");

			if (pendingPoiPos >= 0)
			{
				// Tags from "selected_tags" come first and are marked selected; entries of "tags"
				// follow unselected.
				List<PhotoDraft.SelectableTag> results = new ArrayList<PhotoDraft.SelectableTag>();

				for (JSONObject elem : JsonHelper.getObjectList(data, "selected_tags"))
				{
					Tag t = new Tag(elem);
					results.add(new PhotoDraft.SelectableTag(t.name, true));
				}
				for (JSONObject elem : JsonHelper.getObjectList(data, "tags"))
				{
					Tag t = new Tag(elem);
					results.add(new PhotoDraft.SelectableTag(t.name, false));
				}
				photoAdapter.addTagsAt(results, pendingPoiPos);
				// Reset so the next response without a pending position goes to the shared
				// defaults.
				pendingPoiPos = -1;
			}
			else
			{
				for (JSONObject elem : JsonHelper.getObjectList(data, "selected_tags"))
				{
					Tag t = new Tag(elem);
					selectedTags.add(new PhotoDraft.SelectableTag(t.name, true));
				}
				for (JSONObject elem : JsonHelper.getObjectList(data, "tags"))
				{
					Tag t = new Tag(elem);
					selectedTags.add(new PhotoDraft.SelectableTag(t.name, false));
				}
				photoAdapter.addTagsToAll(selectedTags);
			}
			photoAdapter.notifyDataSetChanged();
		}

		// Errors are ignored, so no tags are added and a pending POI position stays set.
		@Override
		public void onError(int statusCode)
		{
		}
	};

	public void removePhoto(int pos)
	{
		photoAdapter.removeAt(pos);
		photoAdapter.notifyDataSetChanged();
		// Shows the footer hint and hides the save button again once the last photo is gone.
		updateEmptyState();
	}

	public void openFilterCamera(int pos)
	{
		// The result, under request 3010, is applied to this draft.
		editingPhoto = (PhotoDraft) photoAdapter.getItem(pos);
		Intent cameraLauncher = new Intent(this, CameraActivity.class);
		cameraLauncher.setData(Uri.parse(editingPhoto.imageUrl));
		cameraLauncher.putExtra("filterName", getString(R.string.cf_original));
		startActivityForResult(cameraLauncher, 3010);
	}

	public void openInputActivity(int pos)
	{
		Intent intent = new Intent(this, InputActivity.class);
		PhotoDraft photo = (PhotoDraft) photoAdapter.getItem(pos);
		// The list position travels as "input_id" and comes back as "result_id" in the 2001
		// result.
		intent.putExtra("input_id", pos);
		intent.putExtra("input_hint", photo.description);
		startActivityForResult(intent, 2001);
		overridePendingTransition(R.anim.v2_push_up, R.anim.hold);
	}

	public void openPoiActivity(int pos)
	{
		Intent intent = new Intent(this, UploadPoiActivity.class);
		PhotoDraft photo = (PhotoDraft) photoAdapter.getItem(pos);
		// The position returns as "id" in the 2010 result.
		intent.putExtra("id", pos);
		intent.putExtra("lat", photo.lng);
		intent.putExtra("lng", photo.lat);
		startActivityForResult(intent, 2010);
	}

	public void showTagDialog(int pos)
	{
		TagInputDialog fragment = TagInputDialog.newInstance(pos);
		fragment.setListener(tagDialogListener);
		// prepareDialogTransaction removes any earlier "tag_dialog" fragment in the same
		// transaction.
		fragment.show(prepareDialogTransaction("tag_dialog"), "tag_dialog");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_upload);

		uploadList = (ListView) findViewById(R.id.v2_upload_list);
		uploadList.setCacheColorHint(0);
		naviLeftView = findViewById(R.id.v2_upload_navi_left);
		naviLeftView.setOnClickListener(this);
		naviRightView = findViewById(R.id.v2_upload_navi_right);
		naviRightView.setOnClickListener(this);
		shareBarView = (ShareBarView) findViewById(R.id.v2_upload_sharebar);

		// The adapter and selectedTags must exist before setupListHeaderFooter attaches the
		// adapter and before loadIntentData adds photos or requests tags.
		photoAdapter = new UploadPhotoAdapter(this);
		selectedTags = new ArrayList<PhotoDraft.SelectableTag>();

		setupListHeaderFooter();
		loadIntentData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results that are not RESULT_OK are ignored entirely, so a cancelled filter camera leaves
		// editingPhoto set until the next 3010 result.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case 1951:
				// UploadNameActivity returns either an existing moment's id or a fresh random UUID
				// for a new one.
				moment.setEntryId(data.getStringExtra("create_moment_id"));
				moment.name = data.getStringExtra("create_moment_name");
				moment.description = data.getStringExtra("create_moment_desc");
				refreshMomentHeader();
				break;
			case 2010:
				PhotoDraft.Spot poi = null;
				int pos = data.getIntExtra("id", -1);
				int poiId = data.getIntExtra("poi_id", -1);
				// With a positive poi_id, a Spot is built and POI tags are requested for that
				// position. Otherwise poi stays null, and setPoi(pos, null) clears the photo's
				// place; for example, poi_id -1 leads to that.
				if (poiId > 0)
				{
					poi = new PhotoDraft.Spot();
					poi.spotId = data.getIntExtra("poi_id", 0);
					poi.title = data.getStringExtra("poi_name");
					poi.category = data.getStringExtra("poi_type");
					poi.lat = data.getFloatExtra("poi_lat", Float.NaN);
					poi.lng = data.getFloatExtra("poi_lng", Float.NaN);
					pendingPoiPos = pos;
					loadTagRecommendations(poi.spotId);
				}
				photoAdapter.setPoi(pos, poi);
				photoAdapter.notifyDataSetChanged();
				break;
			case 2001:
				// result_id echoes the input_id sent by openInputActivity.
				photoAdapter.setDescription(data.getIntExtra("result_id", -1), data.getStringExtra("result_content"));
				photoAdapter.notifyDataSetChanged();
				break;
			case 3233:
				shareBarView.reset();
				break;
			case 3001:
				// Removals are applied first, by photo id, before the newly picked elements are
				// appended.
				for (Integer i : data.getIntegerArrayListExtra("removed_elements"))
				{
					photoAdapter.removePhotoById(i);
				}
				@SuppressWarnings("unchecked")
				List<GalleryActivity.PhotoElement> list = data.getParcelableArrayListExtra("add_elements");
				for (GalleryActivity.PhotoElement e : list)
				{
					PhotoDraft draft = new PhotoDraft(e);
					for (PhotoDraft.SelectableTag tag : selectedTags)
					{
						// Each photo gets its own copy of every default tag, so toggling a tag on
						// one photo leaves the other photos unchanged.
						draft.addTag(new PhotoDraft.SelectableTag(tag));
					}
					photoAdapter.add(draft);
				}
				photoAdapter.notifyDataSetChanged();
				updateEmptyState();
				break;
			case 2061:
				// A camera capture takes the same path as a photo passed in the launching intent.
				addPhotoFromIntent(data);
				break;
			case 3010:
				if (editingPhoto != null)
				{
					// mediaId is set to 0 whenever the image is replaced. Any recorded audio is
					// moved into the draft directory under localId, where saveMoment looks for it.
					editingPhoto.imageUrl = data.getData().toString();
					editingPhoto.mediaId = 0;
					if (data.hasExtra("audio_file"))
					{
						editingPhoto.audioPath = data.getStringExtra("audio_file");
						editingPhoto.audioLength = data.getFloatExtra("audio_length", 0.0f);
						File src = new File(editingPhoto.audioPath);
						File dest = new File(FileStorage.getDraftDirectory(), editingPhoto.localId);
						src.renameTo(dest);
					}
					photoAdapter.notifyDataSetChanged();
					editingPhoto = null;
				}
				break;
			}
		}

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.v2_upload_navi_left:
			onBackPressed();
			break;
		case R.id.v2_upload_navi_right:
			// Saving needs at least one photo; with none, the screen is simply cancelled.
			if (!photoAdapter.isEmpty())
			{
				// Share targets are read from the bar at save time.
				moment.shareTo = shareBarView.getShareTo();
				new SaveMomentTask().execute();
			}
			else
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			break;
		case R.id.v2_upload_footer_add:
			showAddDialog();
			break;
		case R.id.v2_upload_header_name:
			Intent intent = new Intent(this, UploadNameActivity.class);
			startActivityForResult(intent, 1951);
			break;
		case R.id.v2_upload_header_desc:
			String desc = momentDescText.getText().toString();
			// The edit dialog starts from the description currently shown in the header.
			UploadNameEditFragment frag = UploadNameEditFragment.newInstance(false, desc);
			frag.setListener(createDialogListener);
			frag.show(prepareDialogTransaction("create_dialog"), "create_dialog");
			break;
		}

	}

	@Override
	public void onBackPressed()
	{
		// With photos present, leaving needs confirmation; the negative button just closes the
		// alert.
		if (!photoAdapter.isEmpty())
		{
			new AlertDialog.Builder(this).setTitle(R.string.v2_upload_exit_alert)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							setResult(Activity.RESULT_CANCELED);
							finish();
						}
					}).setNegativeButton(R.string.cancel, null).create().show();

		}
		else
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	private void setupListHeaderFooter()
	{
		View header = LayoutInflater.from(this).inflate(R.layout.v2_upload_header, null);
		headerNameView = header.findViewById(R.id.v2_upload_header_name);
		headerNameView.setOnClickListener(this);
		momentDescText = (TextView) header.findViewById(R.id.v2_upload_header_desc);
		momentDescText.setOnClickListener(this);
		momentNameText = (TextView) header.findViewById(R.id.v2_upload_header_name_text);

		View footer = LayoutInflater.from(this).inflate(R.layout.v2_upload_footer, null);
		footerAddView = footer.findViewById(R.id.v2_upload_footer_add);
		footerAddView.setOnClickListener(this);
		footerImageView = footer.findViewById(R.id.v2_upload_footer_image);
		footerTextView = footer.findViewById(R.id.v2_upload_footer_text);

		// Header and footer are added before setAdapter, which older ListView versions require.
		uploadList.addHeaderView(header);
		uploadList.addFooterView(footer);
		uploadList.setAdapter(photoAdapter);
	}

	private void loadIntentData()
	{
		if (getIntent().hasExtra("extra_id"))
		{
			// Only a positive "extra_id" gives the moment an entry id; otherwise the default
			// NamedItem constructor is used.
			int id = getIntent().getIntExtra("extra_id", -1);
			if (id > 0)
				moment = new NamedItem(String.valueOf(id));
		}
		if (moment == null)
			moment = new NamedItem();

		if (getIntent().hasExtra("extra_name"))
			moment.name = getIntent().getStringExtra("extra_name");
		refreshMomentHeader();
		updateEmptyState();

		// A data URI in the launching intent is added as the first photo, along with any audio
		// extras.
		if (getIntent().getData() != null)
		{
			addPhotoFromIntent(getIntent());
		}
		// An id of 0 requests general recommendations. Because pendingPoiPos is still -1 here,
		// they become the shared defaults.
		loadTagRecommendations(0);
	}

	private void loadTagRecommendations(int id)
	{
		RequestParams params = new RequestParams();
		// The poi_id parameter is sent only for a positive id, and the cache is always bypassed.
		if (id > 0)
			params.add("poi_id", id);
		RequestExecutor.getInstance().requestApi(ApiType.TagRecommend, params, tagRecommendCallback, CachePolicy.ForceRefresh, this);
	}

	/**
	 * The photo starts with copies of the selectedTags objects, as the gallery path does. EXIF
	 * reading and the audio move happen in LoadPhotoTask.
	 */
	private void addPhotoFromIntent(Intent data)
	{
		PhotoDraft newPhoto = new PhotoDraft();
		for (PhotoDraft.SelectableTag tag : selectedTags)
		{
			newPhoto.addTag(new PhotoDraft.SelectableTag(tag));
		}
		newPhoto.imageUrl = data.getData().toString();
		newPhoto.audioPath = data.getStringExtra("audio_file");
		newPhoto.audioLength = data.getFloatExtra("audio_length", 0.0f);
		new LoadPhotoTask().execute(newPhoto);
	}

	private void refreshMomentHeader()
	{
		// A blank name leaves the header untouched.
		if (!TextUtils.isEmpty(moment.name))
		{
			momentNameText.setText(moment.name);
			// Without a description, the description view is hidden and the name view uses a
			// different background.
			if (TextUtils.isEmpty(moment.description))
			{
				headerNameView.setBackgroundResource(R.drawable.v2_rectangle_white);
				momentDescText.setVisibility(View.GONE);
			}
			else
			{
				headerNameView.setBackgroundResource(R.drawable.v2_rectangle_white_top);
				momentDescText.setText(moment.description);
				momentDescText.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateEmptyState()
	{
		// With no photos, the footer hint is shown and the save button hidden; with photos, the
		// reverse.
		if (photoAdapter.isEmpty())
		{
			footerImageView.setVisibility(View.VISIBLE);
			footerTextView.setVisibility(View.VISIBLE);
			naviRightView.setVisibility(View.GONE);
		}
		else
		{
			footerImageView.setVisibility(View.GONE);
			footerTextView.setVisibility(View.GONE);
			naviRightView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on the SaveMomentTask worker thread. For each photo, it writes image-, audio- and
	 * activity- files named by localId into the moment's upload directory, then writes a "moment"
	 * file. The scaling uses the 640, 640 bounds and the draft's orientation in degrees.
	 */
	private void saveMoment()
	{
		List<String> ids = new ArrayList<String>();
		// All files for this moment go into the directory keyed by its entry id.
		File dir = FileStorage.getUploadDirectory(moment.getEntryId());

		for (int i = 0; i < photoAdapter.getCount(); ++i)
		{
			PhotoDraft e = (PhotoDraft) photoAdapter.getItem(i);
			// momentId links each photo to its moment's entry id.
			e.momentId = moment.getEntryId();
			Bitmap bitmap = BitmapUtil.loadScaledBitmap(Uri.parse(e.imageUrl).getPath(), 640, 640, e.orientation);
			// A photo whose bitmap cannot be loaded is skipped entirely: it gets no files and its
			// localId is left out of activityIds.
			if (bitmap == null) continue;
			File destFile = new File(dir, "image-" + e.localId);
			BitmapUtil.saveBitmap(destFile, bitmap);

			if (!TextUtils.isEmpty(e.audioPath))
			{
				File destAudioFile = new File(dir, "audio-" + e.localId);
				File srcAudioFile = new File(FileStorage.getDraftDirectory(), e.localId);
				srcAudioFile.renameTo(destAudioFile);
			}
			
			if (!TextUtils.isEmpty(e.audioPath))
			{
				File destAudioFile = new File(dir, "audio-" + e.localId);
				File srcAudioFile = new File(FileStorage.getDraftDirectory(), e.localId);
				srcAudioFile.renameTo(destAudioFile);
			}

			// The width and height recorded are those of the scaled bitmap, not the source image.
			e.width = bitmap.getWidth();
			e.height = bitmap.getHeight();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			byte[] bytes = bos.toByteArray();
			// md5 holds the MD5 of the JPEG bytes encoded at quality 90.
			e.md5 = DeviceUtils.md5(bytes);
			ids.add(e.localId);

			// The activity file is written last, so the PhotoData sees momentId, the size and md5
			// already set.
			File dataFile = new File(dir, "activity-" + e.localId);
			FileStorage.writePhoto(dataFile, new PhotoData(e));
		}

		// The moment's activityIds store the photo localIds in list order.
		moment.activityIds = ConvertUtil.joinStrings(ids);
		File momentFile = new File(dir, "moment");
		MomentData data = new MomentData(moment);
		// Callers ask for a name the story must not share (the "unique" extra of the camera and vida://moment_create).
		data.nameUnique = getIntent().getIntExtra("unique", 0);
		FileStorage.writeMoment(momentFile, data);
	}

	private void showAddDialog()
	{
		new AlertDialog.Builder(this).setTitle(R.string.v2_upload_add_title)
				.setItems(getResources().getStringArray(R.array.story_edit_add_dialog), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent launcher;
						switch (which)
						{
						case 0: // capture
							// Capture comes back as request 2061.
							CameraLauncher.launch(UploadActivity.this, 2061);
							break;
						case 1: // pick
							launcher = new Intent(UploadActivity.this, GalleryActivity.class);
							// The ids of the photos already in the list go out as "hold_ids". The
							// 3001 result then reports removed ids and added elements.
							launcher.putIntegerArrayListExtra("hold_ids", photoAdapter.getPhotoIds());
							startActivityForResult(launcher, 3001);
							overridePendingTransition(R.anim.v2_push_up, R.anim.hold);
							break;
						}
					}
				}).show();
	}

	private FragmentTransaction prepareDialogTransaction(String tag)
	{
		// The transaction is returned uncommitted. DialogFragment.show(ft, tag) commits it,
		// removing any earlier fragment with the same tag and adding the new dialog in one step.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
		if (prev != null)
		{
			ft.remove(prev);
		}
		return ft;
	}

	private void dismissDialog(String tag)
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
		if (prev != null)
		{
			prev.dismiss();
			ft.remove(prev);
		}
	}

	private class SaveMomentTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		public void onPreExecute()
		{
			MessageUtils.showProgress(UploadActivity.this, UploadActivity.this.getString(R.string.processing));
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			// saveMoment runs before the draft directory is cleared, because it moves the audio
			// files out of that directory first.
			saveMoment();
			FileStorage.clearDraftDirectory();
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			// The upload starts here only when upload mode is off; otherwise the written files
			// stay in the upload directory.
			if (!NormalPrefs.isUploadMode())
			{
				UploadManager.getInstance().startUpload(moment.getEntryId());
			}
			MessageUtils.dismissProgress();
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	private class LoadPhotoTask extends AsyncTask<PhotoDraft, Void, PhotoDraft>
	{

		@Override
		protected PhotoDraft doInBackground(PhotoDraft... params)
		{
			PhotoDraft e = params[0];
			ExifInterface exif = null;
			// An IOException from ExifInterface leaves exif null, so location, date and
			// orientation are not read from the file.
			String path = Uri.parse(e.imageUrl).getPath();
			try
			{
				exif = new ExifInterface(path);
			}
			catch (IOException e1)
			{
			}

			if (exif != null)
			{
				e.lng = ConvertUtil.parseDmsToDegrees(exif.getAttribute("GPSLatitude"));
				e.lat = ConvertUtil.parseDmsToDegrees(exif.getAttribute("GPSLongitude"));
				e.takenAt = ConvertUtil.parseDate(exif.getAttribute("DateTime"));
				// The draft's orientation holds degrees, as the gallery gives them; the EXIF code is
				// turned into degrees, 0 when the tag is absent.
				int orientation = exif.getAttributeInt("Orientation", 0);
				// Codes 6, 3 and 8 map to 90, 180 and 270. Every other code, including the
				// mirrored ones, gives 0.
				e.orientation = orientation == 6 ? 90 : orientation == 3 ? 180 : orientation == 8 ? 270 : 0;
			}
			// When no date was set from EXIF, the file's last-modified time is used instead.
			if (e.takenAt == null)
			{
				e.takenAt = new Date(new File(path).lastModified());
			}
			if (!TextUtils.isEmpty(e.audioPath))
			{
				// The audio is moved into the draft directory on this worker thread; saveMoment
				// later moves it to the "audio-" file.
				File tempAudio = new File(FileStorage.getDraftDirectory(), e.localId);
				File srcAudio = new File(e.audioPath);
				srcAudio.renameTo(tempAudio);
			}
			return e;
		}

		@Override
		public void onPostExecute(PhotoDraft result)
		{
			// The draft joins the adapter only here on the UI thread, after the EXIF data is read.
			photoAdapter.add(result);
			photoAdapter.notifyDataSetChanged();
			updateEmptyState();
		}
	}
}
