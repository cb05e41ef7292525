/*
 * Records microphone audio on a background AsyncTask, turning each buffer into 8-bit u-law and
 * appending it to voice.tmp in the project folder. The loop runs until stop clears the volatile
 * _recording flag or the recorder reports an error. When the task ends, onPostExecute stops and
 * releases the recorder, closes the file and clears _recordAsyncTask on the main thread. It then
 * starts a second task that reads the whole file back and sends it with SendAudio. That second
 * task reads _ip and _port only when the upload runs, so setIp and setPort take effect if called
 * before recording ends.
 */
package com.soldavo.cloudcompanion.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordAudio {
    AudioRecord _audioRecord;
    FileOutputStream _recordFile;
    AsyncTask<Void, Void, Void> _recordAsyncTask;
    private File _storagePath = Environment.getExternalStorageDirectory();
    private File _projectPath = new File(_storagePath.getPath() + "/runninglivecamera");
    /**
     * Volatile because stop writes it from the caller's thread while the background loop reads it.
     */
    volatile boolean _recording = false;
    String _ip = "192.168.100.1";
    int _port = 80;
    public void stop(){
        _recording = false;
    }
    public void setIp(String ip){
        _ip = ip;
    }
    public void setPort(int port){
        _port = port;
    }
    public boolean recording(){
        return _recording;
    }
    public boolean begin() {
        boolean ret = false;
        // Only one session at a time: a second begin while the task still exists returns false and
        // leaves the flag alone.
        if(_recordAsyncTask == null) {
            _recording = true;
            _recordAsyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // If opening fails, _recordFile stays null and the check below ends the
                        // task before any recording.
                        _recordFile = new FileOutputStream(_projectPath + "/voice.tmp");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 8000 Hz, 16-bit, stereo. The minimum buffer size is used both as the
                    // recorder's buffer and as the read size, so each read returns at most that
                    // many bytes.
                    int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);

                    _audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    if (_audioRecord == null || _recordFile == null) {
                        return null;
                    }
                    _audioRecord.startRecording();
                    byte[] buffer = new byte[bufferSize];

                    while (_recording) {
                        try {
                            int bytesRead = _audioRecord.read(buffer, 0, bufferSize);
                            // A negative count is an error code from the recorder: recording ends there.
                            if (bytesRead < 0) {
                                break;
                            }

                            byte[] temp = new byte[bytesRead];
                            System.arraycopy(buffer, 0, temp, 0, bytesRead);

                            // 16-bit little-endian PCM samples encoded to 8-bit u-law
                            byte[] data = new byte[bytesRead/2];
                            // bytesRead/2 pairs the bytes into samples; an odd trailing byte is
                            // dropped.
                            for(int i=0;i<bytesRead/2;i++){
                                // Rebuilds a signed sample: the high byte keeps its sign and the
                                // low byte is masked to 0..255. For example, bytes 0x34 then 0xFF
                                // give -1*256 + 52 = -204.
                                int sh = temp[i*2+1]*256+(temp[i*2]&0xff);
                                data[i]=(byte)PCMA2PCM.linear2ulaw(sh);
                            }
                            // One output byte per input sample, so the file grows at half the rate
                            // of the raw PCM that was read.
                            _recordFile.write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (_audioRecord != null) {

                        // onPostExecute runs on the main thread after doInBackground returns, so
                        // the recorder is stopped and released only once the loop has exited.
                        _audioRecord.stop();
                        _audioRecord.release();
                        _audioRecord = null;

                    }
                    if (_recordFile != null) {
                        try {
                            _recordFile.flush();
                            _recordFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        _recordFile = null;
                    }
                    // Clearing the task here lets begin start a new recording while the upload
                    // below is still running.
                    _recordAsyncTask = null;
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            File file = new File(_projectPath + "/voice.tmp");
                            // The whole file is loaded into one array of its length before the
                            // upload.
                            int buflen = (int) file.length();
                            byte[] buf = new byte[buflen];

                            try {
                                BufferedInputStream b = new BufferedInputStream(new FileInputStream(file));
                                b.read(buf, 0, buflen);
                                b.close();
                                // A new SendAudio is made for each upload, so each send opens and
                                // closes its own connection.
                                SendAudio sendAudio = new SendAudio();
                                sendAudio.send(_ip,_port,buf,buf.length);

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute();
                }
            }.execute();
            ret = true;
        }
        return ret;
    }
}
