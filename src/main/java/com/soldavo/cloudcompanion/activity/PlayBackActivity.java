/*
 * Shows the video recordings stored on a camera reached at an IP address, two server folders per
 * page, and lets the user play or download each one. On start it asks the camera for its folder
 * list, then asks for the files of the two folders on the current page, one after the other, and
 * fills the list from the folder and file names found in each response body. The item list, the
 * folder-path list and the file-name list stay in the same order, so one list position selects the
 * same recording in all three. Downloads go into a folder on external storage, and their progress
 * comes back through a Handler that updates the matching list row.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.ActionButtonView;
import com.soldavo.cloudcompanion.component.AdapterList;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.component.Mp4Download;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PlayBackActivity extends Activity {

    private HeaderButtonView _backButton, _downloadedButton; // header buttons
    private ActionButtonView _prePage, _nextPage; // pager buttons
    private TextView _textPage; // current page label

    private ListView _listVideo; // video list
    private AdapterList _videoListAdapter; // video list adapter
    /**
     * One map per row, keyed by the names the adapter binds: "img", "path", "name", "progress" and
     * "download".
     */
    private ArrayList<HashMap<String, Object>> _videoListItem; // video item data

    private ArrayList<String> _videoFolders = new ArrayList<String>(); // folder data
    /**
     * _videoFoldersPath and _videoFiles are parallel lists: entry i of each names the folder and
     * the file of list row i. Both are cleared at the start of each page load.
     */
    private ArrayList<String> _videoFoldersPath = new ArrayList<String>(); // record's folder name
    private ArrayList<String> _videoFiles = new ArrayList<String>(); // record's file name

    private String _ip; // ip
    private String _psk; // password

    private ProgressDialog _progressDialog; // progress dialog
    /**
     * Static and set by createSDCardDir. The download click handler builds target file paths under
     * this folder and checks them against it.
     */
    public static String videofile_path = ""; // record save path

    private int _downloadPos = 0; // download position

    int value = 0;

    // downloaded button click
    View.OnClickListener _downloadedButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(PlayBackActivity.this, DownloadVideoActivity.class);
            startActivity(intent);
        }
    };

    // download state messages; values from 4100 on carry the progress of item (what - 4100)
    private Handler videoHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes 4097 to 4099 are only logged. Every other code falls to the default
            // branch as a progress update.
            switch (msg.what) {
                case 4097:
                    Log.e("MediaPlayer==>", "start...");
                    break;

                case 4098:
                    Log.e("MediaPlayer==>", "completion...");
                    break;

                case 4099:
                    Log.e("MediaPlayer==>", "fail...");
                    break;

                default:
                    // The cast unboxes msg.obj, so progress messages must carry an Integer. For
                    // example, what = 4103 with obj 40 sets the progress of row 3 to 40.
                    updateProgress(msg.what - 4100, (int) msg.obj);
                    Log.e("MediaPlayer==>", "completed==" + (int) msg.obj);
                    break;
            }

        }
    };


    // pre page
    View.OnClickListener _prePageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The page label, in the form "current/last", is the only place the page state is
            // kept, so it must hold two integers before this runs. getFolders sets it.
            String[] _text = _textPage.getText().toString().split("/");
            int cur_index = Integer.parseInt(_text[0]);
            int last_index = Integer.parseInt(_text[1]);
            if (cur_index > 1) {
                cur_index--;
                _videoListItem.clear();
                _videoListAdapter.notifyDataSetChanged();
                _progressDialog = ProgressDialog.show(PlayBackActivity.this, "", getString(R.string.get_video_list), true);
                // Each page starts at folder (page - 1) * 2. For example, going back to page 2
                // loads folders from index 2.
                getVideos((cur_index - 1) * 2);
                _textPage.setText(cur_index + "/" + last_index);
            }
        }
    };

    // next page
    View.OnClickListener _nextPageClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String[] _text = _textPage.getText().toString().split("/");
            int cur_index = Integer.parseInt(_text[0]);
            int last_index = Integer.parseInt(_text[1]);
            if (cur_index < last_index) {
                cur_index++;
                _videoListItem.clear();
                _videoListAdapter.notifyDataSetChanged();
                _progressDialog = ProgressDialog.show(PlayBackActivity.this, "", getString(R.string.get_video_list), true);
                // Moving from page 2 to page 3 loads folders starting at index 4. The label is set
                // right away, before the asynchronous load finishes.
                getVideos((cur_index - 1) * 2);
                _textPage.setText(cur_index + "/" + last_index);
            }
        }
    };


    /**
     * Index of the folder whose response is expected next. getVideos uses its parity to decide
     * when both folders of a page have been loaded.
     */
    int _videoIndex = 0;
    // list view item click
    AdapterView.OnItemClickListener _listVideoClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String path = _videoListItem.get(position).get("path").toString();
            String name = _videoListItem.get(position).get("name").toString();
            Log.e("path==>", path);
            Log.e("name==>", name);
            Intent intent = new Intent();
            // The whole page's folder and file lists go to the player together with the clicked
            // position. This works because rows were added in the same order as these lists. The
            // logged path and name are not passed on.
            intent.putStringArrayListExtra("path", _videoFoldersPath);
            intent.putStringArrayListExtra("name", _videoFiles);
            intent.putExtra("position", position);
            intent.putExtra("ip", _ip);
            intent.setClass(PlayBackActivity.this, PlayVideoActivity.class);
            startActivity(intent);
        }
    };

    String liveCameraDir = "/runninglivecamera";
    String liveCameraVideoDir = "/runninglivecamera/video";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);

        _backButton = (HeaderButtonView) findViewById(R.id.headerBackButton);
        _backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 16 is returned both here and in onBackPressed, so the calling
                // activity sees the same result however this screen is closed.
                setResult(16);
                finish();
            }
        });

        _downloadedButton = (HeaderButtonView) findViewById(R.id.downlaodedButton);
        _downloadedButton.setOnClickListener(_downloadedButtonClick);

        _listVideo = (ListView) findViewById(R.id.listVideo);
        _prePage = (ActionButtonView) findViewById(R.id.prePage);
        _prePage.setOnClickListener(_prePageClick);
        _textPage = (TextView) findViewById(R.id.textPage);
        _nextPage = (ActionButtonView) findViewById(R.id.nextPage);
        _nextPage.setOnClickListener(_nextPageClick);

        _videoListItem = new ArrayList<HashMap<String, Object>>();
        _videoListAdapter = new AdapterList(PlayBackActivity.this, _videoListItem, R.layout.get_video_list_item,
                new String[]{"img", "path", "name", "progress", "download"}, new int[]{R.id.Video_img,
                R.id.Video_path, R.id.Video_name, R.id.Video_progress, R.id.Video_download});
        _listVideo.setAdapter(_videoListAdapter);
        _listVideo.setOnItemClickListener(_listVideoClick);

        _videoListAdapter.setOnDownloadClickListener(new AdapterList.OnDownloadClickListener() {
            @Override
            public void onDownloadClicked(int _position) {
                _downloadPos = _position;
                final String url = "http://" + _ip + "/link/" + _videoFoldersPath.get(_position) + "/"
                        + _videoFiles.get(_position);
                final String filePath = videofile_path + "/" + _videoFiles.get(_position);
                // The file name comes from the server. If the name resolves outside the video
                // folder, for example because it contains "../", nothing is downloaded.
                if (!isInVideoFolder(filePath)) {
                    return;
                }
                // The row position goes with the download, so the progress messages it produces
                // can find this row again.
                Mp4Download.downloadMp4ToFile(url, filePath,
                        videoHandler, _position);
            }
        });
        Intent intent = getIntent();
        _ip = intent.getStringExtra("ip");
        _psk = intent.getStringExtra("psk");

        // The dialog stays up until getVideos or a failed request dismisses it.
        _progressDialog = ProgressDialog.show(PlayBackActivity.this, "", getString(R.string.get_video_list), true);
        getFolders();

        // create video folders
        createSDCardDir(liveCameraDir);
        // Both calls set videofile_path to the video subfolder. mkdirs also creates the parent
        // folder if it is missing.
        createSDCardDir(liveCameraVideoDir);
    }

    @Override
    public void onBackPressed() {
        setResult(16);
        finish();
    }

    // get folders
    private void getFolders() {
        // The folder list is filled only from a response with status 200 and type 16. Any other
        // status just dismisses the progress dialog.
        _videoFolders.clear();
        final Lx520 lx520 = new Lx520(_ip, _psk);
        lx520.setOnResultListener(new Lx520.OnResultListener() {
            @Override
            public void onResult(Lx520.Response result) {
                if (result.statusCode == 200) {
                    if (result.type == 16) {
                        // For example, the body "folder":"a" … "folder":"b" yields a and b, in
                        // order.
                        Find_Str(_videoFolders, result.body, "\"folder\":\"", "\"");
                        // two folders per page
                        _textPage.setText("1/" + (_videoFolders.size() / 2 + _videoFolders.size() % 2));
                        getVideos(0);
                    }
                } else {
                    if (_progressDialog != null && _progressDialog.isShowing()) {
                        _progressDialog.dismiss();
                    }
                }
            }
        });
        lx520.Get_Video_Folder_List();
    }

    // get videos of the two folders starting at index
    private void getVideos(int index) {
        if (_videoFolders.size() != 0) {
            _videoFiles.clear();
            _videoFoldersPath.clear();
            // Index is always even, being page offset (page - 1) * 2, so the first response turns
            // it odd.
            _videoIndex = index;
            final Lx520 lx520 = new Lx520(_ip, _psk);
            lx520.setOnResultListener(new Lx520.OnResultListener() {
                @Override
                public void onResult(Lx520.Response result) {
                    if (result.statusCode == 200) {
                        if (result.type == 17) {
                            Find_Str2(_videoFoldersPath, _videoFiles, result.body, "\"folder\":\"", "\"filename\":\"", "\"");

                            // After the first folder's response the index is odd. If a second
                            // folder exists, the same request object fetches it with the same
                            // listener. After that second response the index is even and the rows
                            // are built. With 5 folders and index 4, the index becomes 5, no
                            // second fetch is made, and 5 equals the size, so the rows are built
                            // from the single folder.
                            _videoIndex++;
                            if ((_videoIndex % 2 != 0) && (_videoIndex < _videoFolders.size())) {
                                lx520.Get_Video_List(_videoFolders.get(_videoIndex));
                            }

                            if ((_videoIndex % 2 == 0) || (_videoIndex == _videoFolders.size())) {
                                int _size = _videoFiles.size();
                                // Rows are built from everything collected since the lists were
                                // cleared, so they cover both folders of the page. The ".mp4"
                                // suffix is stripped only from the displayed name.
                                for (int i = 0; i < _size; i++) {
                                    System.out.println("2222222+" + i);
                                    AddVideoListItem(_videoFoldersPath.get(i),
                                            _videoFiles.get(i).replace(".mp4", ""));
                                }
                                if (_progressDialog != null && _progressDialog.isShowing()) {
                                    _progressDialog.dismiss();
                                }
                            }
                        }
                    } else {
                        if (_progressDialog != null && _progressDialog.isShowing()) {
                            _progressDialog.dismiss();
                        }
                    }
                }
            });
            // Starts the chain with the page's first folder. The second folder is requested only
            // from inside the listener.
            lx520.Get_Video_List(_videoFolders.get(index));
        } else if (_progressDialog != null && _progressDialog.isShowing()) {
            // no folders: nothing to fetch
            _progressDialog.dismiss();
        }
    }

    // add video list item
    private void AddVideoListItem(String path, String name) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("img", R.drawable.video_icon);
        map.put("path", path);
        map.put("name", name);
        map.put("download", R.drawable.fullplayer_icon_download3);
        _videoListItem.add(map);
        _videoListAdapter.notifyDataSetChanged();
    }

    // check that a file path resolves to a location inside the video folder
    private boolean isInVideoFolder(String filePath) {
        try {
            // Canonical paths resolve "." and ".." segments and symbolic links before the paths
            // are compared. Adding the separator means a sibling such as "video2" does not count
            // as inside "video". Any IOException counts as outside.
            String base = new File(videofile_path).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // update download progress
    private void updateProgress(int position, int value) {
        // Position is a list row index, worked out by the Handler from the message code.
        _videoListAdapter.changeProgress(position, value);
    }

    /**
     * Collects every substring between keyStr and the following endStr.
     */
    private void Find_Str(ArrayList<String> results, String srcStr, String keyStr, String endStr) {
        int index;
        // After each match, the text is cut at the closing endStr, so the next search starts past
        // the value just taken. A key with no closing endStr ends the loop.
        while ((index = srcStr.indexOf(keyStr)) != -1) {
            int index1 = srcStr.indexOf(endStr, index + keyStr.length());
            if (index1 != -1) {
                String res = srcStr.substring(index + keyStr.length(), index1);
                results.add(res);
                srcStr = srcStr.substring(index1);
            } else {
                break;
            }
        }
    }

    /**
     * Collects pairs of values following keyStr1 and keyStr2, each ended by endStr.
     */
    private void Find_Str2(ArrayList<String> results1, ArrayList<String> results2, String srcStr, String keyStr1,
                           String keyStr2, String endStr) {
        // Each pass takes one keyStr1 value and then one keyStr2 value, both searched from the
        // start of the remaining text. For example, "folder":"d1","filename":"v1.mp4" adds d1 to
        // results1 and v1.mp4 to results2. The text is then cut after the filename value.
        while (true) {
            int index = srcStr.indexOf(keyStr1);
            if (index != -1) {
                int index1 = srcStr.indexOf(endStr, index + keyStr1.length());
                if (index1 != -1) {
                    String res1 = srcStr.substring(index + keyStr1.length(), index1);
                    results1.add(res1);
                } else {
                    break;
                }
            } else {
                break;
            }
            // If keyStr1 matched but no keyStr2 value follows, the loop stops with results1 one
            // entry longer than results2.
            int index2 = srcStr.indexOf(keyStr2);
            if (index2 != -1) {
                int index3 = srcStr.indexOf(endStr, index2 + keyStr2.length());
                if (index3 != -1) {
                    String res2 = srcStr.substring(index2 + keyStr2.length(), index3);
                    results2.add(res2);
                    srcStr = srcStr.substring(index3);
                } else {
                    break;
                }
            } else {
                break;
            }
        }
    }

    // create file path
    private void createSDCardDir(String path) {
        File sdcardDir = Environment.getExternalStorageDirectory();
        // The path is appended directly to the external storage root, so the path argument must
        // begin with "/".
        String pathcat = sdcardDir.getPath() + path;
        File path1 = new File(pathcat);
        if (!path1.exists()) {
            path1.mkdirs();
            // The title changes only when the folder did not already exist.
            setTitle("path ok,path:" + path);
        }
        videofile_path = sdcardDir.getPath() + liveCameraVideoDir;
    }

    // apply the app language saved in preferences
    @Override
    protected void onResume() {
        SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
        Configuration config = getResources().getConfiguration();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Only the stored value "en" selects English. Any other stored value selects the Japanese
        // locale.
        if (sp.getString("appLanguage", null).equals("en")) {
            config.locale = Locale.ENGLISH;
            getResources().updateConfiguration(config, metrics);
        } else {
            config.locale = Locale.JAPAN;
            getResources().updateConfiguration(config, metrics);
        }
        // The locale is updated before super.onResume, so the resources already use the chosen
        // language when the activity resumes.
        super.onResume();
    }

}
