// Stand-in for com.demo.sdk.Player (the camera module's SDK video renderer): while playing it shows a plain
// frame (one solid colour per pipe) on its display views; records write a small .mp4 file.
package com.demo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Player {

	public interface OnStateChangedListener {
		void onStateChanged(Enums.State state);
	}

	public interface OnVideoReceivedListener {
		void onReceived();
	}

	public interface OnRecordStateChangedListener {
		void onStateChanged(boolean recording);
	}

	// An mp4 "ftyp" box: the start of every recording.
	private static final byte[] MP4_HEADER = { 0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm' };

	private final Handler _handler = new Handler(Looper.getMainLooper());
	private volatile Enums.State _state = Enums.State.IDLE;
	private Enums.Pipe _pipe = Enums.Pipe.H264_PRIMARY;
	private Bitmap _frame;
	private DisplayView _view;
	private DisplayView _secondView;
	private OnStateChangedListener _stateListener;
	private OnVideoReceivedListener _videoListener;
	private OnRecordStateChangedListener _recordListener;
	private FileOutputStream _record;
	private boolean _audioOutput;
	private int _recordFrameRate;

	Player() {
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		_stateListener = listener;
	}

	public void setOnVideoReceivedListener(OnVideoReceivedListener listener) {
		_videoListener = listener;
	}

	public void setOnRecordStateChangedListener(OnRecordStateChangedListener listener) {
		_recordListener = listener;
	}

	public void play(Enums.Pipe pipe, Enums.Transport transport) {
		_state = Enums.State.PLAYING;
		_pipe = pipe;
		_frame = frame(pipe);
		_handler.post(() -> {
			if (_stateListener != null) {
				_stateListener.onStateChanged(Enums.State.PLAYING);
			}
			frameReceived();
		});
	}

	public void stop() {
		_state = Enums.State.IDLE;
		_handler.post(() -> {
			show(null);
			if (_stateListener != null) {
				_stateListener.onStateChanged(Enums.State.IDLE);
			}
		});
	}

	public void changePipe(Enums.Pipe pipe) {
		_pipe = pipe;
		_frame = frame(pipe);
		_handler.post(this::frameReceived);
	}

	public Enums.State getState() {
		return _state;
	}

	public void setDisplayView(Context context, DisplayView view, DisplayView secondView, int mode) {
		_view = view;
		_secondView = secondView;
		if (_state == Enums.State.PLAYING) {
			show(_frame);
		}
	}

	public Bitmap takePhoto() {
		return _state == Enums.State.PLAYING ? _frame.copy(Bitmap.Config.ARGB_8888, false) : null;
	}

	public void beginRecord0(String path, String name) {
		beginRecord(path, name);
	}

	public void beginRecord(String path, String name) {
		try {
			new File(path).mkdirs();
			_record = new FileOutputStream(new File(path, name + ".mp4"));
			_record.write(MP4_HEADER);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		recordStateChanged(true);
	}

	public void endRecord() {
		try {
			_record.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		_record = null;
		recordStateChanged(false);
	}

	public boolean isRecording() {
		return _record != null;
	}

	public boolean getAudioOutput() {
		return _audioOutput;
	}

	public void setAudioOutput(boolean audioOutput) {
		_audioOutput = audioOutput;
	}

	public void setRecordFrameRate(int recordFrameRate) {
		_recordFrameRate = recordFrameRate;
	}

	public Enums.Resolution getResolution() {
		return _pipe == Enums.Pipe.H264_SECONDARY ? Enums.Resolution.RES_640X320 : Enums.Resolution.RES_1280X720;
	}

	private static Bitmap frame(Enums.Pipe pipe) {
		Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
		frame.eraseColor(pipe == Enums.Pipe.H264_PRIMARY ? Color.BLUE : Color.GREEN);
		return frame;
	}

	private void frameReceived() {
		show(_frame);
		if (_videoListener != null) {
			_videoListener.onReceived();
		}
	}

	private void show(Bitmap frame) {
		if (_view != null) {
			_view.setImageBitmap(frame);
		}
		if (_secondView != null) {
			_secondView.setImageBitmap(frame);
		}
	}

	private void recordStateChanged(final boolean recording) {
		_handler.post(() -> {
			if (_recordListener != null) {
				_recordListener.onStateChanged(recording);
			}
		});
	}
}
