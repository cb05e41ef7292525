/*
 * Plays one mp4 from external storage in a VideoView with standard media controls, rotating with
 * the device sensor. The caller's activity extra picks the folder and the name extra picks the
 * file, while the header back button only finishes.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;

import java.io.File;

public class ShowVideoActivity extends Activity{

	private VideoView videoView;
	private HeaderButtonView video_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showvideo);
		//change orientation setting
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		videoView=(VideoView)findViewById(R.id.showvideo);
		video_back=(HeaderButtonView)findViewById(R.id.headerBackButton);
		video_back.setOnClickListener(new video_back_Click());
		
		Intent intent=getIntent();

		MediaController mc=new MediaController(this);
		videoView.setMediaController(mc);
		String activity=intent.getStringExtra("activity");
		// A missing activity extra becomes empty, so the equals check below cannot throw and falls
		// through to the video folder.
		if(activity == null){
			activity = "";
		}
		String path;
		
		// From FolderActivity, a name of clip1 resolves to <storage>/runninglivecamera/clip1.mp4.
		// Any other caller gets <storage>/runninglivecamera/video/clip1.mp4, and a missing name
		// yields null.mp4.
		if(activity.equals("FolderActivity")){
			File  sdcardDir =Environment.getExternalStorageDirectory();
			path=sdcardDir.getPath() + "/runninglivecamera/"+ intent.getStringExtra("name")+ ".mp4";
		}else{
			File  sdcardDir =Environment.getExternalStorageDirectory();
			path=sdcardDir.getPath() + "/runninglivecamera/video/"+ intent.getStringExtra("name")+ ".mp4";
		}
		
		
		Log.e("path==>", path);
		videoView.setVideoPath(path);
		videoView.requestFocus();
		videoView.start();
	}
	class video_back_Click implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			finish();
		}
		
	}
}
