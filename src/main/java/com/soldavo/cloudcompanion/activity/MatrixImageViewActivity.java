/*
 * Shows one image from the runninglivecamera folder on external storage in a MatrixImageView. The
 * file name comes from the intent extra "name" that FolderActivity sends, and the back button
 * closes the screen.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.component.MatrixImageView;

import java.io.File;

public class MatrixImageViewActivity extends Activity {

	private HeaderButtonView video_back;
	private MatrixImageView matrixImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matrix_image_view_activity);

		matrixImageView = (MatrixImageView) findViewById(R.id.matrixImageView);
		video_back = (HeaderButtonView) findViewById(R.id.headerBackButton);
		video_back.setOnClickListener(new video_back_Click());

		Intent intent = getIntent();

		File sdcardDir = Environment.getExternalStorageDirectory();// get DownloadPath
		// The extra must be a bare name with its extension, e.g. "shot.jpeg" gives root +
		// "/runninglivecamera/shot.jpeg".
		String path = sdcardDir.getPath() + "/runninglivecamera/" + intent.getStringExtra("name");
		Log.e("path==>", path);
		// decodeFile returns null when the file is missing or cannot be decoded.
		matrixImageView.setImageBitmap(BitmapFactory.decodeFile(path, null));

	}

	class video_back_Click implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			MatrixImageViewActivity.this.finish();
		}
	}

}
