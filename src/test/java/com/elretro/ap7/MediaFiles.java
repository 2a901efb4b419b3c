package com.elretro.ap7;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Base64;

/**
 * What Robolectric's media shadows lack for voice messages, registered for the tests and the start in
 * robolectric.properties: its MediaRecorder writes no file, so a recording leaves a short AAC file
 * (RECORDING: two seconds of silence, 8 kHz mono, made with ffmpeg) where the app asked; its MediaPlayer
 * can't read a file's length, so the player takes an MPEG-4 file's from its movie header (before the runner's
 * default length for other sources).
 */
public final class MediaFiles {

	private static final String RECORDING = "AAAAHGZ0eXBNNEEgAAACAE00QSBpc29taXNvMgAAAtZtb292AAAAbG12aGQAAAAAAAAAAAAAAAAAAAPoAAAH0AABAAABAAAAAAAAAAAA"
			+ "AAAAAQAAAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAACAAACJXRyYWsAAABc"
			+ "dGtoZAAAAAMAAAAAAAAAAAAAAAEAAAAAAAAH0AAAAAAAAAAAAAAAAQEAAAAAAQAAAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAEAA"
			+ "AAAAAAAAAAAAAAAAACRlZHRzAAAAHGVsc3QAAAAAAAAAAQAAB9AAAAQAAAEAAAAAAZ1tZGlhAAAAIG1kaGQAAAAAAAAAAAAAAAAAAB9A"
			+ "AABCgFXEAAAAAAAtaGRscgAAAAAAAAAAc291bgAAAAAAAAAAAAAAAFNvdW5kSGFuZGxlcgAAAAFIbWluZgAAABBzbWhkAAAAAAAAAAAA"
			+ "AAAkZGluZgAAABxkcmVmAAAAAAAAAAEAAAAMdXJsIAAAAAEAAAEMc3RibAAAAGpzdHNkAAAAAAAAAAEAAABabXA0YQAAAAAAAAABAAAA"
			+ "AAAAAAAAAgAQAAAAAB9AAAAAAAA2ZXNkcwAAAAADgICAJQABAASAgIAXQBUAAAAAAB9AAAAA/wWAgIAFFYhW5QAGgICAAQIAAAAgc3R0"
			+ "cwAAAAAAAAACAAAAEAAABAAAAAABAAACgAAAABxzdHNjAAAAAAAAAAEAAAABAAAAEQAAAAEAAAAUc3RzegAAAAAAAAAEAAAAEQAAABRz"
			+ "dGNvAAAAAAAAAAEAAAMCAAAAGnNncGQBAAAAcm9sbAAAAAIAAAAB//8AAAAcc2JncAAAAAByb2xsAAAAAQAAABEAAAABAAAAPXVkdGEA"
			+ "AAA1bWV0YQAAAAAAAAAhaGRscgAAAAAAAAAAbWRpcmFwcGwAAAAAAAAAAAAAAAAIaWxzdAAAAAhmcmVlAAAATG1kYXQBGCAHARggBwEY"
			+ "IAcBGCAHARggBwEYIAcBGCAHARggBwEYIAcBGCAHARggBwEYIAcBGCAHARggBwEYIAcBGCAHARggBw==";

	private MediaFiles() {
	}

	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			boolean recording = getState() == STATE_RECORDING;
			super.stop();
			if (recording) {
				try {
					Files.write(new File(getOutputPath()).toPath(), Base64.getDecoder().decode(RECORDING));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer {
		@Implementation
		@Override
		protected void setDataSource(String path) throws IOException {
			int length = new File(path).isFile() ? duration(new File(path)) : -1;
			if (length >= 0) {
				addMediaInfo(DataSource.toDataSource(path), new MediaInfo(length, 0));
			}
			super.setDataSource(path);
		}
	}

	/**
	 * Milliseconds from the "mvhd" box (version, flags, two times of 4 or 8 bytes, time scale, duration); -1 for
	 * a file that isn't MPEG-4, left to the media info the runner or a test gives.
	 */
	private static int duration(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		for (int i = 0; i + 40 < bytes.length; i++) {
			if (bytes[i] == 'm' && bytes[i + 1] == 'v' && bytes[i + 2] == 'h' && bytes[i + 3] == 'd') {
				ByteBuffer header = ByteBuffer.wrap(bytes, i + 4, bytes.length - i - 4);
				boolean wide = header.get() == 1;
				header.position(header.position() + 3 + (wide ? 16 : 8));
				long scale = header.getInt() & 0xffffffffL;
				long length = wide ? header.getLong() : header.getInt() & 0xffffffffL;
				return (int) (length * 1000 / scale);
			}
		}
		return -1;
	}
}
