/*
 * Dialog for entering a name and a description before an upload, with the name field shown only
 * when requested. newInstance stores both options in the arguments bundle, onCreate reads them
 * back, and onCreateView builds the form, prefilling the description and focusing the first
 * visible field. Confirming passes both texts to the NameConfirmListener set through setListener.
 * If no listener is set, confirm does nothing after the name check.
 */
package com.callarel.vida.v2.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.callarel.util.MessageUtils;
import com.callarel.vida.R;

public class UploadNameEditFragment extends DialogFragment {
	private EditText nameEdit;
	private EditText descEdit;
	private View confirmButton;
	private NameConfirmListener listener;
	private boolean withName;
	private String description;

	/**
	 * The options travel in the arguments bundle so they are restored when the system recreates
	 * the fragment, rather than being lost as plain fields would be.
	 */
	public static UploadNameEditFragment newInstance(boolean withName,
			String description) {
		UploadNameEditFragment fragment = new UploadNameEditFragment();
		Bundle args = new Bundle();
		args.putBoolean("with_name", withName);
		args.putString("description", description);
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(NameConfirmListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		withName = getArguments().getBoolean("with_name");
		description = getArguments().getString("description");
		// setStyle must run in onCreate, before the dialog is created; STYLE_NO_FRAME removes the
		// standard dialog frame.
		setStyle(STYLE_NO_FRAME, R.style.FragmentDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.v2_upload_name_edit, container, false);
		nameEdit = (EditText) v.findViewById(R.id.v2_upload_name_edit_name);
		descEdit = (EditText) v.findViewById(R.id.v2_upload_name_edit_desc);
		confirmButton = v.findViewById(R.id.v2_upload_name_edit_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = nameEdit.getText().toString();
				// The empty check applies only when the name field is shown; with withName false,
				// the hidden field's text is still passed to the listener.
				if (withName && TextUtils.isEmpty(name)) {
					MessageUtils.showToast(R.string.v2_upload_name_cannot_empty);
					return;
				}
				if (listener != null) {
					// The soft keyboard is hidden before the listener runs, so it does not stay
					// open over whatever the listener does next.
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
					listener.onNameConfirmed(nameEdit.getText().toString(),
							descEdit.getText().toString());
				}
			}
		});
		nameEdit.setVisibility(withName ? View.VISIBLE : View.GONE);
		if (!TextUtils.isEmpty(description)) {
			descEdit.setText(description);
			// Puts the cursor after the prefilled text; for a 12-character description the
			// selection lands at index 12.
			descEdit.setSelection(description.length());
		}
		// A tap beside the dialog does not cancel it, so typed text is not lost by accident.
		getDialog().setCanceledOnTouchOutside(false);
		if (withName) {
			nameEdit.requestFocus();
		} else {
			descEdit.requestFocus();
		}
		// Paired with the requestFocus above, this shows the keyboard as soon as the dialog window
		// appears, so typing goes straight into the focused field.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public interface NameConfirmListener {
		void onNameConfirmed(String name, String desc);
	}
}
