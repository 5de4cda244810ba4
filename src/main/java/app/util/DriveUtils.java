package app.util;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.List;

public final class DriveUtils {
    /**
     * Returns the files of a Drive listing in its order; a missing listing or file list gives an
     * empty list.
     */
    public static List<File> processFileList(FileList fileList) {
        List<File> files = new ArrayList<>();
        if (fileList != null && fileList.getFiles() != null) {
            files.addAll(fileList.getFiles());
        }
        return files;
    }
}
