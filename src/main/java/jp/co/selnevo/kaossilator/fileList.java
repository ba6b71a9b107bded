package jp.co.selnevo.kaossilator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the files of a folder for the native side.
 */
public class fileList
{
	/**
	 * Returns the paths of the files in path, in name order; each begins with path. A non-null
	 * extension keeps only the names that end with it, and recursive descends into sub-folders.
	 * A folder that doesn't exist gives an empty list.
	 */
	public static ArrayList<String> searchFiles(String path, String extension, boolean recursive)
	{
		ArrayList<String> list = new ArrayList<String>();
		File[] files = new File(path).listFiles();
		// listFiles gives null when path is not a folder or can't be read, and that becomes an
		// empty list.
		if (files == null)
		{
			return list;
		}
		// Files compare by path, so results come in name order, and a sub-folder's files sit where
		// that folder sorts.
		Arrays.sort(files);
		for (File file : files)
		{
			if (file.isDirectory())
			{
				if (recursive)
				{
					list.addAll(searchFiles(file.getPath(), extension, true));
				}
			}
			else if (extension == null || file.getName().endsWith(extension))
			{
				list.add(file.getPath());
			}
		}
		return list;
	}
}
