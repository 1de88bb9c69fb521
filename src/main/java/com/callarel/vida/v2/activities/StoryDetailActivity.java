/*
 * Shows the story held by the SlideShowManager singleton. A header holds the owner's avatar, the
 * title and date, the description and a static map of the photo locations. Below it, a ListView
 * holds rows that group photos by day and by place, up to three to a row. When the screen opens on
 * a page that is not the first, it reloads the story from the server. Scrolling to the bottom
 * fetches 20 more activities after the last photo and appends them to the same singleton story.
 * Controls for the owner open upload, grid reordering and a name editor. These and photo taps
 * report back through setPhotoResult, which returns is_last_page and photo_id to the caller.
 */
package com.callarel.vida.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callarel.util.DateUtils;
import com.callarel.util.DeviceUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.adapter.StoryDetailAdapter;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.ApiRequestTask;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.Photo;
import com.callarel.vida.v2.model.Poi;
import com.callarel.vida.v2.model.Story;
import com.callarel.vida.v2.model.UserSummary;
import com.callarel.vida.v2.widget.BorderAvatar;
import com.callarel.vida.v2.widget.LoadingDialog;
import com.callarel.vida.view.slideshow.SlideShowManager;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class StoryDetailActivity extends BaseActivity {
    private View backButton;
    private View addButton;
    private TextView gridButton;
    private ListView photoList;
    private View headView;
    private BorderAvatar headIcon;
    private TextView nameText;
    private TextView userInfoText;
    private View descView;
    private View descLine;
    private TextView descText;
    private ImageView mapView;
    private StoryDetailAdapter photoAdapter;
    private LoadingDialog loadingDialog;

    /**
     * Given to the adapter, which posts message 100 with a photo id when a photo is chosen.
     * PhotoSelectCallback handles that message.
     */
    private Handler callbackHandler;
    private ImageView editNameButton;

    /**
     * isFirstPage and isLastPage default to true, so a launch without extras shows the singleton
     * story as it is, complete and without paging.
     */
    private boolean isFirstPage = true;
    private boolean isLastPage = true;
    private boolean isLoading = false;
    /**
     * Set from the "slide_show_end" extra. Together with resultSet it decides whether the
     * on-screen back button must still return a result.
     */
    private boolean slideShowEnded = false;
    /**
     * Becomes true on the first setPhotoResult call and is never reset.
     */
    private boolean resultSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_story_detail);
        // Must be created before initListeners, which builds the adapter that holds this handler.
        callbackHandler = new Handler(new PhotoSelectCallback());
        initViews();
        initListeners();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isFirstPage = bundle.getBoolean("is_first_page", true);
            isLastPage = bundle.getBoolean("is_last_page", true);
            slideShowEnded = bundle.getBoolean("slide_show_end", false);
        }
        // bindHeader reads the singleton story without a null check, so a story must be set before
        // this activity starts.
        bindHeader();
        if (!isFirstPage) {
            // With afterId 0 this becomes a MomentShow request for the current story's id, and its
            // response replaces the singleton story and rebinds the header.
            loadStory(SlideShowManager.getInstance().getStory().storyId, 0);
        } else {
            buildList();
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.v2_story_detail_back_btn);
        addButton = findViewById(R.id.v2_story_detail_add);
        gridButton = (TextView) findViewById(R.id.v2_story_detail_grid_btn);
        photoList = (ListView) findViewById(R.id.v2_story_detail_photo_list);

        // Inflated with no parent and added as a list header. On older Android versions a header
        // must be added before setAdapter, which initListeners calls after this.
        headView = getLayoutInflater().inflate(R.layout.v2_story_detail_head, null);
        headIcon = (BorderAvatar) headView.findViewById(R.id.v2_story_detail_head_icon);
        nameText = (TextView) headView.findViewById(R.id.v2_story_detail_name);
        editNameButton = (ImageView) headView.findViewById(R.id.v2_story_detail_edit_name);
        userInfoText = (TextView) headView.findViewById(R.id.v2_story_detail_username_and_time);
        descView = headView.findViewById(R.id.v2_story_detail_desc_view);
        descLine = headView.findViewById(R.id.v2_story_detail_desc_line);
        descText = (TextView) headView.findViewById(R.id.v2_story_detail_desc);
        mapView = (ImageView) headView.findViewById(R.id.v2_story_detail_map_view);
        photoList.addHeaderView(headView);
    }

    private void initListeners() {
        // Runs on every layout pass and keeps the descLine bar exactly as tall as the description
        // text.
        ViewTreeObserver vto = descView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = descText.getHeight();
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) descLine.getLayoutParams();
                // Only a change asks for another layout; setting the same height would loop.
                if (rlp.height != height) {
                    rlp.height = height;
                    descLine.setLayoutParams(rlp);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A result with photo id 0 is returned only when the slide show had ended and no
                // earlier action has already set a result.
                if (!resultSet && slideShowEnded) {
                    setPhotoResult(0);
                }
                finish();
            }
        });

        // When no story is set, the id is 0, which is then compared with the session user id.
        int id = SlideShowManager.getInstance().getStory() != null ? SlideShowManager.getInstance().getStory().userId : 0;
        if (id == SessionStore.getUserId()) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SlideShowManager.getInstance().getStory() != null) {
                    Intent i = new Intent(StoryDetailActivity.this, UploadActivity.class);
                    i.putExtra("extra_id", SlideShowManager.getInstance().getStory().storyId);
                    i.putExtra("extra_name", SlideShowManager.getInstance().getStory().name);
                    // Request code 101. onActivityResult closes this screen as well when the
                    // upload returns RESULT_OK.
                    startActivityForResult(i, 101);
                }
            }
        });

        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StoryDetailActivity.this, StoryGridActivity.class);
                // Request code 100. The grid screen returns a reordered photo list under
                // "sort_list".
                startActivityForResult(intent, 100);
            }
        });

        editNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showEditNameDialog();
            }
        });

        // Grid and name editing are shown only when a story is set and the session user owns it.
        if (SlideShowManager.getInstance().getStory() != null && SessionStore.getUserId() == SlideShowManager.getInstance().getStory().userId) {
            gridButton.setVisibility(View.VISIBLE);
            editNameButton.setVisibility(View.VISIBLE);
        } else {
            gridButton.setVisibility(View.GONE);
            editNameButton.setVisibility(View.GONE);
        }

        photoAdapter = new StoryDetailAdapter(this, callbackHandler);
        photoList.setAdapter(photoAdapter);
        photoList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last list item is visible and more pages exist. For example,
                // firstVisibleItem 5 plus visibleItemCount 6 equals totalItemCount 11. This fires
                // repeatedly during scrolling, and the isLoading flag in loadStory turns every
                // call after the first into a no-op until the response arrives.
                if (!isLastPage && firstVisibleItem + visibleItemCount == totalItemCount && SlideShowManager.getInstance().getStory()!= null) {
                    int size = SlideShowManager.getInstance().getStory().photos.size();
                    Photo pm = SlideShowManager.getInstance().getStory().photos.get(size - 1);
                    // storyId 0 selects the append path, which loads the activities after the last
                    // loaded photo.
                    loadStory(0, pm.photoId);
                }
            }
        });

    }

    private void bindHeader() {
        // Stays empty when the story has no user, and then the avatar is not set.
        String userName = "";
        if (SlideShowManager.getInstance().getStory().user != null) {
            userName = SlideShowManager.getInstance().getStory().user.name;
            UserSummary avatar = new UserSummary(SlideShowManager.getInstance().getStory().user.userId, userName,
                    SlideShowManager.getInstance().getStory().user.avatarFile);
            headIcon.setEntry(avatar);
        }

        String dateStr = DateUtils.format(SlideShowManager.getInstance().getStory().createdAt, "yyyy.MM.dd");
        String text;

        // An untitled story shows its date as the title and only the user name below it. A titled
        // story shows the title and then "user | yyyy.MM.dd".
        if (TextUtils.isEmpty(SlideShowManager.getInstance().getStory().name)) {
            nameText.setText(dateStr);
            userInfoText.setText(userName);
        } else {
            nameText.setText(SlideShowManager.getInstance().getStory().name);
            text = userName + " | " + dateStr;
            userInfoText.setText(text);
        }

        if (!TextUtils.isEmpty(SlideShowManager.getInstance().getStory().description)) {
            descView.setVisibility(View.VISIBLE);
            descText.setText(SlideShowManager.getInstance().getStory().description);
        } else {
            descView.setVisibility(View.GONE);
        }

        ArrayList<BasicNameValuePair> urlParams = new ArrayList<BasicNameValuePair>();
        // The map is 18 dp narrower than the screen and 116 dp tall. If dpToPx gives 54 and 348 on
        // a 1080-pixel-wide screen, size is "1026x348".
        int width = DeviceUtils.screenWidth - DeviceUtils.dpToPx(18);
        int height = DeviceUtils.dpToPx(116);
        urlParams.add(new BasicNameValuePair("size", width + "x" + height));
        urlParams.add(new BasicNameValuePair("sensor", "true"));
        urlParams.add(new BasicNameValuePair("format", "jpg"));
        urlParams.add(new BasicNameValuePair("language", "zh-CN"));
        // Adds one "markers" pair per photo whose latitude and longitude are both set (not NaN).
        // Repeated keys stay separate, each value encoded as "lat%2Clng".
        for (Photo photo : SlideShowManager.getInstance().getStory().photos) {
            if (!Double.isNaN(photo.lat) && !Double.isNaN(photo.lng)) {
                urlParams.add(new BasicNameValuePair("markers", photo.lat + "," + photo.lng));
            }
        }
        // URLEncodedUtils joins the pairs with '&' and URL-encodes each name and value as UTF-8.
        String mapUrl = "http://maps.googleapis.com/maps/api/staticmap?" + URLEncodedUtils.format(urlParams, "UTF-8");

        ImageLoader.getInstance().display(mapUrl, mapView);
    }

    /**
     * Walks the photos in order and turns them into list rows. A date row opens on a change of
     * day, a place row opens when a place appears or changes within a day, and photos pack into
     * rows of up to three. photoModel is the open photo row, which is added when a header or a
     * fourth photo arrives and once more at the end. For example, A and B on one day without a
     * place, C the same day at place 7, and D the next day give: date, [A,B], place 7, [C], date,
     * [D], then the end marker if this is the last page.
     */
    private void buildList() {
        ArrayList<ListItem> data = new ArrayList<ListItem>();
        ListItem photoModel = new ListItem();

        int size = SlideShowManager.getInstance().getStory().photos.size();
        for (int i = 0; i < size; i++) {
            final Photo photo = SlideShowManager.getInstance().getStory().photos.get(i);
            String photoDate = DateUtils.format(photo.createdAt, "yyyy/MM/dd");
            // The first photo always opens a date row and, if it has a place, a place row.
            if (i == 0) {
                ListItem dateModel = new ListItem();
                dateModel.date = photo.createdAt;
                data.add(dateModel);
                if (photo.poi != null) {
                    ListItem poiModel = new ListItem();
                    poiModel.poi = photo.poi;
                    data.add(poiModel);
                }
                photoModel.photo = photo;
            } else {
                Photo lastPhoto = SlideShowManager.getInstance().getStory().photos.get(i - 1);
                String lastDate = DateUtils.format(lastPhoto.createdAt, "yyyy/MM/dd");
                if (lastDate.equals(photoDate)) {
                    // A place that appears after a photo without one opens a place row. A photo
                    // without a place that follows one with a place falls through to the packing
                    // branch and joins the current row with no header.
                    if (photo.poi != null && lastPhoto.poi == null) {
                        data.add(photoModel);
                        photoModel = new ListItem();
                        ListItem poiModel = new ListItem();
                        poiModel.poi = photo.poi;
                        data.add(poiModel);
                        photoModel.photo = photo;
                    } else if (photo.poi != null && lastPhoto.poi != null && photo.poi.poiId != lastPhoto.poi.poiId) {
                        data.add(photoModel);
                        photoModel = new ListItem();
                        ListItem poiModel = new ListItem();
                        poiModel.poi = photo.poi;
                        data.add(poiModel);
                        photoModel.photo = photo;
                    } else {
                        // Fills the second, then the third slot. A fourth photo closes the row and
                        // starts a new one with this photo in the first slot.
                        if (photoModel.secondPhoto == null) {
                            photoModel.secondPhoto = photo;
                        } else if (photoModel.thirdPhoto == null) {
                            photoModel.thirdPhoto = photo;
                        } else {
                            data.add(photoModel);
                            photoModel = new ListItem();
                            photoModel.photo = photo;
                        }
                    }
                } else {
                    // A photo whose createdAt is null never opens a date row, even when its
                    // formatted date differs from the previous one. It is packed into the current
                    // row.
                    if (photo.createdAt != null) {
                        data.add(photoModel);
                        photoModel = new ListItem();
                        ListItem dateModel = new ListItem();
                        dateModel.date = photo.createdAt;
                        data.add(dateModel);

                        if (photo.poi != null) {
                            ListItem poiModel = new ListItem();
                            poiModel.poi = photo.poi;
                            data.add(poiModel);
                        }

                        photoModel.photo = photo;
                    } else {
                        if (photoModel.secondPhoto == null) {
                            photoModel.secondPhoto = photo;
                        } else if (photoModel.thirdPhoto == null) {
                            photoModel.thirdPhoto = photo;
                        } else {
                            data.add(photoModel);
                            photoModel = new ListItem();
                            photoModel.photo = photo;
                        }
                    }
                }
            }
        }
        // Adds the last open row. With no photos at all, a single item with every field null is
        // still added here.
        data.add(photoModel);
        // The end marker appears only on the last page, so the list looks complete only when no
        // more pages remain.
        if (isLastPage) {
            ListItem endItem = new ListItem();
            endItem.isEnd = true;
            data.add(endItem);
        }

        // Replaces the adapter's whole item list. Every rebuild regroups all loaded photos from
        // the start.
        photoAdapter.setItems(data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The reordered list replaces the singleton story's photos in place, and the index values
        // are renumbered 0 to n-1 so the order matches the new positions.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                ArrayList<Photo> newList = (ArrayList<Photo>) data.getSerializableExtra("sort_list");
                if (newList != null) {
                    SlideShowManager.getInstance().getStory().photos.clear();
                    SlideShowManager.getInstance().getStory().photos.addAll(newList);
                    int size = SlideShowManager.getInstance().getStory().photos.size();
                    for (int i = 0; i < size; i++) {
                        Photo photo = SlideShowManager.getInstance().getStory().photos.get(i);
                        photo.index = i;
                    }
                    setPhotoResult(0);
                    buildList();
                }
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                // A finished upload closes this screen as well.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // If the name dialog is showing, Back only closes it. Unlike the on-screen back button,
        // this path never calls setPhotoResult.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            dismissEditNameDialog();
        } else {
            finish();
        }
    }

    private void showEditNameDialog() {
        // An old "dialog" fragment is removed in the same transaction that show() commits, so only
        // one name editor exists at a time.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        UploadNameEditFragment fragment = UploadNameEditFragment.newInstance(true, null);
        fragment.setListener(new UploadNameEditFragment.NameConfirmListener() {
            @Override
            public void onNameConfirmed(final String name, final String desc) {
                // Rejects null, empty and space-only names. Only the space character is stripped,
                // so "a b" passes and "   " is rejected.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.replaceAll(" ", ""))) {
                    MessageUtils.showToast(R.string.v2_story_detail_edit_name_empty_hint);
                    return;
                }
                RequestParams params = new RequestParams();
                params.add("id", SlideShowManager.getInstance().getStory().storyId);
                params.add("name", name);
                params.add("description", desc);
                params.add("no_sort", "");

                showLoading(true, getString(R.string.v2_story_edit_ing));
                // ForceRefresh is passed so this update is sent to the server instead of being
                // answered from a cache.
                RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.MomentUpdate, params, new ResponseHandler() {
                    @Override
                    public void onSuccess(int status, String content) {
                        showLoading(false, getString(R.string.v2_story_edit_ing));
                        // The local story and header change only after the server accepts the
                        // update.
                        updateStoryInfo(name, desc);
                        dismissEditNameDialog();
                    }

                    @Override
                    public void onError(int status) {
                        showLoading(false, getString(R.string.v2_story_edit_ing));
                        dismissEditNameDialog();
                        // The loading dialog and the name editor are closed before the base error
                        // handling runs.
                        super.onError(status);
                    }

                }, ApiRequestTask.CachePolicy.ForceRefresh, StoryDetailActivity.this);
            }
        });

        fragment.show(ft, "dialog");
    }

    private void dismissEditNameDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            // Commits only when a dialog fragment exists, so calling this with no dialog open does
            // nothing.
            ft.remove(prev);
            ft.commit();
        }
    }

    /**
     * Sets the result first so the caller learns the story changed, then copies name and
     * description into the singleton story and the header.
     */
    private void updateStoryInfo(String name, String desc) {
        setPhotoResult(0);

        SlideShowManager.getInstance().getStory().name = name;
        SlideShowManager.getInstance().getStory().description = desc;

        nameText.setText(SlideShowManager.getInstance().getStory().name);
        nameText.requestLayout();

        if (!TextUtils.isEmpty(SlideShowManager.getInstance().getStory().description)) {
            descView.setVisibility(View.VISIBLE);
            descText.setText(SlideShowManager.getInstance().getStory().description);
            // Measures with no size limit so descLine can be sized right away. The global layout
            // listener later resets descLine to the height descText actually gets in layout.
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            descText.measure(w, h);
            int height = descText.getMeasuredHeight();

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) descLine.getLayoutParams();
            rlp.height = height;
            descLine.setLayoutParams(rlp);
        } else {
            descView.setVisibility(View.GONE);
        }
    }

    /**
     * Callers in this class pass 0, except the photo-tap path, which passes the tapped photo's id.
     * Each call replaces the previous result.
     */
    private void setPhotoResult(int photoId) {
        resultSet = true;
        Intent i = new Intent();
        i.putExtra("is_last_page", isLastPage);
        i.putExtra("photo_id", photoId);
        setResult(RESULT_OK, i);
    }

    /**
     * The dialog is built once, with the first message passed in. Later calls only show or hide
     * it, so msg has an effect only on the first call.
     */
    private void showLoading(boolean isShow, String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, msg);
        }
        if (isShow) {
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * A storyId above 0 sends MomentShow and replaces the singleton story, while an afterId above
     * 0 sends MomentActivityShow and appends photos. A call made while a request is pending is
     * dropped, not queued.
     */
    private void loadStory(final int storyId, int afterId) {
        if (!isLoading) {
            isLoading = true;
            showLoading(true, getString(R.string.v2_story_show_loading));
            final RequestParams params = new RequestParams();
            params.add("activity_limit", 20);
            if (afterId > 0) {
                params.add("after_activity_id", afterId);
            }

            ResponseHandler handler = new ResponseHandler() {
                @Override
                public void onSuccess(int status, String content) {
                    isLoading = false;
                    showLoading(false, getString(R.string.v2_story_show_loading));

                    JSONObject data = JsonHelper.parseObject(content);
                    // is_last_page is true only when the response field equals 1. It is updated
                    // even when the story fails to parse.
                    isLastPage = JsonHelper.getInt(data, "is_last_page") == 1;
                    Story story = Story.fromJson(JsonHelper.getObject(data, "data"));

                    // A response that gives no story clears the loading state but leaves the list
                    // and the result unchanged.
                    if (story != null) {
                        // update current item index
                        int itemIndex = JsonHelper.getInt(data, "item_index");
                        // The id of the first photo in the fetched page anchors the renumbering
                        // below. An empty page gives 0.
                        int itemId = story.photos.isEmpty() ? 0 : story.photos.get(0).photoId;
                        if (storyId > 0) {
                            // reset slideshow story
                            SlideShowManager.getInstance().setStory(story);
                            bindHeader();
                        } else {
                            // add to slideshow story
                            if (story.photos != null && story.photos.size() > 0) {
                                SlideShowManager.getInstance().getStory().addPhotos(story.photos);
                            }
                        }

                        // recalculate image index
                        int pindex = 0;
                        int i = 0;
                        // Finds where the fetched page's first photo sits in the combined list.
                        // pindex stays 0 if it is not found.
                        for (int size = SlideShowManager.getInstance().getStory().photos.size(); i < size; i++) {
                            if (SlideShowManager.getInstance().getStory().photos.get(i).photoId == itemId) {
                                pindex = i;
                                break;
                            }
                        }
                        // item_index is the absolute position of the page's first photo. If 20
                        // photos are loaded, 20 more are appended, and the first new one has
                        // item_index 40 at pindex 20, then startIndex is 20 and the photos are
                        // numbered 20 to 59.
                        int startIndex = itemIndex - pindex;
                        i = 0;
                        for (int size = SlideShowManager.getInstance().getStory().photos.size(); i < size; i++) {
                            SlideShowManager.getInstance().getStory().photos.get(i).index = startIndex;
                            startIndex++;
                        }

                        // Rebuilds the list from the full story and reports the change with photo
                        // id 0.
                        buildList();
                        setPhotoResult(0);
                    }
                }

                @Override
                public void onError(int status) {
                    // The base error handling runs first, then the flag is cleared so later
                    // scrolls can retry.
                    super.onError(status);
                    isLoading = false;
                    showLoading(false, getString(R.string.v2_story_show_loading));
                }
            };

            // afterId > 0 marks a page append, and the story id is passed only to the MomentShow
            // request.
            if (afterId > 0) {
                RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.MomentActivityShow, params, handler,
                        ApiRequestTask.CachePolicy.ForceRefresh, this);
            } else {
                RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.MomentShow, params, handler,
                        ApiRequestTask.CachePolicy.ForceRefresh, this, storyId);
            }
        }
    }

    /**
     * Holds one list row: a date header, a place header, up to three photos, or the end marker.
     * Only the fields for its kind are set.
     */
    public static class ListItem {
        public Date date;
        public Poi poi;
        public Photo photo;
        public Photo secondPhoto;
        public Photo thirdPhoto;
        public boolean isEnd = false;
    }

    /**
     * Handles message 100 from the adapter. Its obj is the chosen photo's id as an Integer, and
     * the screen then finishes with that id as the result.
     */
    private class PhotoSelectCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    Object obj = msg.obj;

                    if (obj != null) {
                        finishWithPhoto((Integer) obj);
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }

        private void finishWithPhoto(int photoId) {
            setPhotoResult(photoId);
            finish();
        }
    }
}
