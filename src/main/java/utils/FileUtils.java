package utils;

import android.os.Environment;

import java.io.File;

/**
 * A folder of the app's files on the device storage, created when absent.
 */
public class FileUtils {

	private final File dir;

	public FileUtils(String folderName) {
		dir = new File(Environment.getExternalStorageDirectory(), "renrenstep" + File.separator + folderName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/** The folder's path, ending with a separator so a file name can be joined to it. */
	public String getFilePath() {
		return dir.getAbsolutePath() + File.separator;
	}
}
