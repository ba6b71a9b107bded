/*
 * Decodes the first audio track of a file into raw PCM chunks using MediaExtractor and MediaCodec.
 * start opens the file, picks the track, creates and starts a decoder, and returns the track's
 * sample rate, or 0 on failure. After that, read is called again and again; each call feeds
 * compressed samples in and hands back at most one decoded chunk.
 */
package jp.co.selnevo.kaossilator;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoderThread
{
	private MediaExtractor mExtractor;
	private MediaCodec mDecoder;
	/**
	 * Read from the chosen track's format. start returns it, so any nonzero result means the
	 * decoder is running.
	 */
	private int mSampleRate = 0;
	private MediaCodec.BufferInfo bufferInfo = null;
	/**
	 * Counts frames decoded since start, taken as bytes divided by 4. read stops decoding once it
	 * reaches the cap.
	 */
	private int totalFrames = 0;
	/**
	 * Only stop sets it and start clears it. read checks it before each decode pass.
	 */
	private boolean eosReceived;
	/**
	 * Once the end marker has been queued, read stops asking for input buffers and only drains
	 * output.
	 */
	private boolean inputEosQueued;
	/**
	 * The timeout is in microseconds and covers each input and output dequeue, so one pass of read
	 * waits up to about 20 ms.
	 */
	final long TIMEOUT_US = 10000;

	public int start(String path)
	{
		eosReceived = false;
		inputEosQueued = false;
		mExtractor = new MediaExtractor();
		File file = new File(path);
		try
		{
			FileInputStream inputStream = new FileInputStream(file);
			FileDescriptor fd = inputStream.getFD();
			mExtractor.setDataSource(fd, 0, file.length());
			inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return 0;
		}
		MediaFormat foundFormat = null;
		// Only the first track whose MIME type starts with "audio/" is selected. Any later audio
		// tracks are ignored.
		for (int i = 0; i < mExtractor.getTrackCount(); i++)
		{
			MediaFormat format = mExtractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("audio/"))
			{
				foundFormat = format;
				mExtractor.selectTrack(i);
				Log.d("TAG","format : " + format);
				break;
			}
		}
		if (foundFormat == null)
		{
			mExtractor.release();
			return 0;
		}
		mDecoder = null;
		try
		{
			mDecoder = MediaCodec.createDecoderByType(foundFormat.getString(MediaFormat.KEY_MIME));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mExtractor.release();
			return 0;
		}
		if (mDecoder == null)
		{
			Log.e("DecodeActivity", "Can't find video info!");
			return 0;
		}
		mSampleRate = foundFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int channel = foundFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		Log.i("DecodeActivity","sample="+mSampleRate+",channel="+channel);
		// No surface, no crypto and flags 0 set the codec up as a decoder whose output is read
		// from ByteBuffers.
		mDecoder.configure(foundFormat, null, null, 0);
		mDecoder.start();
		bufferInfo = new MediaCodec.BufferInfo();
		totalFrames = 0;
		return mSampleRate;
	}

	/**
	 * Copies one decoded chunk into buffer and returns its byte count; 0 means end of stream, the
	 * frame cap, stop, or a buffer too small. Each of these releases decoder and extractor, so start
	 * must run again before the next read.
	 */
	public int read(byte[] buffer)
	{
		while (eosReceived == false)
		{
			if (totalFrames >= 480000)// cap on decoded frames
			{
				mDecoder.stop();
				mDecoder.release();
				mDecoder = null;
				mExtractor.release();
				mExtractor = null;
				return 0;
			}
			// -1 skips the input step, so after the end marker is queued the loop only keeps
			// draining output.
			int inputBufIndex = inputEosQueued ? -1 : mDecoder.dequeueInputBuffer(TIMEOUT_US);
			if (inputBufIndex >= 0)
			{
				ByteBuffer inputBuffer = mDecoder.getInputBuffer(inputBufIndex);
				// A negative size means the extractor has no samples left, so an empty buffer
				// carrying the end-of-stream flag is queued instead.
				int sampleSize = mExtractor.readSampleData(inputBuffer, 0);
				if (sampleSize < 0)
				{
					Log.d("DecodeActivity", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
					mDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					inputEosQueued = true;
				}
				else
				{
					mDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, mExtractor.getSampleTime(), 0);
					mExtractor.advance();
				}
			}
			int res = mDecoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
			// The chunk must fit in the caller's array. A larger chunk ends decoding rather than
			// being split across calls.
			if (buffer.length < bufferInfo.size)
			{
				Log.e("DecodeActivity","bad buffer size:need size = "+bufferInfo.size);
				break;//error
			}
			switch (res)
			{
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				{
					Log.d("DecodeActivity", "New format " + mDecoder.getOutputFormat());
					break;
				}
				case MediaCodec.INFO_TRY_AGAIN_LATER:
				{
					Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
					break;
				}
				default:
				{
					// Empty output buffers go back to the codec, and the loop continues without
					// returning.
					if (bufferInfo.size == 0)
					{
						mDecoder.releaseOutputBuffer(res, false);
					}
					else
					{
						ByteBuffer outBuffer = mDecoder.getOutputBuffer(res);
						byte[] outData = new byte[bufferInfo.size];
						outBuffer.get(outData);
						outBuffer.clear();
						mDecoder.releaseOutputBuffer(res, false);
						for (int i = 0; i < bufferInfo.size; i++)
							buffer[i] = outData[i];
						// Logs any chunk whose size is not a multiple of 4. For a size of 6, 6%2
						// is 0 but 3%2 is 1, so it is logged.
						if (bufferInfo.size%2 == 1 || bufferInfo.size/2%2 == 1)
						{
							Log.e("DecodeActivity","Size = "+bufferInfo.size);
						}
						// For example, a 4096-byte chunk adds 1024 frames.
						totalFrames += (bufferInfo.size / 2 / 2);	// 16-bit samples, two channels
						return bufferInfo.size;
					}
				}
			}

			// Reached only when no data was returned on this pass. An end-of-stream flag here ends
			// the loop and releases both objects.
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
			{
				Log.d("DecodeActivity", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
				break;
			}
		}
		mDecoder.stop();
		mDecoder.release();
		mDecoder = null;
		mExtractor.release();
		mExtractor = null;
		return 0;
	}

	public void stop()
	{
		// read sees this at its next loop check, leaves the loop and releases the decoder and
		// extractor.
		eosReceived = true;
	}
}
