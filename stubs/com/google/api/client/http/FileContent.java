// Stand-in for the Drive client's FileContent: a local file and its type.
package com.google.api.client.http;

import java.io.File;

public class FileContent {
    final String type;
    final File file;

    public FileContent(String type, File file) {
        this.type = type;
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
