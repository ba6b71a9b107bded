/*
 * Checks the folder listing twice, once as the engine receives it through the native call and once
 * through searchFiles directly, each test in a fresh temporary folder.
 */
package jp.co.selnevo.kaossilator;

import static jp.co.selnevo.kaossilator.kaossilatorActivityTest.jniInfo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class fileListTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Asks for at most maxCount names in the temporary folder; the prefix goes as its byte length
	 * followed by its bytes, and ends in a slash.
	 */
	private float[] fileList(int maxCount)
	{
		String prefix = folder.getRoot().getPath() + "/";
		float[] jniRet = new float[32];
		kaossilatorActivity.callFromNative(jniInfo(9, maxCount, prefix.getBytes().length, prefix), jniRet);
		return jniRet;
	}

	@Test
	public void engineGetsFileNamesAsLengthAndUnsignedBytes() throws Exception
	{
		Robolectric.setupActivity(kaossilatorActivity.class);
		folder.newFile("b.wav");
		folder.newFile("\u00e9.wav");
		folder.newFolder("a");
		// Sorted by path, b.wav comes first; folder a is left out, é.wav's name is six bytes, and
		// a zero ends the list.
		assertArrayEquals(new float[] {5, 'b', '.', 'w', 'a', 'v', 6, 195, 169, '.', 'w', 'a', 'v', 0},
				Arrays.copyOf(fileList(10), 14), 0);
		// With maxCount 1 only the first name comes before the zero.
		assertArrayEquals(new float[] {5, 'b', '.', 'w', 'a', 'v', 0}, Arrays.copyOf(fileList(1), 7), 0);
	}

	@Test
	public void searchFilesFiltersByExtensionAndDescends() throws Exception
	{
		String root = folder.getRoot().getPath();
		folder.newFile("a.wav");
		folder.newFile("a.txt");
		folder.newFolder("sub");
		folder.newFile("sub/b.wav");
		assertEquals(Arrays.asList(root + "/a.wav"), fileList.searchFiles(root, ".wav", false));
		assertEquals(Arrays.asList(root + "/a.wav", root + "/sub/b.wav"), fileList.searchFiles(root, ".wav", true));
		// listFiles gives null for a missing folder, so the result is empty.
		assertEquals(0, fileList.searchFiles(root + "/missing", null, false).size());
	}
}
