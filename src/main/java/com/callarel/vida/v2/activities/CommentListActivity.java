/*
 * Shows the comments attached to one item, identified by the commentableType and commentableId
 * extras, and lets the user add, reply to or delete them. loadComments fetches the list into
 * commentAdapter through loadListener, which also records the count and sets the activity result.
 * Adding and deleting both go through submitListener, which reloads the list on success, so the
 * count and the result are refreshed after every change. Replies work by storing a mention prefix
 * in replyPrefix from the item dialog, which submitComment prepends once and then clears.
 */
package com.callarel.vida.v2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.callarel.util.MentionUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.v2.adapter.CommentAdapter;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.MomentComment;
import com.callarel.vida.v2.view.PTRListView;

import java.util.List;

import org.json.JSONObject;

public class CommentListActivity extends BaseActivity implements View.OnClickListener, 
        AdapterView.OnItemClickListener  {

    private PTRListView commentList;
    private CommentAdapter commentAdapter;
    private View backButton;
    private View confirmButton;
    private EditText commentEdit;
    /**
     * Id of the commented item, -1 when the launching intent has no "commentableId" extra; it is
     * sent as "type_id" on list and add requests and returned to the caller as "activity_id".
     */
    private int commentableId;
    private String commentableType;
    /**
     * Number of comments after the last successful load; only set in loadListener and only read by
     * returnResult.
     */
    private int commentCount;
    /**
     * Mention text chosen through the reply option; null or empty when not replying, and consumed
     * by the next submitComment.
     */
    private String replyPrefix;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_show);
        // keyboard hidden on entry, layout resized when it shows
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        backButton = findViewById(R.id.v2_comment_navibar_left);
        backButton.setOnClickListener(this);
        commentList = (PTRListView) findViewById(R.id.v2_comment_list);
        confirmButton = findViewById(R.id.v2_comment_confirm);
        confirmButton.setOnClickListener(this);
        commentEdit = (EditText) findViewById(R.id.v2_comment_edit);
        commentEdit.setOnClickListener(this);

        Intent i = getIntent();
        commentableId = i.getIntExtra("commentableId", -1);
        commentableType = i.getStringExtra("commentableType");
        // An optional "content" extra pre-fills the input box.
        if (i.hasExtra("content")) {
            commentEdit.setText(i.getStringExtra("content"));
        }

        commentAdapter = new CommentAdapter(this);
        commentList.setAdapter(commentAdapter);
        commentList.getListView().setOnItemClickListener(this);
        commentList.setOnRefreshListener(new PTRListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComments();
            }
        });
        // Shows the refresh indicator for the first load, the same as a pull-to-refresh;
        // loadListener.onComplete later hides it.
        commentList.setRefreshing();
        loadComments();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v2_comment_navibar_left:
                finish();
                break;

            case R.id.v2_comment_confirm:
                // Posting needs a signed-in session; without credentials only a toast is shown and
                // the typed text stays in the box.
                if (SessionStore.hasCredentials()) 
                    submitComment();
                else
                    MessageUtils.showToast(getString(R.string.no_signin_opt_story));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final MomentComment comment = (MomentComment) commentAdapter.getItem(position);
        boolean isOwnComment = false;
        // The dialog's second option depends on whether the comment's author id equals the
        // signed-in user id: own comments can be deleted, other comments open the author's
        // profile.
        if (comment.user.userId == SessionStore.getUserId()) {
            isOwnComment = true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final boolean ownComment = isOwnComment;
        builder.setItems(
                new String[] { getString(R.string.reply_comment),
                        (isOwnComment) ? (getString(R.string.delete_comment)) : (String.format(
                                getString(R.string.go_to_user), comment.user.userName)) },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // reply: prefix the comment with a mention of that user
                            replyPrefix = String.format(getString(R.string.reply), " ⓥ"
                                    + comment.user.userName + "(" + comment.user.userId + ")");
                            // The hint names the user being replied to until submitComment resets
                            // it.
                            commentEdit.setHint(String.format(getString(R.string.v2_comment_reply),
                                    comment.user.userName));
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Opens the keyboard so the reply can be typed straight away.
                            imm.showSoftInput(commentEdit, InputMethodManager.SHOW_FORCED);
                        } else if (which == 1) {
                            // go to comment user or delete
                            if (ownComment) {
                                // Deletion sends the comment's own commentableType rather than
                                // this screen's field.
                                deleteComment(comment.commentId, comment.commentableType);
                            } else {
                                Intent i = new Intent(CommentListActivity.this, UserActivity.class);
                                i.putExtra("id", comment.user.userId);
                                startActivity(i);
                            }
                        }
                    }
                });
        builder.create().show();
    }

    private void loadComments() {
        RequestParams param = new RequestParams();
        param.add("type", commentableType);
        param.add("type_id", commentableId);
        // Each load replaces the whole list; the same call serves the first load, pull-to-refresh
        // and the reload after each add or delete.
        RequestExecutor.getInstance().requestApi(ApiType.CommentList, param, loadListener, this);
    }

    private void submitComment() {
        StringBuilder sb = new StringBuilder();
        // if replyPrefix is not empty
        if (!TextUtils.isEmpty(replyPrefix)) {
            sb.append(replyPrefix);
            // The prefix is cleared on use, so later comments are not replies unless the dialog
            // sets it again. Because this happens before the emptiness check, a chosen reply with
            // no typed text still gives non-empty input and is sent.
            replyPrefix = null;
            commentEdit.setHint(null);
        }
        sb.append(commentEdit.getText().toString());

        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);

        String input = sb.toString();
        // Empty input only shows a toast; no request is made and no progress dialog is shown, so
        // nothing needs dismissing.
        if (TextUtils.isEmpty(input)) {
            MessageUtils.showToast(getString(R.string.comment_no_content));
        } else {
            MessageUtils.showProgress(this, getString(R.string.comment_waiting));
            RequestParams param = new RequestParams();
            param.add("type", commentableType);
            param.add("type_id", commentableId);
            // The combined text, including any reply prefix built in onItemClick, goes through
            // MentionUtils.decodeMentions before sending.
            param.add("content", MentionUtils.decodeMentions(input));
            RequestExecutor.getInstance().requestApi(ApiType.CommentAdd, param, submitListener,
                    this);
        }
    }

    private void deleteComment(int id, String type) {
        MessageUtils.showProgress(this, getString(R.string.delete_waiting));
        RequestParams param = new RequestParams();
        param.add("id", id);
        param.add("type", type);
        // Deletion shares submitListener with posting, so a success reloads the list and a failure
        // toasts the server message.
        RequestExecutor.getInstance().requestApi(ApiType.CommentRemove, param, submitListener, this);
    }

    /**
     * Sets the result intent without finishing; since it runs after each successful load, the
     * caller receives whichever count was loaded last. Example: 4 comments loaded, one added and
     * the list reloaded, so the caller gets comment_count 5.
     */
    private void returnResult() {
        Intent i = new Intent();
        i.putExtra("comment_count", commentCount);
        i.putExtra("activity_id", commentableId);
        setResult(Activity.RESULT_OK, i);
    }

    private ResponseHandler loadListener = new ResponseHandler() {
        @Override
        public void onSuccess(int statusCode, String response) {
            JSONObject json = JsonHelper.parseObject(response);
            if (JsonHelper.isSuccess(json)) {
                // The adapter is cleared only after a successful response, so a failed refresh
                // keeps the old rows on screen.
                commentAdapter.clear();
                List<JSONObject> list = JsonHelper.getObjectList(json, "data");
                for (JSONObject item : list) {
                    commentAdapter.add(new MomentComment(item));
                }
                // The count is the number of items parsed from "data", e.g. 12 entries give
                // comment_count 12.
                commentCount = commentAdapter.getCount();
                commentAdapter.notifyDataSetChanged();
                returnResult();
            }
        }

        @Override
        public void onComplete() {
            // Stops the refresh indicator started in onCreate or by a pull.
            commentList.setRefreshComplete();
        }
    };

    private ResponseHandler submitListener = new ResponseHandler() {
        @Override
        public void onSuccess(int statusCode, String response) {
            JSONObject json = JsonHelper.parseObject(response);
            if (JsonHelper.isSuccess(json)) {
                // The input is cleared only when the server accepts the add or delete, so the text
                // is kept for another try after a failure.
                commentEdit.getText().clear();
                loadComments();
            } else {
                MessageUtils.showToast(JsonHelper.getMessage(json));
            }
        }

        @Override
        public void onComplete() {
            // Dismisses the progress dialog shown by submitComment or deleteComment.
            MessageUtils.dismissProgress();
        }
    };
}
