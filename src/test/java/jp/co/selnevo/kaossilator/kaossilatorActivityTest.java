package jp.co.selnevo.kaossilator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class kaossilatorActivityTest
{
	/** Builds a jniInfo array: ints as they are, Strings as their UTF-8 bytes. */
	static int[] jniInfo(Object... parts)
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (Object part : parts)
		{
			if (part instanceof String)
			{
				for (byte b : ((String) part).getBytes(StandardCharsets.UTF_8))
					list.add((int) b);
			}
			else
			{
				list.add((Integer) part);
			}
		}
		int[] info = new int[list.size()];
		for (int i = 0; i < info.length; i++)
			info[i] = list.get(i);
		return info;
	}

	static kaossilatorActivity start()
	{
		return Robolectric.setupActivity(kaossilatorActivity.class);
	}

	/** A view that records what the activity sends to the engine, then sends it on. */
	static class RecordingView extends kaossilatorView
	{
		final List<String> messages = new ArrayList<String>();

		RecordingView(kaossilatorActivity activity)
		{
			super(activity);
		}

		@Override
		public void sendMessageToC(byte[] cmd, byte[] data)
		{
			messages.add(new String(cmd, StandardCharsets.UTF_8) + ":" + new String(data, StandardCharsets.UTF_8));
			super.sendMessageToC(cmd, data);
		}
	}

	private static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void startWritesInstallIdAndShowsViewWithClosedPanels() throws Exception
	{
		Field sID = kaossilatorActivity.class.getDeclaredField("sID");
		sID.setAccessible(true);
		sID.set(null, null);
		ActivityController<kaossilatorActivity> controller = Robolectric.buildActivity(kaossilatorActivity.class)
				.create().start().resume().visible();
		kaossilatorActivity activity = controller.get();
		File installation = new File(activity.getFilesDir(), "INSTALLATION");
		String id = new String(Files.readAllBytes(installation.toPath()));
		assertEquals(36, id.length());

		assertSame(kaossilatorActivity.mView, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertNotNull(activity.loopDescView.getParent());
		assertNotNull(activity.soundDescView.getParent());
		assertFalse(activity.loopDescView.isShown());
		assertFalse(activity.soundDescView.isShown());

		activity.onLowMemory();
		assertEquals("Low Memory!!", ShadowToast.getTextOfLatestToast());
		controller.pause().destroy();

		sID.set(null, null);
		start();
		assertEquals(id, sID.get(null));
	}

	@Test
	public void noisyAudioReceiverIsRegisteredWhileResumed()
	{
		ActivityController<kaossilatorActivity> controller = Robolectric.buildActivity(kaossilatorActivity.class).setup();
		Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		assertTrue(shadowOf(controller.get().getApplication()).hasReceiverForIntent(noisy));
		controller.get().sendBroadcast(noisy);
		idle(0);
		controller.pause();
		assertFalse(shadowOf(controller.get().getApplication()).hasReceiverForIntent(noisy));
	}

	@Test
	public void loopDescriptionPanelOpensCountsSavesCancelsAndCloses()
	{
		kaossilatorActivity activity = start();
		RecordingView view = new RecordingView(activity);
		kaossilatorActivity.mView = view;

		kaossilatorActivity.callFromNative(jniInfo(1, 5, 4, 5, "Title", 0, "Jazz", 0, "d\u00e9sc"), new float[1]);
		idle(400);
		assertTrue(activity.loopDescView.isShown());
		assertEquals("Title", ((EditText) activity.findViewById(R.id.editText_title)).getText().toString());
		assertEquals("Jazz", ((EditText) activity.findViewById(R.id.editText_genre)).getText().toString());
		EditText desc = (EditText) activity.findViewById(R.id.editText_descbox);
		assertEquals("d\u00e9sc", desc.getText().toString());

		desc.setText("0123456789");
		assertEquals("130", ((TextView) activity.findViewById(R.id.textView_descCharnum)).getText().toString());

		activity.findViewById(R.id.textView_save).performClick();
		activity.findViewById(R.id.textView_cancel).performClick();
		assertEquals("keyOfGetDesc:Title\0Jazz\u00000123456789\0", view.messages.get(0));
		assertEquals("keyOfCloseDesc:dummy", view.messages.get(1));

		kaossilatorActivity.callFromNative(new int[] {2}, new float[1]);
		idle(400);
		assertEquals(View.GONE, activity.loopDescView.getVisibility());
	}

	@Test
	public void soundNamePanelOpensCutsLongNameAndSavesIt()
	{
		kaossilatorActivity activity = start();
		String name = "\u00e9" + "abcdefghijklmnopq";
		kaossilatorActivity.callFromNative(jniInfo(7, 19, name), new float[1]);
		idle(400);
		assertTrue(activity.soundDescView.isShown());
		EditText nameBox = (EditText) activity.findViewById(R.id.ds_editText_name);

		// A slight change of the visible height is no keyboard.
		nameBox.setText(name);
		DetectableKeyboardEventLayout.backupYpos -= 50;
		activity.findViewById(R.id.ds_linearLayout0000).requestLayout();
		idle(100);
		assertEquals(name, nameBox.getText().toString());

		// The keyboard hides: the visible height grows since the last measure.
		DetectableKeyboardEventLayout.backupYpos -= 300;
		activity.findViewById(R.id.ds_linearLayout0000).requestLayout();
		idle(100);
		assertEquals(name.substring(0, 15), nameBox.getText().toString());

		nameBox.setText("\u00e9a");
		float[] jniRet = new float[8];
		kaossilatorActivity.callFromNative(new int[] {8}, jniRet);
		assertArrayEquals(new float[] {3, (byte) 0xc3, (byte) 0xa9, 'a', 0, 0, 0, 0}, jniRet, 0);
		idle(400);
		assertEquals(View.GONE, activity.soundDescView.getVisibility());
	}

	@Test
	public void linksStartViewAndSettingsIntents()
	{
		kaossilatorActivity activity = start();
		kaossilatorActivity.callFromNative(new int[] {3}, new float[1]);
		idle(0);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://www.appsupport.example/help/", help.getDataString());
		kaossilatorActivity.callFromNative(new int[] {4}, new float[1]);
		idle(0);
		assertEquals("http://www.appsupport.example/follow/", shadowOf(activity).getNextStartedActivity().getDataString());
		kaossilatorActivity.callFromNative(new int[] {11}, new float[1]);
		idle(0);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.parse("package:jp.co.selnevo.kaossilator"), settings.getData());
	}

	@Test
	public void addedFileIsScannedWithMimeTypeOfItsExtension()
	{
		start();
		kaossilatorActivity.callFromNative(jniInfo(5, "/sdcard/Music/kaossilator/loop.WAV"), new float[1]);
		kaossilatorActivity.callFromNative(jniInfo(5, "/sdcard/Music/kaossilator/noext"), new float[1]);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Music/kaossilator/loop.WAV"));
		assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Music/kaossilator/noext"));
		assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("audio/x-wav"));
	}

	@Test
	public void storageAccessIsAskedCheckedAndAnswered()
	{
		kaossilatorActivity activity = start();
		assertEquals(257, shadowOf(activity).getLastRequestedPermission().requestCode);
		float[] jniRet = new float[1];
		kaossilatorActivity.callFromNative(new int[] {6}, jniRet);
		assertEquals(1, jniRet[0], 0);

		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		kaossilatorActivity.callFromNative(new int[] {6}, jniRet);
		assertEquals(3, jniRet[0], 0);

		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "kaossilator");
		activity.onRequestPermissionsResult(257, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertFalse(folder.exists());
		activity.onRequestPermissionsResult(257, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(folder.isDirectory());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		kaossilatorActivity.callFromNative(new int[] {6}, jniRet);
		assertEquals(2, jniRet[0], 0);
	}

	@Test
	public void audioFileIsDecodedToTheEngineBuffer() throws Exception
	{
		start();
		byte[] pcm = new byte[4096];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i * 7);
		File file = File.createTempFile("loop", ".m4a");
		DataSource.setFileDescriptorTransform((fd, offset) -> "track");
		ShadowMediaExtractor.addTrack(DataSource.toDataSource("track"),
				MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), pcm);
		ShadowMediaCodec.addDecoder("audio/mp4a-latm",
				new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));

		byte[] buffer = new byte[8192];
		assertEquals(44100, kaossilatorActivity.callFromNativeByte(jniInfo(0, file.getPath().length(), file.getPath()), buffer));
		int total = 0;
		for (int read; (read = kaossilatorActivity.callFromNativeByte(new int[] {1}, buffer)) > 0; total += read)
		{
			for (int i = 0; i < read; i++)
				assertEquals(pcm[total + i], buffer[i]);
		}
		assertEquals(pcm.length, total);

		assertEquals(0, kaossilatorActivity.callFromNativeByte(jniInfo(0, 8, "/missing"), buffer));
	}

	@Test
	public void backKeyGoesToTheEngineThenFinishes()
	{
		kaossilatorActivity activity = start();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
