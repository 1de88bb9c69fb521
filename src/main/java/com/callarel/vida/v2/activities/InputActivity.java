/*
 * Edits one text value and returns it to the caller along with the "input_id" it was opened with.
 * The "input_hint" extra, when present, prefills the field with the cursor at its end. Typing "@"
 * or tapping the at button opens FriendsListActivity under request code 1. The chosen friend comes
 * back as a mention, which is encoded and appended to the text.
 */
package com.callarel.vida.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.util.MentionUtils;
import com.callarel.vida.R;

public class InputActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

	protected TextView rightNavText;
	protected TextView leftNavText;
	protected TextView titleText;
	protected EditText editText;
	protected ImageView atButton;
	private String hint;
	private int inputId;
	protected int type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// find views
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_input_edit);
		leftNavText = (TextView) findViewById(R.id.v2_input_navi_left);
		rightNavText = (TextView) findViewById(R.id.v2_input_navi_right);
		editText = (EditText) findViewById(R.id.v2_input_edit);
		atButton = (ImageView) findViewById(R.id.v2_input_at);
		titleText = (TextView) findViewById(R.id.v2_input_navi_title);

		leftNavText.setOnClickListener(this);
		rightNavText.setOnClickListener(this);
		atButton.setOnClickListener(this);
		
		// read extra
		inputId = getIntent().getIntExtra("input_id", 0);
		hint = getIntent().getStringExtra("input_hint");
		if(!TextUtils.isEmpty(hint)) {
			editText.setText(hint);
			editText.setSelection(hint.length());
		}
		type = getIntent().getIntExtra("type", 0);

		editText.addTextChangedListener(this);
		
		// resize with the keyboard, keyboard hidden on start
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case 1:
				if(resultCode == RESULT_OK) {
					// The picked friend string is passed through
					// MentionUtils.encodeMentionsKeepIds. A trailing space is added so that the
					// next typed text starts a new word.
					String content = data.getStringExtra("content");
					editText.append(MentionUtils.encodeMentionsKeepIds(content) + " ");
				} 
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v2_input_navi_left:
			finish();
			overridePendingTransition(R.anim.hold, R.anim.v2_pull_down);
			break;
		case R.id.v2_input_navi_right:
			Intent i = new Intent();
			i.putExtra("result_id", inputId);
			i.putExtra("result_content", editText.getText().toString());
			setResult(RESULT_OK, i);
			finish();
			overridePendingTransition(R.anim.hold, R.anim.v2_pull_down);
			break;
		case R.id.v2_input_at:
			Intent at = new Intent(this, FriendsListActivity.class);
			// Unlike the typed "@" path, this launch passes no "type" extra, so the friend list
			// opens with its default of all friends.
			startActivityForResult(at, 1);
			overridePendingTransition(R.anim.v2_push_up, R.anim.hold);
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// a typed "@" is removed and opens the friend picker instead
		if(s.subSequence(start, start + count).toString().equals("@")) {
			StringBuilder sb = new StringBuilder();
			sb.append(s.subSequence(0, start));
			sb.append(s.subSequence(start + 1, s.length()));
			// setText calls this listener again for the rebuilt text. That inserted text is only
			// "@" if the "@" was the whole remaining text, so the check does not normally fire
			// twice.
			editText.setText(sb.toString());
			editText.setSelection(start);
			Intent at = new Intent(this, FriendsListActivity.class);
			// Passes this screen's "type" extra on, so the picker can limit friends to one site.
			at.putExtra("type", type);
			startActivityForResult(at, 1);
			overridePendingTransition(R.anim.v2_push_up, R.anim.hold);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

}
