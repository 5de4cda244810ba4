// Stand-in for the Drive v3 File model.
package com.google.api.services.drive.model;

import java.util.ArrayList;
import java.util.List;

public class File {
    private String id;
    private String name;
    private String mimeType;
    /**
     * Parents start as an empty list, not as null as in the real model, and setParents(null)
     * throws.
     */
    private List<String> parents = new ArrayList<>();

    public File setParents(List<String> parents) {
        this.parents = new ArrayList<>(parents);
        return this;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public String getId() {
        return id;
    }

    public File setId(String id) {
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
