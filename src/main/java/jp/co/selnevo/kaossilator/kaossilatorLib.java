/*
 * Declares static native routines, called through JNI, for setup with a sample rate and buffer
 * size, event and note input, stepping, shutdown, foreground and background changes, and
 * exchanging byte-array messages.
 */
package jp.co.selnevo.kaossilator;

public class kaossilatorLib
{
	public static final native void init(int samplerate, int bufsize);

	public static final native void eventproc(float[] evt);

	public static final native void step();

	public static final native void finish();

	public static final native void enterBackground();

	public static final native void enterForeground();

	public static final native void noteOn(int chNo, int noteNo);

	public static final native void noteOff(int noteNo);

	public static final native void sendMessageToJni(byte[] message, byte[] response);

	public static final native void refleshAudioThread();
}
