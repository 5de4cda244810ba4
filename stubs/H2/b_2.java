// Stand-in for the Drive v3 File model (obfuscated name kept, as the code uses it).
package H2;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private String id;
    private String name;
    private String mimeType;
    private List<String> parents = new ArrayList<>();

    /** setParents */
    public b_2 t(List<String> parents) {
        this.parents = new ArrayList<>(parents);
        return this;
    }

    /** setMimeType */
    public b_2 r(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    /** setName */
    public b_2 s(String name) {
        this.name = name;
        return this;
    }

    /** getId */
    public String p() {
        return id;
    }

    public b_2 setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public List<String> getParents() {
        return parents;
    }
}
