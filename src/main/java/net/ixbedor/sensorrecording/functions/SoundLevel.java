/*
 * Captures mono 16-bit microphone audio and turns each captured block into level statistics and a
 * decibel magnitude spectrum. startSoundLevel opens the recorder at the sampling rate from
 * FileHandler, allocates a four-slot ring of sample buffers and the FFT work arrays, and
 * test-reads one block. getSoundAmplitude reads the next block, and getFFTBuffer transforms
 * whichever block was read last, so it belongs after an amplitude call. stopSoundLevel stops and
 * releases the recorder.
 */
package net.ixbedor.sensorrecording.functions;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import net.ixbedor.sensorrecording.handlers.FileHandler;

public class SoundLevel {

    private final boolean testAudio = false;

    private final Context context;

	private String errorText;

	private AudioRecord aRec = null;
	private AudioTrack at = null;
	private int bufSize = 0;
	private static int samplingRate;

	private int fftSize = 0;
	private FFT fft = null;
	private double im[] = null, re[] = null;
	private float[] absBuffer = null;

	/**
	 * readIndex points at the slot filled most recently and writeIndex at the slot the next read
	 * fills.
	 */
	private short sbuf[][]; //ring buffer of sample buffers, each fftSize samples long
	int writeIndex, readIndex;

	public SoundLevel(Context context, String errorText) {
        this.context = context;
		this.errorText = errorText;
		writeIndex = readIndex = 0;
	}

	private int readOneBuffer() {
		short s[] = sbuf[writeIndex];
		int read = 0;
		if (aRec != null) read = aRec.read(s, 0, s.length);
		readIndex = writeIndex;
		// Wraps over the four slots, so after slot 3 the next read goes back into slot 0.
		writeIndex = ++writeIndex % sbuf.length;
		return read;
	}

	public int startSoundLevel() {
		samplingRate = FileHandler.getSamplingRate();
		int minBufferSize = AudioRecord.getMinBufferSize(samplingRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize > 0) {
			// Rounds up to a power of two, for example a minimum of 3584 bytes gives 4096.
			bufSize = getPowerOf2(minBufferSize);
			FileHandler.logEntry("sound;startSoundLevel;samplingRate;" + samplingRate + ";bufSize;" + bufSize);
			aRec = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					bufSize);

			// bufSize counts bytes and each 16-bit sample takes two, so 4096 bytes give slots of
			// 2048 samples, which is also the FFT length.
			sbuf = new short[4][fftSize = bufSize / 2];
			boolean error = false;
			if (aRec != null) {
				error = false;
				// start recording ...
				try {
					aRec.startRecording();
				} catch (IllegalStateException e) {
					error = true;
				}
			}

			//test recording by immediately reading a buffer
			if (!error && readOneBuffer() <= 0) {
				error = true; // nothing could be read
			}

			// A failed start or an empty test read drops the recorder, so later amplitude calls
			// return zeros; the FFT arrays are still allocated below.
			if (error) {
				aRec = null;
			}
			fft = new FFT(fftSize);
			re = new double[fftSize];
			im = new double[fftSize];
			absBuffer = new float[fftSize / 2];
		}
		// A non-positive value means nothing was allocated, which leaves fftSize at 0 so
		// getFFTBuffer returns null.
		return minBufferSize;
	}

	public void stopSoundLevel() {
		FileHandler.logEntry("sound;stopSoundLevel");
		if (aRec != null) {
			aRec.stop();
			aRec.release();
			aRec = null;
		}
	}

	public float[] getSoundAmplitude() {
		short[] b = null;
		if (aRec != null) {
			int bufferReadResult = readOneBuffer();
			if (bufferReadResult > 0)
				b = sbuf[readIndex];
		}
		float valueAbs = 0;
		float valueMax = 0;
		float valueMean = 0;
		float valueSqr = 0;
		if (b != null) {
			for (int i = 0; i < b.length; ++i) {
				short s = b[i];
				s = (short) Math.abs(s);
				valueMax = Math.max(valueMax, s);
				valueAbs += s;
				valueSqr += s*s;
			}

			valueMean = valueAbs / b.length;
			// Square root of the mean square, giving the RMS level.
			valueSqr = (float)Math.sqrt(valueSqr / b.length);
		}

		// Order is peak, mean absolute value, RMS; all three are zero when no block could be read.
		return new float[]{valueMax, valueMean, valueSqr};
	}

	public float[] getFFTBuffer() {
		if (fftSize > 0) {
			short[] b = sbuf[readIndex];
			for (int i = 0; i < fftSize; i++) {
				re[i] = b[i];
				im[i] = 0.0;
			}
			// Only the first half of the bins is kept, because the spectrum of real input mirrors
			// around the midpoint.
			int n = fftSize / 2;
			fft.fft(re, im);
			for (int i = 0; i < n; ++i) {
				double re2 = re[i];
				double im2 = im[i];
				// Clamping the magnitude to at least 1 puts the floor at 0 dB instead of negative
				// infinity; a magnitude of 1000 gives 60 dB.
				re2 = Math.max(1, Math.hypot(re2, im2));
				absBuffer[i] = (float) (Math.log10(re2) * 20);
			}
			return absBuffer;
		}
		return null;
	}

	private int getPowerOf2(int size){
		// largest power of 2 below size, doubled
		int x = 1;
		// When size is itself a power of two, for example 4096, x stops at 2048 and the result is
		// size unchanged.
		for (int n = 1; n < size; n *= 2) {
			x = n;
		}

		return x*2;
	}
}
