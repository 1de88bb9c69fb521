/*
 * Shows one story item full screen, either as a zoomable photo or as a video fetched through
 * ImageLoader. setSource must be called before the fragment resumes, because onResume reads
 * mediaType and url to choose which view to show. Any other media type leaves both the image and
 * the video hidden. A single tap on the photo, or the end of video playback, asks a hosting
 * StoryShowActivity to hide this fragment.
 */
package com.callarel.vida.v2.activities;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.callarel.util.BitmapUtil;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.image.ImageListener;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.widget.MutilTouchImageView;

import java.io.File;

public class StoryDetailFragment extends Fragment {

	private ProgressBar progressBar;
	private MutilTouchImageView imageView;
	private VideoView videoView;
	
	private int mediaType;
	private String url;
	
	/**
	 * Stores the source to be read on the next onResume; it is not applied to the views here.
	 */
	public void setSource(int mediaType, String url) {
		this.mediaType = mediaType;
		this.url = url;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_detail, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		
		imageView = (MutilTouchImageView) view.findViewById(R.id.image);
		imageView.setSingleTapListener(new MutilTouchImageView.OnSingleTapListener() {
			@Override
			public void onSingleTap() {
				if (getActivity() instanceof StoryShowActivity) {
					((StoryShowActivity) getActivity()).hideMediaFragment();
				}
			}
		});

    videoView = (VideoView) view.findViewById(R.id.video);
    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        if (getActivity() instanceof StoryShowActivity) {
          ((StoryShowActivity) getActivity()).hideMediaFragment();
        }
      }
    });
		// The progress bar stays visible until the player is prepared, which covers both the
		// download and the buffering time.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);
			}
		});
		// Returning true consumes every touch on the root view, so taps do not pass through to
		// views beneath the fragment.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		return view;
	}
	
	@Override
	public void onResume() {
		// onResume runs on every resume, so the photo is decoded again, or the video is preloaded
		// and started again, each time the fragment returns to the foreground.
		super.onResume();
		// media type 1 is a photo, 3 is a video
		if (mediaType == 1) {
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			// The photo is read directly from ImageLoader's cache file. If decoding yields null,
			// the image view stays empty with the progress bar already hidden.
			File file = ImageLoader.getInstance().getCacheFile(url);
			Bitmap bitmap = BitmapUtil.decodeFile(file);
			if (bitmap != null) {
				imageView.setImageBitmapResetBase(bitmap, true, true);
			}
		} else if (mediaType == 3) {
			// preload fetches the video into the cache; the completion callback then plays it from
			// the cache file for the returned path.
			ImageLoader.getInstance().preload(url, new ImageListener() {
				
				@Override
				public void onLoadingStarted() {
				}
				
				@Override
				public void onLoadingComplete(String path, Bitmap bitmap) {
					// The callback can arrive after the fragment is detached, so it returns early
					// when there is no activity to build a MediaController from.
					if (getActivity() == null) {
						return;
					}
					videoView.setVisibility(View.VISIBLE);
					MediaController mediaController = new MediaController(getActivity());
					videoView.setMediaController(mediaController);
					videoView.setZOrderMediaOverlay(true);
					File file = ImageLoader.getInstance().getCacheFile(path);
					videoView.setVideoPath(file.getAbsolutePath());
					videoView.requestFocus();
					videoView.start();
				}
				
				@Override
				public void onLoadingFailed() {
					// On failure only the spinner is hidden and a toast shown; the video view
					// stays hidden.
					progressBar.setVisibility(View.GONE);
					MessageUtils.showToast(R.string.v2_story_show_download_video_fail);
				}
			});
		}
	}
}
