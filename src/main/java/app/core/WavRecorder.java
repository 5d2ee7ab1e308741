package app.core;

import fenronor.pd.service.MobilityService;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone while its thread runs, keeping the last RECENT_SECONDS of sound, so the
 * sound around a detected event can be written as a WAV file and shared.
 */
public class WavRecorder implements Runnable {

	private static final String TAG = "WavRecorder";
	private static final int SAMPLE_RATE = 8000;
	private static final int RECENT_SECONDS = 30;
	static final String DIRECTORY_PATH = "/fenronor/service/";

	/**
	 * Ring buffer of 8000 samples/s × 30 s = 240000 shorts, 480000 bytes.
	 */
	private final short[] recent = new short[SAMPLE_RATE * RECENT_SECONDS];
	/**
	 * The next index to write. Once wrapped is true, it is also the index of the oldest sample.
	 */
	private int writePos = 0;
	private boolean wrapped = false;

	@Override
	public void run() {
		// AudioRecord sizes its buffer in bytes: at least 8000, half a second of 16-bit mono, and
		// never below the device minimum.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		// startRecording on an uninitialised record would throw, so release it and give up.
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.e(TAG, "microphone not available");
			recorder.release();
			return;
		}
		// Each read takes 800 samples, a tenth of a second.
		short[] buffer = new short[SAMPLE_RATE / 10];
		recorder.startRecording();
		try {
			// Interruption is checked between reads.
			while (!Thread.currentThread().isInterrupted()) {
				int count = recorder.read(buffer, 0, buffer.length);
				// A negative count is an AudioRecord error code, which ends the recording.
				if (count < 0)
					break;
				append(buffer, count);
			}
		} finally {
			// Runs even if append throws, so the microphone is always released.
			recorder.stop();
			recorder.release();
		}
	}

	/**
	 * Synchronized with takeRecent, so an export never sees a block half copied in.
	 */
	private synchronized void append(short[] buffer, int count) {
		for (int i = 0; i < count; i++) {
			recent[writePos++] = buffer[i];
			if (writePos == recent.length) {
				writePos = 0;
				wrapped = true;
			}
		}
	}

	// the recorded samples, oldest first
	private synchronized short[] takeRecent() {
		// Before the first wrap, only indexes 0 to writePos-1 hold sound.
		if (!wrapped) {
			short[] out = new short[writePos];
			System.arraycopy(recent, 0, out, 0, writePos);
			return out;
		}
		short[] out = new short[recent.length];
		// Length 10, writePos 3: out = recent[3..9] followed by recent[0..2].
		System.arraycopy(recent, writePos, out, 0, recent.length - writePos);
		System.arraycopy(recent, 0, out, recent.length - writePos, writePos);
		return out;
	}

	/**
	 * May run while recording continues on the other thread. A failed write is logged, and nothing
	 * is shared.
	 */
	public void exportAndShare(String event) {
		File directory = new File(Environment.getExternalStorageDirectory() + DIRECTORY_PATH);
		// If the directory cannot be made, the write below fails and is logged.
		directory.mkdirs();
		File file = new File(directory, event + "_" + System.currentTimeMillis() + ".wav");
		try {
			writeWav(file, takeRecent());
		} catch (IOException e) {
			Log.e(TAG, "wav export failed " + e.getMessage());
			return;
		}

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("audio/wav");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		share.putExtra(Intent.EXTRA_SUBJECT, event);
		Intent chooser = Intent.createChooser(share, event);
		// The chooser starts from a non-activity context, which requires NEW_TASK.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MobilityService.appContext.startActivity(chooser);
	}

	// 16-bit mono PCM in a RIFF/WAVE container
	private static void writeWav(File file, short[] samples) throws IOException {
		// Two bytes per sample: a full ring gives 480000 data bytes.
		int dataLength = samples.length * 2;
		// 44-byte header. WAV fields are little-endian.
		ByteBuffer wav = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes: 36 + dataLength.
		wav.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataLength).put("WAVE".getBytes("US-ASCII"));
		// fmt chunk: 16 bytes, format 1 (PCM), 1 channel, 8000 Hz, 16000 bytes/s, 2-byte blocks,
		// 16 bits.
		wav.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
		wav.put("data".getBytes("US-ASCII")).putInt(dataLength);
		for (short sample : samples)
			wav.putShort(sample);

		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(wav.array());
		} finally {
			out.close();
		}
	}
}
