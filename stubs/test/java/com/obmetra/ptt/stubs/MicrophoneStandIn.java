package com.obmetra.ptt.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the phone's microphone: Robolectric's MediaRecorder writes no file, so this shadow
 * writes what an AMR-NB recorder would (the "#!AMR\n" header and one 20 ms frame of silence per
 * 20 ms recorded) to the output file when recording stops. Like a phone's, it opens the output file
 * when prepared, and stopping before a frame was recorded fails. Installed with
 * {@code @Config(shadows = MicrophoneStandIn.class)}.
 */
@Implements(MediaRecorder.class)
public class MicrophoneStandIn extends ShadowMediaRecorder {
	static final int FRAME_MILLIS = 20;
	static final int FRAME_BYTES = 32; // 12.2 kbit/s mode: 1 header byte + 31 data bytes

	/** The recorder started last. */
	public static MicrophoneStandIn g_last;

	long _lStarted;

	@Override
	@Implementation
	protected void prepare() {
		try {
			new FileOutputStream(getOutputPath()).close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		super.prepare();
	}

	@Override
	@Implementation
	protected void start() {
		super.start();
		_lStarted = System.currentTimeMillis();
		g_last = this;
	}

	@Override
	@Implementation
	protected void stop() {
		super.stop();
		long lFrames = (System.currentTimeMillis() - _lStarted) / FRAME_MILLIS;
		if (lFrames == 0) {
			throw new RuntimeException("stop failed: no audio recorded");
		}
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write("#!AMR\n".getBytes("US-ASCII"));
			byte[] frame = new byte[FRAME_BYTES];
			frame[0] = 0x3C;
			for (long i = 0; i < lFrames; i++) {
				out.write(frame);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
