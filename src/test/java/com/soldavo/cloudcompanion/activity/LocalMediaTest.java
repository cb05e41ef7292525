/*
 * Exercises the screens that work on files under runninglivecamera in external storage: the
 * downloaded-video list, the folder browser reached from settings, help, and the language flags.
 * Tests create small files with mk, launch a screen, then move on by building each next activity
 * from the intent the previous one started. Rows are found and tapped by their name entry, and
 * names returns them sorted, so list order does not matter. Deletion goes through the header edit
 * button, which toggles between edit and delete modes, and the confirmation dialog's buttons.
 */
package com.soldavo.cloudcompanion.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.AdapterList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
	/**
	 * Folder runninglivecamera under external storage; every test file is created beneath it.
	 */
	private File _top;

	@Before
	public void setUp() {
		// English is stored first so the header texts compare as Edit and Delete.
		prefs().edit().putString("appLanguage", "en").commit();
		_top = new File(Environment.getExternalStorageDirectory(), "runninglivecamera");
	}

	// Downloaded videos: listed without ".mp4", a tap plays it, two selected rows are deleted and the list reloads.
	@Test
	public void downloadedVideosPlayAndDelete() throws Exception {
		mk("video/a.mp4");
		mk("video/b.mp4");
		mk("video/c.mp4");
		Activity d = launch(DownloadVideoActivity.class);
		// Listed names drop the .mp4 extension.
		assertEquals("[a, b, c]", names(d));
		tap(d, "b");
		Activity s = go(d, ShowVideoActivity.class);
		assertEquals("b", s.getIntent().getStringExtra("name"));
		assertEquals(new File(_top, "video/b.mp4").getPath(), shadowOf((VideoView) s.findViewById(R.id.showvideo)).getVideoPath());
		// The first click enters selection mode, where taps select rows instead of opening them;
		// the second click asks for confirmation.
		edit(d).performClick();
		tap(d, "a");
		tap(d, "c");
		edit(d).performClick();
		dialog(R.id.del_ok_btn);
		assertFalse(new File(_top, "video/a.mp4").exists() || new File(_top, "video/c.mp4").exists());
		assertEquals("[b]", names(d));
		assertEquals("Edit", edit(d).getText().toString());
	}

	// Edit/delete modes, the count in the header, an empty selection and cancel delete nothing.
	@Test
	public void editModesAndCount() throws Exception {
		mk("video/a.mp4");
		mk("video/b.mp4");
		Activity d = launch(DownloadVideoActivity.class);
		edit(d).performClick();
		assertEquals("Delete", edit(d).getText().toString());
		edit(d).performClick();
		assertEquals("Edit", edit(d).getText().toString());
		// Toggling with nothing selected opens no dialog.
		assertNull(ShadowDialog.getLatestDialog());
		edit(d).performClick();
		tap(d, "a");
		tap(d, "b");
		assertEquals("Delete(2)", edit(d).getText().toString());
		// Tapping a selected row unselects it and tapping again reselects it, so the count goes 2,
		// 1, 2.
		tap(d, "b");
		assertEquals("Delete(1)", edit(d).getText().toString());
		tap(d, "b");
		assertEquals("Delete(2)", edit(d).getText().toString());
		// Taps in selection mode start no activity.
		assertNull(shadowOf(d).getNextStartedActivity());
		edit(d).performClick();
		dialog(R.id.del_cancel_btn);
		assertEquals("Edit", edit(d).getText().toString());
		assertEquals("[a, b]", names(d));
		assertTrue(new File(_top, "video/a.mp4").exists() && new File(_top, "video/b.mp4").exists());
		AdapterList a = (AdapterList) list(d).getAdapter();
		// Cancel leaves no row marked as selected.
		assertFalse(a.getEditImage(0) || a.getEditImage(1));
	}

	// Folder browser from the settings screen: video folder, image viewer, video player, delete of a folder with its contents.
	@Test
	public void folderBrowser() throws Exception {
		mk("video/v.mp4");
		mk("shot.jpeg");
		mk("clip.mp4");
		mk("older/x.mp4");
		mk("older/sub/y.mp4");
		// Nested and empty subfolders check that deleting older removes its whole tree.
		new File(_top, "older/empty").mkdirs();
		Activity st = launch(SettingActivity.class);
		st.findViewById(R.id.folderButton).performClick();
		Activity f = go(st, FolderActivity.class);
		// The folder browser lists the top folder's entries by full name, extensions kept.
		assertEquals("[clip.mp4, older, shot.jpeg, video]", names(f));
		tap(f, "video");
		// Tapping video opens DownloadVideoActivity, whose rows drop the extension.
		assertEquals("[v]", names(go(f, DownloadVideoActivity.class)));
		tap(f, "shot.jpeg");
		Activity m = go(f, MatrixImageViewActivity.class);
		assertEquals("shot.jpeg", m.getIntent().getStringExtra("name"));
		assertNotNull(((ImageView) m.findViewById(R.id.matrixImageView)).getDrawable());
		tap(f, "clip.mp4");
		Activity s = go(f, ShowVideoActivity.class);
		// The name passed on loses .mp4, while the player path keeps the full file path.
		assertEquals("clip", s.getIntent().getStringExtra("name"));
		assertEquals(new File(_top, "clip.mp4").getPath(), shadowOf((VideoView) s.findViewById(R.id.showvideo)).getVideoPath());
		edit(f).performClick();
		tap(f, "older");
		tap(f, "shot.jpeg");
		edit(f).performClick();
		dialog(R.id.del_ok_btn);
		assertFalse(new File(_top, "older").exists() || new File(_top, "shot.jpeg").exists());
		assertEquals("[clip.mp4, video]", names(f));
	}

	// The folder browser's name-to-screen dispatch, names shorter than ".jpeg" too; in delete mode "video" is selected,
	// and deleting it removes its tree.
	@Test
	public void folderDispatch() throws Exception {
		// data2 and ab have no extension, ab being shorter than .jpeg, and pic.png is not a jpeg.
		mk("data2");
		mk("pic.png");
		mk("ab");
		mk("video/a/b.mp4");
		Activity f = launch(FolderActivity.class);
		tap(f, "data2");
		// data2 opens nothing, while ab opens a screen carrying its name.
		assertNull(shadowOf(f).getNextStartedActivity());
		tap(f, "ab");
		assertEquals("ab", shadowOf(f).getNextStartedActivity().getStringExtra("name"));
		tap(f, "pic.png");
		Intent i = shadowOf(f).getNextStartedActivity();
		// pic.png is sent to ShowVideoActivity with the activity extra FolderActivity.
		assertEquals(ShowVideoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("pic.png", i.getStringExtra("name"));
		assertEquals("FolderActivity", i.getStringExtra("activity"));
		edit(f).performClick();
		tap(f, "video");
		// In delete mode, tapping video selects it instead of opening it.
		assertNull(shadowOf(f).getNextStartedActivity());
		edit(f).performClick();
		dialog(R.id.del_ok_btn);
		assertFalse(new File(_top, "video").exists());
		assertEquals("[ab, data2, pic.png]", names(f));
	}

	// Settings screen: Japanese flag, help (text, back), close.
	@Test
	public void settingsScreen() throws Exception {
		Activity st = launch(SettingActivity.class);
		st.findViewById(R.id.imageBtn_changeLanguage_JA).performClick();
		assertEquals("ja", prefs().getString("appLanguage", null));
		assertEquals(R.drawable.japan, bg(st, R.id.imageBtn_changeLanguage_JA));
		// The help button text switches to Japanese at once, without a relaunch.
		assertEquals("ヘルプ", ((TextView) st.findViewById(R.id.helpButton)).getText().toString());
		st.findViewById(R.id.helpButton).performClick();
		Activity h = go(st, HelpActivity.class);
		assertEquals(h.getString(R.string.help_text), ((TextView) h.findViewById(R.id.helpTextView)).getText().toString());
		h.findViewById(R.id.headerBackButton).performClick();
		assertTrue(h.isFinishing());
		st.findViewById(R.id.headerCloseButton).performClick();
		assertTrue(st.isFinishing());
	}

	// Each flag stores its code, sets its locale and is the only one highlighted; the stored code is shown and its
	// locale kept on launch.
	@Test
	public void languageCodes() throws Exception {
		int[] ids = { R.id.imageBtn_changeLanguage_ZH_rCN, R.id.imageBtn_changeLanguage_ZH_rHK, R.id.imageBtn_changeLanguage_EN,
				R.id.imageBtn_changeLanguage_ES, R.id.imageBtn_changeLanguage_KO, R.id.imageBtn_changeLanguage_RU,
				R.id.imageBtn_changeLanguage_JA };
		int[] on = { R.drawable.china, R.drawable.china_hk, R.drawable.america, R.drawable.spain, R.drawable.korea, R.drawable.russia,
				R.drawable.japan };
		int[] off = { R.drawable.china_w, R.drawable.china_hk_w, R.drawable.america_w, R.drawable.spain_w, R.drawable.korea_w,
				R.drawable.russia_w, R.drawable.japan_w };
		String[] codes = { "zh", "hk", "en", "es", "ko", "ru", "ja" };
		String[] locales = { "zh_CN", "zh_TW", "en", "es", "ko_KR", "ru", "ja_JP" };
		// With no stored code, launching stores en and highlights the English flag.
		prefs().edit().remove("appLanguage").commit();
		Activity st = launch(SettingActivity.class);
		assertEquals("en", prefs().getString("appLanguage", null));
		assertEquals(R.drawable.america, bg(st, ids[2]));
		for (int k = 0; k < 7; k++) {
			st.findViewById(ids[k]).performClick();
			assertEquals(codes[k], prefs().getString("appLanguage", null));
			assertEquals(locales[k], st.getResources().getConfiguration().locale.toString());
			for (int j = 0; j < 7; j++) {
				// The message codes[k] plus j names the failing flag; only the clicked flag uses
				// its bright drawable, the rest their _w ones.
				assertEquals(codes[k] + j, j == k ? on[j] : off[j], bg(st, ids[j]));
			}
		}
		// A stored jp still highlights the Japanese flag on launch.
		prefs().edit().putString("appLanguage", "jp").commit();
		assertEquals(R.drawable.japan, bg(launch(SettingActivity.class), ids[6]));
		prefs().edit().putString("appLanguage", "ko").commit();
		st = launch(SettingActivity.class);
		assertEquals(R.drawable.korea, bg(st, ids[4]));
		assertEquals("ko_KR", st.getResources().getConfiguration().locale.toString());
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
	}

	/**
	 * Creates parent folders as needed and writes 16 zero bytes.
	 */
	private void mk(String path) throws Exception {
		File file = new File(_top, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[16]);
		}
	}

	private static Activity launch(Class<? extends Activity> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	/**
	 * Consumes the next started intent, checks it targets c, then builds c from it.
	 */
	private static Activity go(Activity from, Class<? extends Activity> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static ListView list(Activity a) {
		// DownloadVideoActivity and FolderActivity both use these list and edit ids, so the
		// helpers serve both screens.
		return a.findViewById(R.id.downloadedlistVideo);
	}

	private static TextView edit(Activity a) {
		return a.findViewById(R.id.downloadedEdit);
	}

	/**
	 * A sorted set of name entries, so the result is in alphabetical order whatever the row order.
	 */
	private static String names(Activity a) {
		TreeSet<String> s = new TreeSet<>();
		for (int p = 0; p < list(a).getCount(); p++) {
			s.add(((Map<?, ?>) list(a).getItemAtPosition(p)).get("name").toString());
		}
		return s.toString();
	}

	/**
	 * Taps the first row whose name entry equals name, and fails the test if no row does.
	 */
	private static void tap(Activity a, String name) {
		ListView l = list(a);
		for (int p = 0; p < l.getCount(); p++) {
			if (((Map<?, ?>) l.getItemAtPosition(p)).get("name").equals(name)) {
				l.performItemClick(null, p, p);
				return;
			}
		}
		fail(name);
	}

	/**
	 * Clicks a button in the most recently shown dialog.
	 */
	private static void dialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/**
	 * Resource id the view's background drawable was created from.
	 */
	private static int bg(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}
}
