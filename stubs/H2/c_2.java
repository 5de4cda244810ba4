// Stand-in for the Drive v3 FileList (obfuscated name kept, as the code uses it).
package H2;

import java.util.List;

public class c_2 {
    private final List<b_2> files;

    public c_2(List<b_2> files) {
        this.files = files;
    }

    public List<b_2> getFiles() {
        return files;
    }
}
