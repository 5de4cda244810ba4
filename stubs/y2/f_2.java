// Stand-in for the Drive client's FileContent (obfuscated name kept, as the code uses it): a local
// file and its type.
package y2;

import java.io.File;

public class f_2 {
    final String type;
    final File file;

    public f_2(String type, File file) {
        this.type = type;
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
