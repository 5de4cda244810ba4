package app.util;

import H2.b_2;
import H2.c_2;

import java.util.ArrayList;
import java.util.List;

public final class DriveUtils {
    /**
     * Returns the files of a Drive listing in its order; a missing listing or file list gives an
     * empty list.
     */
    public static List<b_2> processFileList(c_2 fileList) {
        List<b_2> files = new ArrayList<>();
        if (fileList != null && fileList.getFiles() != null) {
            files.addAll(fileList.getFiles());
        }
        return files;
    }
}
