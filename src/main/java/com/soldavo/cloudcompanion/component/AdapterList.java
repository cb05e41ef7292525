/*
 * Adds three kinds of per-row state on top of SimpleAdapter binding. _checked records toggled
 * positions, _visible shows or hides every check image, and changeProgress writes a percent string
 * into the shared row map. Each setter calls notifyDataSetChanged so getView redraws rows from
 * that state. Download taps are forwarded by position to one listener.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.soldavo.cloudcompanion.R;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A SimpleAdapter for the video lists. Rows may have a check image (Video_edit, shown in edit
 * mode), a download button (Video_download) and a progress text (Video_progress).
 */
public class AdapterList extends SimpleAdapter {

	public interface OnDownloadClickListener {
		void onDownloadClicked(int position);
	}

	/**
	 * The same list the superclass binds from, so a value put into a row map here appears when the
	 * row is rebound.
	 */
	private final List<? extends Map<String, ?>> _data;
	/**
	 * Stores positions rather than items, so a check stays on the index even if the data is
	 * reordered or shortened.
	 */
	private final Set<Integer> _checked = new HashSet<Integer>();
	private boolean _visible = false;
	private OnDownloadClickListener _onDownloadClickListener;

	public AdapterList(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		_data = data;
	}

	public boolean getEditImage(int position) {
		return _checked.contains(position);
	}

	public void setEditImage(int position) {
		// remove returns false when the position was absent, so one call toggles: the first call
		// checks, the second unchecks.
		if (!_checked.remove(position)) {
			_checked.add(position);
		}
		notifyDataSetChanged();
	}

	public void clearEditImage() {
		_checked.clear();
		notifyDataSetChanged();
	}

	public void setVisible(boolean visible) {
		_visible = visible;
		notifyDataSetChanged();
	}

	public void setOnDownloadClickListener(OnDownloadClickListener listener) {
		_onDownloadClickListener = listener;
	}

	@SuppressWarnings("unchecked")
	public void changeProgress(int position, int value) {
		// An index at or past the end, e.g. a download finishing after the list shrank, is
		// ignored.
		if (position >= _data.size()) {
			return;
		}
		((Map<String, Object>) _data.get(position)).put("progress", value + "%");
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The superclass may reuse convertView from another position, so the check image and
		// download listener are reset on every call.
		View row = super.getView(position, convertView, parent);
		ImageView edit = (ImageView) row.findViewById(R.id.Video_edit);
		if (edit != null) {
			edit.setImageResource(getEditImage(position) ? R.drawable.choose : R.drawable.nochoose);
			edit.setVisibility(_visible ? View.VISIBLE : View.GONE);
		}
		View download = row.findViewById(R.id.Video_download);
		if (download != null) {
			// A new listener per bind captures this row's position, so a recycled view reports its
			// current row.
			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_onDownloadClickListener != null) {
						_onDownloadClickListener.onDownloadClicked(position);
					}
				}
			});
		}
		return row;
	}
}
