/*
 * Lists the entries of the video folder on external storage and lets the user open one in
 * ShowVideoActivity or pick several and delete them. onCreate binds an AdapterList to
 * _downloadedVideoListItem, creates the folders through createSDCardDir (which also sets the
 * static videofile_path), and then calls getFiles to fill the rows. The text of _downloadedEdit
 * works as the mode flag: while it starts with the delete string, row taps toggle a selection
 * counted in _editCount, and otherwise they open the video. Confirming the dialog removes each
 * selected row's path through DeleteFile, leaves delete mode and rereads the folder.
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

public class DownloadVideoActivity extends Activity {
	
	/**
	 * Static, so every instance and any other class share one value; it is empty until
	 * createSDCardDir runs.
	 */
	public static String videofile_path = "";
	private HeaderButtonView _backButton;

	private TextView _downloadedNote;
	private TextView _downloadedEdit;

	private ListView _downloadedListVideo;
	private AdapterList _downloadedVideoListAdapter;
	private ArrayList<HashMap<String, Object>> _downloadedVideoListItem;
	
	/**
	 * Both paths begin with "/" because they are appended directly to the storage root path, e.g.
	 * root + "/runninglivecamera/video".
	 */
	String liveCameraDir = "/runninglivecamera";
    String liveCameraVideoDir = "/runninglivecamera/video";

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

		_downloadedNote = (TextView) findViewById(R.id.downloadedNote);

		_downloadedEdit = (TextView) findViewById(R.id.downloadedEdit);
		_downloadedEdit.setOnClickListener(_downloadedEditClick);

		_downloadedListVideo = (ListView) findViewById(R.id.downloadedlistVideo);
		_downloadedVideoListItem = new ArrayList<HashMap<String, Object>>();
		// Keys and view ids pair by position ("img" to Video_img, "path" to Video_path and so on),
		// so every row map needs all four keys. The adapter holds this same list, so later clear
		// and add calls change what it shows once it is notified.
		_downloadedVideoListAdapter = new AdapterList(this,
				_downloadedVideoListItem, R.layout.saved_video_list_item,
				new String[] { "img", "path", "name", "edit" }, new int[] {
						R.id.Video_img, R.id.Video_path, R.id.Video_name,
						R.id.Video_edit });

		_downloadedListVideo.setAdapter(_downloadedVideoListAdapter);
		_downloadedListVideo.setOnItemClickListener(_downloadedVideoListClick);

		// Order matters: the parent folder is made before the video subfolder. Each call also sets
		// videofile_path, so getFiles below gets the storage root plus liveCameraVideoDir, not the
		// initial empty string.
		createSDCardDir(liveCameraDir);
        createSDCardDir(liveCameraVideoDir);
        
		// 該当パスファイルのリストを読み込む
		getFiles(videofile_path);

	}

	/**
	 * Whatever path is passed, videofile_path is always set to root + liveCameraVideoDir. The
	 * title changes only when the folder was missing and mkdirs ran, and that result is not
	 * checked.
	 */
	private void createSDCardDir(String path) {
		// sdcard bashパス
		File sdcardDir = Environment.getExternalStorageDirectory();

		String pathcat = sdcardDir.getPath() + path;
		// アフターpathセット
		File path1 = new File(pathcat);
		// 確認
		if (!path1.exists()) {
			// 適切な創建
			path1.mkdirs();
			// title
			this.setTitle("path ok,path:" + path);
		}
		// 保存videoパス
		videofile_path = sdcardDir.getPath() + liveCameraVideoDir;
	}

	/**
	 * Rebuilds all rows from every entry in folderPath, subfolders included, in listFiles order.
	 * listFiles returns null for a missing or unreadable folder; mFileSize is then 0, no rows are
	 * added and the empty note is shown.
	 */
	private void getFiles(String folderPath) {
		_downloadedVideoListItem.clear();
		File file = new File(folderPath);
		File[] files = file.listFiles();
		int mFileSize = files == null ? 0 : files.length;
		String name = "";
		if (files != null) {
			for (int i = 0; i < mFileSize; i++) {
				file = new File(files[i].getAbsolutePath());
				name = file.getName();
				// String.replace strips every ".mp4" in the name, so "a.mp4" shows as "a". The
				// delete handler takes the row's path instead.
				name = name.replace(".mp4", "");
				AddDownloadedVideoListItem(file.getAbsolutePath(), name);
			}
		}

		// The note is visible exactly when the folder had no entries.
		if (mFileSize == 0) {
			_downloadedNote.setVisibility(View.VISIBLE);
		} else {
			_downloadedNote.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Every row starts with the same folder icon and the unselected mark; notifyDataSetChanged
	 * runs after each add, so the list redraws once per entry.
	 */
	private void AddDownloadedVideoListItem(String path, String name) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("img", R.drawable.dl_downloaded_directory);
		map.put("path", path);
		map.put("name", name);
		map.put("edit", R.drawable.nochoose);
		_downloadedVideoListItem.add(map);
		_downloadedVideoListAdapter.notifyDataSetChanged();
	}
	
	// 編集ボタン
	private int _editCount = 0;
	/**
	 * In delete mode a tap moves _editCount by one, in the direction set by the mark read before
	 * setEditImage changes it, and the button shows the count, e.g. two picks give the delete
	 * string + "(2)". Otherwise the row's name, with ".mp4" removed, is sent to ShowVideoActivity
	 * as extra "name".
	 */
	AdapterView.OnItemClickListener _downloadedVideoListClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String name = _downloadedVideoListItem.get(position).get("name")
					.toString();
			Log.e("name==>", name);
				// startsWith rather than equals, because once rows are picked the button text
				// carries a "(n)" suffix.
				if (_downloadedEdit.getText().toString()
					.startsWith(getApplication().getString(R.string.downloaded_video_delete))) {
				//check
				if (_downloadedVideoListAdapter.getEditImage(position)) {
					_editCount--;
				} else {
					_editCount = _editCount + 1;
				}
				_downloadedVideoListAdapter.setEditImage(position);
				
				_downloadedEdit.setText(getApplication().getString(R.string.downloaded_video_delete) + "("+
                        _editCount + ")");

			} else {

				// 点击函数
				Intent intent = new Intent();
				
				intent.putExtra("name", name);
				intent.setClass(DownloadVideoActivity.this,
						ShowVideoActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * The button has three states: the edit text enters delete mode (red text, marks shown); the
	 * delete text with nothing picked returns to edit mode (black text, marks cleared and hidden);
	 * the delete text with picks opens the confirmation dialog.
	 */
	View.OnClickListener _downloadedEditClick = new View.OnClickListener() {
		public void onClick(View v) {
			
			if (_downloadedEdit.getText().toString()
					.equals(getApplication().getString(R.string.downloaded_video_edit))) {
				_editCount = 0;
				_downloadedEdit.setTextColor(0xffff0000);
				_downloadedEdit.setText(getApplication().getString(R.string.downloaded_video_delete));
				_downloadedVideoListAdapter.setVisible(true);
			} else if (_downloadedEdit.getText().toString()
					.startsWith(getApplication().getString(R.string.downloaded_video_delete))) {
				// 这里要判断选中的个数图片改为空 初始化
				if (_editCount == 0) {
					_downloadedEdit.setTextColor(0xff000000);
					_downloadedEdit.setText(getApplication().getString(R.string.downloaded_video_edit));
					_downloadedVideoListAdapter.clearEditImage();
					_downloadedVideoListAdapter.setVisible(false);
				} else {
					// delete video
					final Dialog deleteDialog = new Dialog(
							DownloadVideoActivity.this, R.style.myDialogTheme);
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
									// delete
									for (int i = 0; i < _downloadedVideoListItem
											.size(); i++) {
										if (_downloadedVideoListAdapter
												.getEditImage(i)) {
											// Each selected row keeps its file's full path, as the
											// shown name has ".mp4" taken out.
											File file = new File(
													_downloadedVideoListItem
															.get(i)
															.get("path")
															.toString());

											DeleteFile(file);
										}
									}
									// 中止して、元の状態に回復
									_editCount = 0;
									_downloadedEdit.setTextColor(0xff000000);
									_downloadedEdit.setText(getApplication().getString(R.string.downloaded_video_edit));
									_downloadedVideoListAdapter
											.clearEditImage();
									_downloadedVideoListAdapter
											.setVisible(false);
									// reload the list
									_downloadedVideoListItem.clear();
									getFiles(videofile_path);
									_downloadedVideoListAdapter
											.notifyDataSetChanged();
									deleteDialog.dismiss();
								}
							});

					device_delete_admin_cancel
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									_editCount = 0;
									_downloadedEdit.setTextColor(0xff000000);
									_downloadedEdit.setText(getApplication().getString(R.string.downloaded_video_edit));
									_downloadedVideoListAdapter
											.clearEditImage();
									_downloadedVideoListAdapter
											.setVisible(false);
									deleteDialog.dismiss();
								}
							});
					deleteDialog.setCanceledOnTouchOutside(false);
					deleteDialog.setContentView(delete_Dialog_admin);
					deleteDialog.show();
				}
			}
		}
	};

	// ファイル・フォルダの削除
	public void DeleteFile(File file) {
		// Removes a file, or a folder depth first: each child is deleted before its folder,
		// because a folder that still has entries cannot be deleted. The delete results are not
		// checked, so any entry that remains shows up again when getFiles rereads the folder.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				if (files == null || files.length == 0) {
					file.delete();
				} else {
					for (File f : files) {
						DeleteFile(f);
					}
					file.delete();
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		// An "appLanguage" of "en" selects English and any other value selects Japanese. This runs
		// before super.onResume, so later getString calls, such as the ones the edit button's text
		// is compared with, resolve in that locale.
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
