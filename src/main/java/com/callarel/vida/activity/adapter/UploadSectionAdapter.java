/*
 * Renders one row per upload id and picks one of five looks from what the UploadManager singleton
 * reports for that id: current upload, another upload still running, finished, failed, or waiting.
 * Rows are recycled through a ViewHolder kept in the view's tag, so every bind sets the visibility
 * of all four child views again. Delete taps are sent to the Handler given at construction, while
 * upload taps start the upload directly and then queue a list refresh on that same Handler.
 */
package com.callarel.vida.activity.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.callarel.vida.R;
import com.callarel.vida.upload.UploadManager;
import com.callarel.vida.widget.ColorFilterImageView;
import com.callarel.vida.widget.HelveTextView;

public class UploadSectionAdapter extends BaseItemAdapter<String> {
	/**
	 * Receives the delete messages and runs the refresh posted after an upload tap.
	 */
	private Handler handler;
	private LayoutInflater inflater;

	/**
	 * Caches the four child views of an inflated row so a recycled row skips the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		ColorFilterImageView delete;
		HelveTextView title;
		HelveTextView button;
		ProgressBar progressBar;
	}

	public UploadSectionAdapter(Context context, Handler handler) {
		super(context);
		this.handler = handler;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.upload_section, null);
			holder = new ViewHolder();
			holder.delete = (ColorFilterImageView) convertView
					.findViewById(R.id.upload_section_delete);
			holder.title = (HelveTextView) convertView
					.findViewById(R.id.upload_section_title);
			holder.button = (HelveTextView) convertView
					.findViewById(R.id.upload_section_button);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.upload_section_progress_bar);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		final String momentId = String.valueOf(getItem(position));
		holder.button.setText(R.string.upload);
		holder.button.setBackgroundResource(R.drawable.v2_rectangle_blue);
		// The id reported as current gets a real progress bar: its maximum is the data length for
		// that id and its value is the current progress, so a length of 5000 with progress 1250
		// shows the bar a quarter full.
		if (momentId.equals(UploadManager.getInstance().getCurrentMomentId())) {
			holder.delete.setVisibility(View.VISIBLE);
			holder.button.setVisibility(View.INVISIBLE);
			holder.title.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.VISIBLE);
			int length = UploadManager.getInstance().getDataLength(momentId);
			holder.progressBar.setMax(length);
			holder.progressBar.setProgress(UploadManager.getInstance()
					.getCurrentProgress());
		} else if (UploadManager.getInstance().isUploading(momentId)) {
			// Uploading but not current: the bar shows 0 of 100 until this id becomes the current
			// one.
			holder.delete.setVisibility(View.VISIBLE);
			holder.button.setVisibility(View.INVISIBLE);
			holder.title.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.progressBar.setMax(100);
			holder.progressBar.setProgress(0);
		} else {
			// A finished upload hides both the delete and upload controls and shows only the
			// success text; a failed or waiting one keeps both delete and the upload button
			// visible next to its status text.
			if (UploadManager.getInstance().isUploaded(momentId)) {
				holder.delete.setVisibility(View.GONE);
				holder.button.setVisibility(View.INVISIBLE);
				holder.progressBar.setVisibility(View.GONE);
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(getContext().getString(
						R.string.upload_status_upload_success));
			} else if (UploadManager.getInstance().isFailed(momentId)) {
				holder.delete.setVisibility(View.VISIBLE);
				holder.button.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(getContext().getString(
						R.string.upload_status_upload_failure));
			} else {
				holder.delete.setVisibility(View.VISIBLE);
				holder.button.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(getContext().getString(
						R.string.upload_waiting_format));
			}
		}
		// Listeners are bound again on each call so a recycled row acts on the id it now shows;
		// each listener captures the final momentId.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion is left to the Handler's owner: the message carries what 100 and the id
				// as its obj.
				handler.sendMessage(handler.obtainMessage(100, momentId));
			}
		});
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startUpload runs before refresh, so the redraw queries the manager after the
				// upload call.
				UploadManager.getInstance().startUpload(momentId);
				refresh();
			}
		});
		return convertView;
	}

	/**
	 * notifyDataSetChanged is posted rather than called, so it runs later on the Handler's thread
	 * after the click handler returns, and every visible row is bound again.
	 */
	private void refresh() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
}
