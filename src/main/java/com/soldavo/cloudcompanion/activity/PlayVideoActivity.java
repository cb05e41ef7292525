/*
 * Reads the ip, two parallel string lists and a position from the intent, builds one HTTP URL from
 * them, and hands it to a VideoView with standard media controls. The back button finishes the
 * screen.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;

import java.util.ArrayList;

/**
 * Plays one video from the car's SD card: http://ip/link/<path[position]>/<name[position]>.
 */
public class PlayVideoActivity extends Activity {

	private VideoView _videoView;
	private HeaderButtonView _backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showvideo);
		_videoView = (VideoView) findViewById(R.id.showvideo);
		_backButton = (HeaderButtonView) findViewById(R.id.headerBackButton);
		_backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent = getIntent();
		ArrayList<String> paths = intent.getStringArrayListExtra("path");
		ArrayList<String> names = intent.getStringArrayListExtra("name");
		int position = intent.getIntExtra("position", 0);
		String url = "http://" + intent.getStringExtra("ip") + "/link/" + paths.get(position) + "/"
				+ names.get(position);

		// MediaController adds the play, pause and seek bar over the video.
		_videoView.setMediaController(new MediaController(this));
		_videoView.setVideoPath(url);
		_videoView.requestFocus();
		// VideoView starts playback once the stream is prepared, so start can be called straight
		// after setVideoPath.
		_videoView.start();
	}
}
