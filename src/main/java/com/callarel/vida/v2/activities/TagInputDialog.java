/*
 * Dialog for typing one tag: its title is formatted with the current input length and refreshed
 * after every edit. On confirm it hides the keyboard and passes the text to the listener with a
 * '#' prefix, or an empty string when nothing was typed. The position given to newInstance travels
 * through the arguments bundle and is handed back unchanged with each tag. The dialog never
 * dismisses itself; the listener decides when it closes.
 */
package com.callarel.vida.v2.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.vida.R;

public class TagInputDialog extends DialogFragment implements TextWatcher {

  private TextView title;
  private EditText tagInput;
  private ImageView confirmButton;
  private int position;
  private TagListener listener;
  private String titleFormat;

  public static TagInputDialog newInstance(int position) {
    TagInputDialog dialog = new TagInputDialog();
    Bundle bundle = new Bundle();
    // Kept in the arguments so onCreate can read it again whenever the fragment is created.
    bundle.putInt("position", position);
    dialog.setArguments(bundle);
    return dialog;
  }

  /**
   * Without a listener the confirm button does nothing.
   */
  public void setListener(TagListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    position = getArguments().getInt("position");
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FragmentDialog);
    titleFormat = getString(R.string.v2_upload_add_tag);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle bundle) {
    View v = inflater.inflate(R.layout.v2_upload_tag_edit, container, false);
    title = (TextView) v.findViewById(R.id.v2_upload_tag_edit_title);
    tagInput = (EditText) v.findViewById(R.id.v2_upload_tag_edit_desc);
    // Puts the cursor after any text already in the field.
    tagInput.setSelection(tagInput.getText().length());
    tagInput.addTextChangedListener(this);
    confirmButton = (ImageView) v.findViewById(R.id.v2_upload_tag_edit_confirm);

    confirmButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (listener != null) {
          InputMethodManager imm = (InputMethodManager) getActivity()
              .getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(tagInput.getWindowToken(), 0);
          String tag = tagInput.getText().toString();
          if (TextUtils.isEmpty(tag)) {
            listener.onTagEntered(position, "");
          } else {
            // Typing "food" sends "#food"; the length in the title counts only the typed text.
            listener.onTagEntered(position, "#" + tag);
          }
        }
      }
    });
    // Shows the starting length, 0 for an empty field; afterTextChanged keeps it current.
    title.setText(String.format(titleFormat, tagInput.getText().length()));
    // Touches outside do not close the dialog.
    getDialog().setCanceledOnTouchOutside(false);
    // The keyboard is asked for when the dialog's window shows; onAttach runs before the input
    // exists.
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    return v;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    InputMethodManager imm = (InputMethodManager) activity
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(tagInput, InputMethodManager.SHOW_FORCED);
  }

  /**
   * Runs after each edit, so typing "abc" ends with the title formatted with 3.
   */
  @Override
  public void afterTextChanged(Editable arg0) {
    title.setText(String.format(titleFormat, tagInput.getText().length()));
  }

  @Override
  public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

  }

  @Override
  public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

  }

  public interface TagListener {
    void onTagEntered(int position, String tag);
  }
}
