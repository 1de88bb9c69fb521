/*
 * Shows one user's profile: a header with the user's stats, then one of four tabbed lists
 * (stories, likes and comments, following, followers) inside a pull-to-refresh list. onCreate
 * picks the user from the "id" argument or the session, and onCreateView builds the list, requests
 * the profile detail and opens the first tab through switchTab. Each tab's adapter is created on
 * first display and filled by loadTab. Its response callback appends rows, advances that tab's
 * cursor or page number, and marks the tab exhausted on 401, on 204 or once the row count reaches
 * the header total. reloadTab resets the cursor so the next response replaces rows instead of
 * appending, and refreshEmptyState then sets the placeholder and the load-more footer. Relation
 * changes go through RequestExecutor and cover uploads through a background task, and both refresh
 * the header afterwards.
 */
package com.callarel.vida.v2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.api.ApiConfig;
import com.callarel.util.FileUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.media.PhotoExporter;
import com.callarel.vida.net.HttpManager;
import com.callarel.vida.net.MultipartRequests;
import com.callarel.vida.upload.BasicAuthHelper;
import com.callarel.vida.v2.adapter.AlbumAdapter;
import com.callarel.vida.v2.adapter.FollowAdapter;
import com.callarel.vida.v2.adapter.LikeCommentAdapter;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.TypedUserRef;
import com.callarel.vida.v2.model.UserProfile;
import com.callarel.vida.v2.view.HomeHeaderView;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.v2.view.PlaceHolderView;
import com.callarel.vida.view.LoadMoreView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Implements MainActivity.Refreshable: refresh() only scrolls the list to the top, while
 * refresh(boolean) can also reload the current tab and the profile.
 */
public class UserProfileFragment extends Fragment implements MainActivity.Refreshable {
    /**
     * Each constant's ordinal indexes tabExhausted, so the order and the count of four must match
     * the array allocated in onCreate.
     */
    public enum Tab {
        STORY,
        ACTION,
        FOLLOWING,
        FOLLOWER,
    }

    /**
     * user to display
     */
    int userId;

    /**
     * current tab
     */
    private Tab currentTab;
    /**
     * Tab opened by onCreateView; showTab writes here while the fragment is not visible, so the
     * value takes effect on the next view creation.
     */
    private Tab initialTab = Tab.STORY;

    /**
     * No permission hint is displayed when getting access forbidden
     */
    boolean unauthorized;

    /**
     * age per tab, used for loading more
     */
    int storyBefore, likeBefore, commentBefore;
    /**
     * Page numbers are 1-based and always sent as "page", while the before cursors above use 0 for
     * the first load and are sent only when positive. In both cases the first-page value tells the
     * callback to clear the adapter before adding rows.
     */
    int followingPage, followerPage;
    /**
     * pending rows at the top of the follower list
     */
    private int followerExtraRows;

    /**
     * whether the tab is loaded all
     */
    boolean[] tabExhausted;

    // view & view related
    private PTRListView pullToRefreshList;
    private HomeHeaderView headerView;
    private PlaceHolderView placeHolderView;
    /**
     * Footer row whose loading flag stops repeated taps from starting overlapping requests;
     * RefreshCallback.onComplete clears the flag.
     */
    private LoadMoreView loadMoreView;

    // data & data related
    UserProfile userStats;
    /**
     * Null until the first user-detail response arrives. The follow callbacks skip their
     * count-based exhaustion check while it is null, and updateRelation edits its counts in place,
     * so it needs a loaded profile.
     */
    AlbumAdapter storyAdapter;
    LikeCommentAdapter actionAdapter;
    /**
     * Like the other adapters, created by switchTab the first time its tab is shown and null until
     * then.
     */
    FollowAdapter followingAdapter;
    FollowAdapter followerAdapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Another user's profile needs an int "id" argument; without arguments the session's own
        // user is shown, which isSelf and refreshEmptyState compare against.
        if (getArguments() != null)
            userId = getArguments().getInt("id");
        else
            userId = SessionStore.getUserId();
        followerPage = followingPage = 1;
        // One exhausted flag per Tab ordinal; all start false, so every tab shows the load-more
        // footer until a response says otherwise.
        tabExhausted = new boolean[4];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        pullToRefreshList = new PTRListView(getActivity());
        headerView = new HomeHeaderView(getActivity(), this);
        // The header is added first, so the placeholder view sits directly under it and above the
        // tab rows.
        pullToRefreshList.addHeaderView(headerView);

        placeHolderView = new PlaceHolderView(getActivity());
        placeHolderView.findViewById(R.id.v2_home_placeholder_friends)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(getActivity(), FollowInviteActivity.class);
                        // Both placeholder buttons use ACTIVITY_USER_CHANGED, so returning with
                        // RESULT_OK reloads the current tab and the profile detail.
                        startActivityForResult(i, ACTIVITY_USER_CHANGED);
                    }
                });
        placeHolderView.findViewById(R.id.v2_home_placeholder_button)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(getActivity(), FeaturedUserActivity.class);
                        startActivityForResult(i, ACTIVITY_USER_CHANGED);
                    }
                });
        pullToRefreshList.addHeaderView(placeHolderView);

        loadMoreView = new LoadMoreView(getActivity());
        // to make it: added, but invisible
        loadMoreView.setFooterVisible(View.GONE);
        pullToRefreshList.addFooterView(loadMoreView);

        pullToRefreshList.setOnRefreshListener(refreshListener);
        loadMoreView.setOnClickListener(loadMoreListener);

        loadMoreView.setFooterVisible(View.GONE);
        // The indicator is shown at once; the tab callback's onComplete clears it when the first
        // tab request ends.
        pullToRefreshList.setRefreshing();
        // The profile detail request runs alongside the first tab request; neither waits for the
        // other.
        loadUserDetail(CachePolicy.Normal);

        // currentTab is cleared so switchTab does not return early; it sets the adapter on the new
        // list and, on the first pass, creates it and starts the first load.
        headerView.setTab(initialTab);
        currentTab = null;
        switchTab(initialTab);
        return pullToRefreshList;
    }

    /**
     * Request codes for startActivityForResult; onActivityResult acts on them only when the result
     * is RESULT_OK.
     */
    private final int ACTIVITY_EDIT_PROFILE = 1;
    private final int ACTIVITY_SETTINGS = 2;
    private final int ACTIVITY_SELECT_IMAGE = 3;
    private final int ACTIVITY_USER_CHANGED = 4;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_SETTINGS:
                    ((MainActivity) getActivity()).restartWithRefresh(false);
                    break;
                case ACTIVITY_EDIT_PROFILE:
                    // reloadTab also force-refreshes the profile detail, so counts and the tab
                    // rows both reflect the edit.
                    headerView.refresh();

                    pullToRefreshList.getListView().setSelection(0);
                    pullToRefreshList.setRefreshing();
                    reloadTab();
                    break;
                case ACTIVITY_USER_CHANGED:
                    pullToRefreshList.getListView().setSelection(0);
                    pullToRefreshList.setRefreshing();
                    reloadTab();
                    loadUserDetail(CachePolicy.Normal);
                    break;
                case ACTIVITY_SELECT_IMAGE:
                    // The picked image's Uri is resized and posted off the main thread; the task
                    // shows and dismisses its own progress dialog.
                    new UploadCoverTask(data.getData()).execute();
                    break;
            }
        }
    }

    public void showCoverDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.want_to_set_cover))
                .setPositiveButton(getString(R.string.set_cover_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        i.setType("image/*");
                        i.setAction(Intent.ACTION_GET_CONTENT);

                        try {
                            // startActivityForResult throws ActivityNotFoundException when no app
                            // can pick an image; any exception here becomes a toast instead of a
                            // crash.
                            startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
                        } catch (Exception e) {
                            MessageUtils.showToast(R.string.error_gallery);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Waits on the server: shows a progress dialog, sends the new status for the target user to
     * UserSet, and toasts the server's message. It then dismisses the dialog and reloads the
     * profile with ForceRefresh.
     */
    public void changeRelation(int userId, String relation) {
        MessageUtils.showProgress(getActivity(),
                getActivity().getString(R.string.processing));
        // this.userId is the displayed profile whose cached detail is dropped, while the parameter
        // userId is the target user passed to requestApi.
        RequestExecutor.getInstance().invalidateApiCache(ApiType.UserDetail, this.userId);
        RequestParams params = new RequestParams();
        params.add("status", relation);
        RequestExecutor.getInstance().requestApi(
                ApiType.UserSet,
                params,
                new ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        JSONObject obj = JsonHelper.parseObject(content);
                        MessageUtils.showToast(JsonHelper.getMessage(obj));
                    }

                    @Override
                    public void onComplete() {
                        MessageUtils.dismissProgress();
                        loadUserDetail(CachePolicy.ForceRefresh);
                    }
                }, CachePolicy.NoCache, null, userId);
    }

    /**
     * Sends the change without a callback and updates the lists and counts at once instead of
     * waiting for a reply. Example: "unfollow" for user 42 removes 42 from the following list and
     * lowers followingsCount by one; "agree" resolves a pending row as accepted and adds one
     * follower; "reject" resolves it without changing counts. Any other string only sends the
     * request and rebinds the header.
     */
    public void updateRelation(int userId, String relation) {
        RequestExecutor.getInstance()
                .invalidateApiCache(ApiType.UserDetail, this.userId);
        RequestParams param = new RequestParams();
        param.add("status", relation);
        RequestExecutor.getInstance().requestApi(ApiType.UserSet, param, null,
                CachePolicy.NoCache, null, userId);

        if (relation.equals("unfollow")) {
            followingAdapter.removeFollowed(userId);
            userStats.followingsCount--;
            // Drops the displayed profile's cached following list so a later load of that tab
            // fetches the server's version.
            RequestExecutor.getInstance().invalidateApiCache(ApiType.UserFollow,
                    this.userId);
        } else if (relation.equals("remove")) {
            followerAdapter.removeFollowed(userId);
            userStats.followersCount--;
            RequestExecutor.getInstance().invalidateApiCache(ApiType.UserFollowed,
                    this.userId);
        } else if (relation.equals("reject")) {
            followerAdapter.resolvePending(userId, false);
            RequestExecutor.getInstance().invalidateApiCache(ApiType.UserFollowed,
                    this.userId);
        } else if (relation.equals("agree")) {
            followerAdapter.resolvePending(userId, true);
            userStats.followersCount++;
            RequestExecutor.getInstance().invalidateApiCache(ApiType.UserFollowed,
                    this.userId);
        }
        // Rebinds the header so the adjusted counts show right away.
        headerView.bindUser(userStats);
    }

    /**
     * Returns early when the tab is already current. Otherwise it hides the footer and attaches
     * the tab's adapter, creating it on first use. It then starts a Normal-cache first load for a
     * new adapter, or recomputes the placeholder and footer from rows already held for an existing
     * one.
     */
    public void switchTab(Tab tab) {
        if (currentTab == tab)
            return;
        currentTab = tab;

        // reset footer view to prevent displaying last tab's state
        loadMoreView.setFooterVisible(View.GONE);

        // initialize the tab if necessary
        boolean createNew = false;
        switch (tab) {
            case STORY:
                if (storyAdapter == null) {
                    storyAdapter = new AlbumAdapter(getActivity());
                    createNew = true;
                }
                pullToRefreshList.setAdapter(storyAdapter);
                break;
            case ACTION:
                if (actionAdapter == null) {
                    actionAdapter = new LikeCommentAdapter(getActivity());
                    createNew = true;
                }
                pullToRefreshList.setAdapter(actionAdapter);
                break;
            case FOLLOWING:
                if (followingAdapter == null) {
                    followingAdapter = new FollowAdapter(getActivity(),
                            this);
                    createNew = true;
                }
                pullToRefreshList.setAdapter(followingAdapter);
                break;
            case FOLLOWER:
                if (followerAdapter == null) {
                    followerAdapter = new FollowAdapter(getActivity(),
                            this);
                    createNew = true;
                }
                pullToRefreshList.setAdapter(followerAdapter);
                break;
        }
        // Only a newly created adapter triggers a request; revisiting a tab keeps its rows, cursor
        // and exhausted flag.
        if (createNew) {
            loadTab(tab, CachePolicy.Normal);
            pullToRefreshList.setRefreshing();
        } else {
            refreshEmptyState();
        }
    }

    /**
     * fill page with user stats
     */
    public void loadUserDetail(CachePolicy cache) {
        // The response goes to userDetailCallback, which replaces userStats and rebinds the
        // header.
        RequestExecutor.getInstance().requestApi(
                ApiType.UserDetail, null, userDetailCallback, cache,
                null, userId);
    }

    /**
     * whether home user is current user
     */
    final boolean isSelf() {
        return userId == SessionStore.getUserId();
    }

    /**
     * refresh empty view info
     */
    final void refreshEmptyState() {
        // For another user, the placeholder reflects only the unauthorized flag, whatever the tab.
        // For the own profile, it depends on whether the current tab's adapter is empty, so
        // currentTab must be set and its adapter created, as switchTab ensures.
        if (userId != SessionStore.getUserId()) {
            placeHolderView.setNoSelf(unauthorized);
        } else {
            switch (currentTab) {
                case STORY:
                    placeHolderView.setStory(storyAdapter.isEmpty());
                    break;
                case ACTION:
                    placeHolderView.setComments(actionAdapter.isEmpty());
                    break;
                case FOLLOWING:
                    placeHolderView.setFollow(followingAdapter.isEmpty());
                    break;
                case FOLLOWER:
                    placeHolderView.setFollower(followerAdapter.isEmpty());
                    break;
            }
        }
        // Shows the footer while more rows may exist and hides it once the tab is marked
        // exhausted.
        if (tabExhausted[currentTab.ordinal()])
            loadMoreView.setFooterVisible(View.GONE);
        else
            loadMoreView.setFooterVisible(View.VISIBLE);
    }

    /**
     * Clears the current tab's exhausted flag and resets its cursor to the first-page value, so
     * the callback replaces rows instead of appending. It then force-refreshes the profile and
     * reloads the tab, bypassing the cache. Other tabs keep their rows and cursors.
     */
    private void reloadTab() {
        loadUserDetail(CachePolicy.ForceRefresh);
        tabExhausted[currentTab.ordinal()] = false;
        switch (currentTab) {
            case STORY:
                storyBefore = 0;
                break;
            case ACTION:
                commentBefore = 0;
                likeBefore = 0;
                break;
            case FOLLOWING:
                followingPage = 1;
                break;
            case FOLLOWER:
                followerPage = 1;
                break;
        }
        loadTab(currentTab, CachePolicy.ForceRefresh);
    }

    private View.OnClickListener loadMoreListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!loadMoreView.isLoading()) {
                loadMoreView.setLoading(true);
                // NoCache so each further page is fetched with the current cursor rather than
                // served from a cached earlier response.
                loadTab(currentTab, CachePolicy.NoCache);
            }
        }
    };

    private PTRListView.OnRefreshListener refreshListener = new PTRListView.OnRefreshListener() {

        @Override
        public void onRefresh() {
            reloadTab();
        }

    };

    /**
     * Builds the query from the tab's cursor and routes the response to that tab's callback.
     * Example: after a story response whose next before is 5120, the next call sends
     * activity_ids[before]=5120; after a reload storyBefore is 0 and no cursor is sent.
     */
    private void loadTab(Tab tab, CachePolicy cache) {
        RequestParams params = new RequestParams();
        switch (tab) {
            case STORY:
                if (storyBefore > 0) {
                    params.add("activity_ids[before]", storyBefore);
                }
                RequestExecutor.getInstance().requestApi(
                        ApiType.HomeStory, params, storyCallback, cache,
                        getActivity(), userId);
                break;
            case ACTION:
                // different API with other tab
                if (likeBefore > 0) {
                    params.add("like_ids[before]", likeBefore);
                }
                // Likes and comments page independently; each cursor is sent only once it is
                // positive, so one may be sent without the other.
                if (commentBefore > 0) {
                    params.add("comment_ids[before]", commentBefore);
                }
                RequestExecutor.getInstance().requestApi(
                        ApiType.UserOpera, params, actionCallback, cache,
                        getActivity(), userId);
                break;
            case FOLLOWING:
                params.add("page", followingPage);
                RequestExecutor.getInstance().requestApi(
                        ApiType.UserFollow, params, followingCallback,
                        cache, getActivity(), userId);
                break;
            case FOLLOWER:
                params.add("page", followerPage);
                RequestExecutor.getInstance().requestApi(
                        ApiType.UserFollowed, params, followerCallback,
                        cache, getActivity(), userId);
                break;
        }
    }

    @Override
    public void refresh() {
        pullToRefreshList.getListView().setSelection(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment resumes, for example after returning from another screen, so
        // header data changed elsewhere is shown.
        headerView.refresh();
    }

    /**
     * refresh the header and, if requested, reload the current tab
     */
    public void refresh(boolean withData) {
        // The header is always refreshed; with withData the list also scrolls to the top and the
        // current tab reloads, and reloadTab force-refreshes the profile detail as well.
        headerView.refresh();

        if (withData) {
            pullToRefreshList.getListView().setSelection(0);
            pullToRefreshList.setRefreshing();
            reloadTab();
        }
    }

    /**
     * set current tab
     */
    public void showTab(Tab tab) {
        // When visible, the choice is handed to headerView.selectTab; otherwise it is stored as
        // initialTab, which onCreateView opens next time.
        if (isVisible())
            headerView.selectTab(tab);
        else {
            // cached as initial tab
            initialTab = tab;
        }
    }

    /**
     * Base for the four tab callbacks: onComplete stops the footer's loading state and the
     * pull-to-refresh indicator, and onError only delegates to ResponseHandler.
     */
    class RefreshCallback extends ResponseHandler {

        @Override
        public void onError(int statusCode) {
            super.onError(statusCode);
        }

        @Override
        public void onComplete() {
            loadMoreView.setLoading(false);
            pullToRefreshList.setRefreshComplete();
        }
    }

    /**
     * Not a RefreshCallback, so it leaves the refresh indicator alone. It dismisses any progress
     * dialog, such as the one from changeRelation, and builds a new UserProfile each time,
     * replacing counts that updateRelation adjusted locally.
     */
    private ResponseHandler userDetailCallback = new ResponseHandler() {
        @Override
        public void onSuccess(int status, String content) {
            MessageUtils.dismissProgress();
            JSONObject jsonUserObject = JsonHelper
                    .getObject(JsonHelper.parseObject(content), "data");
            userStats = new UserProfile(jsonUserObject);
            headerView.bindUser(userStats);
        }

    };

    /**
     * On 401 it sets unauthorized, ends the tab and empties it. On 204 it ends the tab, and on a
     * first-page load also clears rows and drops the cached HomeStory response. Any other status
     * parses a page of moments.
     */
    private ResponseHandler storyCallback = new RefreshCallback() {
        @Override
        public void onSuccess(int status, String content) {

            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                unauthorized = true;
                tabExhausted[Tab.STORY.ordinal()] = true;
                storyAdapter.clear();
                refreshEmptyState();
            } else {
                unauthorized = false;
                if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                    tabExhausted[Tab.STORY.ordinal()] = true;
                    if (storyBefore == 0) {
                        storyAdapter.clear();
                        RequestExecutor.getInstance().invalidateApiCache(ApiType.HomeStory, userId);
                    }
                    refreshEmptyState();
                } else {
                    // A storyBefore of 0 means a first or reloaded load, so old rows are replaced;
                    // this check must come before storyBefore is overwritten below.
                    if (storyBefore == 0) {
                        storyAdapter.clear();
                    }
                    JSONObject jobj = JsonHelper.parseObject(content);
                    jobj = JsonHelper.getObject(jobj, "data");
                    JSONObject storyCursor = JsonHelper.getObject(
                            JsonHelper.getObject(jobj, "next_query_parameters"),
                            "activity_ids");
                    // The next cursor comes from data.next_query_parameters.activity_ids.before.
                    storyBefore = JsonHelper.getInt(storyCursor, "before");

                    List<JSONObject> list = JsonHelper.getObjectList(jobj,
                            "moments");

                    for (JSONObject object : list) {
                        storyAdapter.add(FeedItem
                                .parseMoment(object));
                    }
                    storyAdapter.notifyDataSetChanged();
                    refreshEmptyState();
                }
            }
        }
    };

    /**
     * Unlike the story tab, 401 and 204 here keep any rows already shown and only end the tab.
     */
    private ResponseHandler actionCallback = new RefreshCallback() {

        @Override
        public void onSuccess(int status, String content) {

            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                unauthorized = true;
                tabExhausted[Tab.ACTION.ordinal()] = true;
                refreshEmptyState();
            } else if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                tabExhausted[Tab.ACTION.ordinal()] = true;
                refreshEmptyState();
            } else {
                // Clears only when both cursors are 0, which happens on the first load or after
                // reloadTab; the check runs before either cursor is overwritten.
                if (likeBefore == 0 && commentBefore == 0) {
                    actionAdapter.clear();
                }
                JSONObject jobj = JsonHelper.parseObject(content);
                jobj = JsonHelper.getObject(jobj, "data");
                JSONObject nextQueryParamObject = JsonHelper.getObject(jobj,
                        "next_query_parameters");
                JSONObject nextLike = JsonHelper.getObject(
                        nextQueryParamObject, "like_ids");
                // A response without like_ids or comment_ids keeps that cursor's previous value.
                if (nextLike != null)
                    likeBefore = JsonHelper.getInt(nextLike, "before");
                JSONObject nextComment = JsonHelper.getObject(
                        nextQueryParamObject, "comment_ids");
                if (nextComment != null)
                    commentBefore = JsonHelper.getInt(nextComment, "before");

                List<JSONObject> likesAndComments = JsonHelper
                        .getObjectList(jobj,
                                "likes_and_comments");

                for (JSONObject object : likesAndComments) {
                    actionAdapter.add(FeedItem.parseFeed(object));
                }

                actionAdapter.notifyDataSetChanged();
                refreshEmptyState();
            }
        }
    };

    /**
     * Exhaustion is judged by count. Example: with followingsCount 45 and pages of 20 users, the
     * row counts go 20, 40, 45, and only the third page hides the footer.
     */
    private ResponseHandler followingCallback = new RefreshCallback() {
        @Override
        public void onSuccess(int status, String content) {

            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                tabExhausted[Tab.FOLLOWING.ordinal()] = true;
                unauthorized = true;
                refreshEmptyState();
            } else if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                tabExhausted[Tab.FOLLOWING.ordinal()] = true;
                refreshEmptyState();
            } else {
                // Checked before the increment, so only the first page clears the list.
                if (followingPage == 1)
                    followingAdapter.clear();
                followingPage++;
                JSONObject jobj = JsonHelper.parseObject(content);
                jobj = JsonHelper.getObject(jobj, "data");
                List<JSONObject> followeds = JsonHelper.getObjectList(jobj,
                        "users");
                for (JSONObject userJson : followeds) {
                    TypedUserRef followRef = new TypedUserRef(
                            userJson,
                            isSelf() ? 0 : 2);
                    followingAdapter.addFollowed(followRef);
                }
                // The adapter counts its rows once notifyDataSetChanged has rebuilt them.
                followingAdapter.notifyDataSetChanged();
                if (userStats != null && (followingAdapter.getCount() >= userStats.followingsCount)) {
                    tabExhausted[Tab.FOLLOWING.ordinal()] = true;
                }
                refreshEmptyState();
            }
        }
    };

    /**
     * Like the following tab, except the first page may start with a pending-request section that
     * the exhaustion check must not count as followers.
     */
    private ResponseHandler followerCallback = new RefreshCallback() {

        @Override
        public void onSuccess(int status, String content) {

            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                tabExhausted[Tab.FOLLOWER.ordinal()] = true;
                unauthorized = true;
                refreshEmptyState();
            } else if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                tabExhausted[Tab.FOLLOWER.ordinal()] = true;
                refreshEmptyState();
            } else {
                JSONObject jobj = JsonHelper.parseObject(content);
                jobj = JsonHelper.getObject(jobj, "data");
                // Pending requests come only with the first page; later pages keep
                // followerExtraRows.
                if (followerPage == 1) {
                    followerAdapter.clear();
                    followerExtraRows = 0;
                    List<JSONObject> pendings = JsonHelper
                            .getObjectList(jobj, "pending");
                    if (isSelf() && !pendings.isEmpty()) {// no pending section
                        // for others
                        followerAdapter.putTitle(0, R.string.follow_title_pending);
                        for (JSONObject pendingJson : pendings) {
                            TypedUserRef pending = new TypedUserRef(pendingJson, 3);
                            followerAdapter.addPending(pending);
                        }
                        followerAdapter.putTitle(pendings.size(), R.string.follow_title_followed);
                        // Pending rows are subtracted in the exhaustion check below. Example: 3
                        // pending and followersCount 10 mark the tab exhausted once getCount()
                        // minus 3 reaches 10.
                        followerExtraRows = pendings.size();
                    }
                }
                // Incremented after the first-page block, so a reload clears and rebuilds the
                // pending section exactly once.
                followerPage++;
                List<JSONObject> followerJsons = JsonHelper
                        .getObjectList(jobj, "users");

                for (JSONObject userJson : followerJsons) {
                    TypedUserRef followRef = new TypedUserRef(
                            userJson,
                            isSelf() ? 1 : 2);
                    followerAdapter.addFollowed(followRef);
                }
                followerAdapter.notifyDataSetChanged();
                if (userStats != null && (followerAdapter.getCount() - followerExtraRows >= userStats.followersCount))
                    tabExhausted[Tab.FOLLOWER.ordinal()] = true;
                refreshEmptyState();
            }
        }
    };

    /**
     * Lets the upload's background thread post a toast to the thread that created this Handler;
     * arg1 carries the string resource id.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int arg = msg.arg1;
            MessageUtils.showToast(arg);
        }
    };

    /**
     * Resizes the picked image, posts it as multipart with a basic auth header, and returns the
     * response body on HTTP 200, otherwise null. onPreExecute shows a progress dialog that
     * onCoverUploaded dismisses on every outcome; on success the returned cover URL is saved in
     * the session and the header refreshed.
     */
    private class UploadCoverTask extends AsyncTask<Void, Void, String> {
        private Uri imageUri;
        private final int coverWidth = 854;
        private final int coverHeight = 640;

        public UploadCoverTask(Uri uri) {
            imageUri = uri;
        }

        @Override
        protected void onPreExecute() {
            MessageUtils.showProgress(
                    getActivity(),
                    VidaApp.getInstance().getString(
                            R.string.updating_waiting));
        }

        protected String doInBackground(Void... noParams) {
            File mediaFile = PhotoExporter.resizeForUpload(imageUri, coverHeight,
                    coverWidth);

            // When the image cannot be exported, a toast is queued and null is returned, which
            // still dismisses the dialog in onPostExecute.
            if (mediaFile == null) {
                Message msg = new Message();
                msg.arg1 = R.string.v2_cover_file_failed;
                messageHandler.sendMessage(msg);
                return null;
            }

            String url = ApiConfig
                    .getUrl(ApiConfig.Endpoint.CoverSet);
            ArrayList<byte[]> fileDatas = new ArrayList<byte[]>();
            ArrayList<String> dataParamNames = new ArrayList<String>();
            ArrayList<String> fileNames = new ArrayList<String>();
            ArrayList<String> contentTypes = new ArrayList<String>();

            // The four lists run in parallel, one entry each: the file bytes go in field
            // "cover_file" with file name "image" and type image/jpeg.
            fileDatas.add(FileUtils.readBytes(mediaFile));
            dataParamNames.add("cover_file");
            fileNames.add("image");
            contentTypes.add("image/jpeg");

            HttpPost httpPost = MultipartRequests
                    .buildPost(url, "", fileDatas, dataParamNames,
                            fileNames, contentTypes, null);
            BasicAuthHelper.addAuthHeader(httpPost);

            String retStr = null;
            try {
                HttpResponse response = HttpManager.getInstance()
                        .execute(httpPost);
                if (response != null) {
                    // Only 200 produces a result; any other status or an IOException leaves retStr
                    // null.
                    switch (response.getStatusLine().getStatusCode()) {
                        case HttpURLConnection.HTTP_OK:
                            HttpEntity entity = response.getEntity(), copy = null;
                            if (entity != null) {
                                // Buffers the entity so its whole content can be read into a
                                // string.
                                copy = new BufferedHttpEntity(entity);
                            }
                            retStr = EntityUtils.toString(copy);
                            break;
                    }
                }
            } catch (IOException e) {
            }

            // A null result means the upload failed, so the failure toast is queued from the
            // background thread.
            if (retStr == null) {
                // upload failed
                Message msg = new Message();
                msg.arg1 = R.string.v2_cover_upload_failed;
                messageHandler.sendMessage(msg);
            }
            return retStr;
        }

        /**
         * Runs on the main thread, where dismissing the dialog and updating the header is allowed.
         */
        protected void onPostExecute(String result) {
            onCoverUploaded(result);
        }

        protected void onCoverUploaded(String result) {
            MessageUtils.dismissProgress();
            if (result != null) {
                JSONObject jobj = JsonHelper.parseObject(result);
                jobj = JsonHelper.getObject(jobj, "data");
                // Reads data.cover_file from the response and stores it in SessionStore before the
                // header refresh.
                String coverFileUrl = JsonHelper.getString(jobj, "cover_file");
                SessionStore.saveUserCover(coverFileUrl);
                headerView.refresh();
            }
        }
    }

}
