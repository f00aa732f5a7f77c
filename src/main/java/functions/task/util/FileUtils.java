package functions.task.util;

import android.os.Environment;

import java.io.File;

/**
 * Files of this library, kept in one folder of the external storage.
 */
class FileUtils {

    static String getFilePath(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "functions"), name).getPath();
    }

    /**
     * True when the file exists afterwards, its folders included.
     */
    static boolean createFile(String path) {
        try {
            File file = new File(path);
            if (file.isFile()) {
                return true;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return false;
            }
            return file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
