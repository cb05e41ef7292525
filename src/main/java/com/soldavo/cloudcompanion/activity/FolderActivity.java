/*
 * Lists every entry directly inside the runninglivecamera folder on external storage and chooses a
 * screen from the tapped entry's name: "video" opens DownloadVideoActivity, names ending in
 * ".jpeg" open MatrixImageViewActivity, "data2" does nothing, and anything else opens
 * ShowVideoActivity. Edit and delete work as on the download screen: the text of _downloadedEdit
 * marks the mode and _editCount counts picked rows. On confirmation, each picked entry's path is
 * rebuilt from the folder and its name, removed through DeleteFile, and the folder is read again.
 * onResume applies the saved language before resuming.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.AdapterList;
import com.soldavo.cloudcompanion.component.HeaderButtonView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FolderActivity extends Activity {

	private HeaderButtonView _backButton;
	private TextView _headerText;
	private TextView _downloadedNote;
	private TextView _downloadedEdit;

	private ListView _downloadedListVideo;
	private AdapterList _downloadedVideoListAdapter;
	private ArrayList<HashMap<String, Object>> _downloadedVideoListItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_video);

		_backButton = (HeaderButtonView) findViewById(R.id.headerBackButton);
		_backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The same layout as the download screen; only the header text, set below, tells the two
		// screens apart.
		_headerText = (TextView) findViewById(R.id.headerText);

		_downloadedNote = (TextView) findViewById(R.id.downloadedNote);

		_downloadedEdit = (TextView) findViewById(R.id.downloadedEdit);
		_downloadedEdit.setOnClickListener(_downloadedEditClick);

		_headerText.setText(R.string.folder);

		_downloadedListVideo = (ListView) findViewById(R.id.downloadedlistVideo);
		_downloadedVideoListItem = new ArrayList<HashMap<String, Object>>();
		_downloadedVideoListAdapter = new AdapterList(this,
				_downloadedVideoListItem, R.layout.saved_video_list_item,
				new String[] { "img", "path", "name", "edit" }, new int[] {
						R.id.Video_img, R.id.Video_path, R.id.Video_name,
						R.id.Video_edit });

		_downloadedListVideo.setAdapter(_downloadedVideoListAdapter);
		_downloadedListVideo.setOnItemClickListener(_downloadedVideoListClick);

		// No folder is created here; if runninglivecamera is missing, getFiles finds nothing and
		// shows the empty note.
		File sdcardDir = Environment.getExternalStorageDirectory();//DOwnload path
		getFiles(sdcardDir.getPath() + "/runninglivecamera");//initialize

	}

	// video file load
	private void getFiles(String folderPath) {
		// Names are kept whole, with their extensions, so the tap handler can check for ".jpeg"
		// and the delete handler can rebuild the path from the name alone.
		_downloadedVideoListItem.clear();//初始化 list
		File file = new File(folderPath);
		File[] files = file.listFiles();
		int mFileSize = files == null ? 0 : files.length;
		String name = "";
		if (files != null) {
			for (int i = 0; i < mFileSize; i++) {
				file = new File(files[i].getAbsolutePath());
				name = file.getName();
				AddDownloadedVideoListItem(file.getAbsolutePath(), name); // path,name
			}
		}

		if (mFileSize == 0) {
			_downloadedNote.setVisibility(View.VISIBLE);
		} else {
			_downloadedNote.setVisibility(View.GONE);
		}
	}

	// list preparation
	private void AddDownloadedVideoListItem(String path, String name) {
		// The keys must match the array given to AdapterList in onCreate.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("img", R.drawable.dl_downloaded_directory);
		map.put("path", path);
		map.put("name", name);
		map.put("edit", R.drawable.nochoose);
		_downloadedVideoListItem.add(map);
		_downloadedVideoListAdapter.notifyDataSetChanged();
	}

	// video IMG 点击函数
	AdapterView.OnItemClickListener _downloadedVideoListClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			String name = _downloadedVideoListItem.get(position).get("name").toString();//ファイル名の読み込み
			Log.e("name==>", name);
			// The last five characters of the name (all of a shorter one), e.g. "shot.jpeg" gives ".jpeg".
			Log.e("name==>", name.substring(Math.max(name.length() - 5, 0), name.length())); //".jpeg"
			// startsWith because the button may carry a "(n)" count after the delete string.
			if (_downloadedEdit
					.getText()
					.toString()
					.startsWith(
							getApplication().getString(R.string.downloaded_video_delete))) {
				// The mark is read before setEditImage changes it, so picking a row raises the
				// count and unpicking it lowers it.
				if (_downloadedVideoListAdapter.getEditImage(position)) { //Image with selected
					_editCount--;
				} else {
					_editCount++;
				}
				_downloadedVideoListAdapter.setEditImage(position);
				// E.g. after one pick the button reads the delete string + "(1)".
				_downloadedEdit.setText(getApplication().getString(R.string.downloaded_video_delete) + "("+
                        _editCount + ")");
				
			} else {

				// 点击函数
				if (name.equals("video")) {//name === video
					Intent intent = new Intent(); //screen transition
					intent.setClass(FolderActivity.this,
							DownloadVideoActivity.class);
					startActivity(intent);
				} else if (name.endsWith(".jpeg")) { //name == .jpeg
					Intent intent = new Intent();
					intent.putExtra("name", name);
					intent.setClass(FolderActivity.this, MatrixImageViewActivity.class);
					startActivity(intent);
				} else {
					// anything but "data2" is played as a video
					if(!name.equals("data2")) {
						Intent intent = new Intent();
						// The ".mp4" is removed from the name, and the extra "activity" names this
						// screen as the caller; the download screen sends no such extra.
						intent.putExtra("name", name.replace(".mp4",""));
						intent.putExtra("activity","FolderActivity");
						intent.setClass(FolderActivity.this, ShowVideoActivity.class);
						startActivity(intent);
					}
				}
			}
		}
	};

	/**
	 * Counts the picked rows; the edit button leaves delete mode when this is 0 and opens the
	 * dialog otherwise.
	 */
	private int _editCount = 0;
	/**
	 * The three button states are the same as on the download screen: enter delete mode, leave it
	 * when nothing is picked, or ask for confirmation.
	 */
	View.OnClickListener _downloadedEditClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (_downloadedEdit
					.getText()
					.toString()
					.equals(getApplication().getString(
							R.string.downloaded_video_edit))) {
				_editCount = 0;
				_downloadedEdit.setTextColor(0xffff0000);
				_downloadedEdit.setText(getApplication().getString(
						R.string.downloaded_video_delete));
				_downloadedVideoListAdapter.setVisible(true);
			} else if (_downloadedEdit
					.getText()
					.toString()
					.startsWith(
							getApplication().getString(
									R.string.downloaded_video_delete))) {
				
				if (_editCount == 0) {
					_downloadedEdit.setTextColor(0xff000000);
					_downloadedEdit.setText(getApplication().getString(
							R.string.downloaded_video_edit));
					_downloadedVideoListAdapter.clearEditImage();
					_downloadedVideoListAdapter.setVisible(false);
				} else {
					// delete video
					final Dialog deleteDialog = new Dialog(
							FolderActivity.this, R.style.myDialogTheme);
					LayoutInflater delete_Dialog_inflater = getLayoutInflater();
					View delete_Dialog_admin = delete_Dialog_inflater.inflate(
							R.layout.delete_admin, (ViewGroup) findViewById(R.id.delete_admin1));
					TextView device_delete_admin_title = (TextView) delete_Dialog_admin
							.findViewById(R.id.del_title);

					TextView device_delete_admin_note = (TextView) delete_Dialog_admin
							.findViewById(R.id.del_note);

					TextView device_delete_admin_ok = (TextView) delete_Dialog_admin
							.findViewById(R.id.del_ok_btn);
					TextView device_delete_admin_cancel = (TextView) delete_Dialog_admin
							.findViewById(R.id.del_cancel_btn);
					device_delete_admin_title
							.setText(R.string.downloaded_video_delete_title);
					device_delete_admin_note
							.setText(R.string.downloaded_video_delete_note);
					device_delete_admin_ok
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Marks are read for every row before clearEditImage runs
									// below.
									for (int i = 0; i < _downloadedVideoListItem
											.size(); i++) {
										if (_downloadedVideoListAdapter
												.getEditImage(i)) {
											// Create File
											File sdcardDir = Environment
													.getExternalStorageDirectory();
											// The path is rebuilt from the whole name, e.g.
											// "a.mp4" gives root + "/runninglivecamera/a.mp4";
											// picking "video" removes that folder and everything
											// in it.
											File file = new File(
													sdcardDir.getPath()
													+ "/runninglivecamera/"
											+ _downloadedVideoListItem
													.get(i).get("name")
											.toString());
                       //delete file
                       DeleteFile(file);
										}
									}
									//状態を元に戻す
									_editCount = 0;
									_downloadedEdit.setTextColor(0xff000000);
									_downloadedEdit
											.setText(getApplication()
													.getString(
															R.string.downloaded_video_edit));
									_downloadedVideoListAdapter
											.clearEditImage();
									_downloadedVideoListAdapter
											.setVisible(false);
                   // list をクリアして、もう一回読み込む
									_downloadedVideoListItem.clear();
									// The same folder as in onCreate is read again so the deleted
									// entries disappear.
									File sdcardDir = Environment
											.getExternalStorageDirectory();
									getFiles(sdcardDir.getPath()
											+ "/runninglivecamera");
									_downloadedVideoListAdapter
											.notifyDataSetChanged();
									deleteDialog.dismiss();
								}
							});

					device_delete_admin_cancel
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// 状態を元に戻す
									_editCount = 0;
									_downloadedEdit.setTextColor(0xff000000);
									_downloadedEdit
											.setText(getApplication()
													.getString(
															R.string.downloaded_video_edit));
									_downloadedVideoListAdapter
											.clearEditImage();
									_downloadedVideoListAdapter
											.setVisible(false);
									deleteDialog.dismiss();
								}
							});
					// Only the OK and Cancel buttons close the dialog, not a tap outside it.
					deleteDialog.setCanceledOnTouchOutside(false);
					deleteDialog.setContentView(delete_Dialog_admin);
					deleteDialog.show();
				}
			}
		}
	};
	// 废除video
	public void DeleteFile(File file) {
		// Depth first: the contents of each folder are removed before the folder itself, and the
		// delete results are not checked.
		if (file.exists()) {// 判断文件是否存在
			if (file.isFile()) {// 判断是否是文件
				file.delete();// 删除文件
			} else if (file.isDirectory()) {// 否则如果它是一个目录
				File files[] = file.listFiles();// 声明目录下所有的文件 files[];
				if (files == null || files.length == 0) {
					file.delete();
				} else {
					for (File f : files) {// 遍历目录下所有的文件
						DeleteFile(f);// 把每个文件用这个方法进行迭代
					}
					file.delete();// 删除文件夹
				}
			}
		}
	}
	//en/ja onResume method
	@Override
	protected void onResume() {
		// An "appLanguage" of "en" gives English and any other value gives Japanese, set before
		// super.onResume.
		SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);

		Configuration config = getResources().getConfiguration();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (sp.getString("appLanguage", null).equals("en")) {
			// change english
			config.locale = Locale.ENGLISH;
			getResources().updateConfiguration(config, dm);
		} else {
			// change japanaese
			config.locale = Locale.JAPAN;
			getResources().updateConfiguration(config, dm);
		}
		super.onResume();
	}
}
