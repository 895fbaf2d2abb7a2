package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone into a WAV file: 16-bit mono PCM at Utils.getSamplingRate() after a
 * canonical 44-byte header (Utils.mergeAudios skips exactly 44 bytes). Used as MediaRecorder is:
 * setOutputFile, prepare, start, stop, release; the one instance serves every take.
 */
public class AudioRecorder {

	private static AudioRecorder _instance;

	private String _outputFile;
	private AudioRecord _audioRecord;
	private RandomAccessFile _file;
	private Thread _thread;
	private volatile boolean _isRecording;
	private int _samplingRate;
	private int _bufferSize;
	private long _dataLength;

	/**
	 * Synchronized, so two first callers still share one instance.
	 */
	public static synchronized AudioRecorder getInstanse() {
		if (_instance == null)
			_instance = new AudioRecorder();
		return _instance;
	}

	public void setOutputFile(String path) {
		_outputFile = path;
	}

	/**
	 * Opens the microphone and writes the header of an empty file; stop() fills in the lengths.
	 */
	public void prepare() throws IOException {
		_samplingRate = Utils.getSamplingRate();
		_bufferSize = AudioRecord.getMinBufferSize(_samplingRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, _samplingRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, _bufferSize * 2);
		if (_audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			// Released before throwing, so a failed prepare holds no microphone.
			_audioRecord.release();
			throw new IllegalStateException("The microphone can not be opened");
		}
		_file = new RandomAccessFile(_outputFile, "rw");
		// Truncated, so a longer earlier take leaves no tail after the new data.
		_file.setLength(0);
		_dataLength = 0;
		// Reserves the first 44 bytes, so the samples start right after them.
		writeHeader();
	}

	public void start() {
		_audioRecord.startRecording();
		_isRecording = true;
		_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		});
		_thread.start();
	}

	private void record() {
		byte[] buffer = new byte[_bufferSize];
		long startedTime = System.currentTimeMillis();
		try {
			while (_isRecording) {
				// A device's read waits for the samples; a source that answers at once (an
				// emulated one) is held to real time, so the file is as long as the singing.
				long ahead = _dataLength * 1000 / (2 * _samplingRate)
						- (System.currentTimeMillis() - startedTime);
				if (ahead > 0)
					Thread.sleep(ahead);
				int read = _audioRecord.read(buffer, 0, buffer.length);
				// A negative count is an error code. The loop ends, and stop() still writes the
				// header.
				if (read < 0)
					break;
				_file.write(buffer, 0, read);
				_dataLength += read;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Waits for the last samples to be written, then completes the header and closes the file.
	 */
	public void stop() {
		// The field is volatile, so the recording thread sees it on its next pass.
		_isRecording = false;
		try {
			// Joined before the header is written, so _dataLength is final and no write follows
			// close.
			_thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		_audioRecord.stop();
		try {
			writeHeader();
			_file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void release() {
		if (_audioRecord != null)
			_audioRecord.release();
		_audioRecord = null;
	}

	private void writeHeader() throws IOException {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its first 8 bytes: the other 36 header bytes plus
		// the data.
		header.put("RIFF".getBytes()).putInt((int) (36 + _dataLength)).put("WAVE".getBytes());
		// fmt chunk: 16 bytes, PCM (1), 1 channel, rate, byte rate, block align 2, 16 bits
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(_samplingRate).putInt(_samplingRate * 2).putShort((short) 2)
				.putShort((short) 16);
		header.put("data".getBytes()).putInt((int) _dataLength);
		_file.seek(0);
		_file.write(header.array());
	}
}
