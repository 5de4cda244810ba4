// Stand-in for the Drive v3 client (no registry serves the Android Drive client): files live in
// memory in this process instead of on a remote drive.
// Listing understands the query forms the app sends: mimeType='..', trashed=false, '..' in parents.
package com.google.api.services.drive;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drive {
    /**
     * These maps are static, so every Drive built in the process shares one store whatever
     * credential the Builder was given. The real client reaches the drive of the credential's
     * account.
     */
    private static final Map<String, File> store = new LinkedHashMap<>();
    private static final Map<String, byte[]> contents = new LinkedHashMap<>();

    private final String applicationName;

    Drive(Builder builder) {
        this.applicationName = builder.applicationName;
    }

    public Files files() {
        return new Files();
    }

    public static class Builder {
        private String applicationName;

        public Builder(AndroidHttp transport, GsonFactory jsonFactory, GoogleAccountCredential credential) {
        }

        public Builder setApplicationName(String name) {
            this.applicationName = name;
            return this;
        }

        public Drive build() {
            return new Drive(this);
        }
    }

    private static File copy(File file) {
        return new File().setId(file.getId()).setName(file.getName()).setMimeType(file.getMimeType()).setParents(file.getParents());
    }

    public class Files {
        public List list() {
            return new List();
        }

        public Create create(File metadata) {
            return new Create(metadata);
        }

        public Update update(String fileId, File metadata, FileContent content) {
            return new Update(fileId, metadata, content);
        }

        public class List {
            private String q = "";

            public List setQ(String q) {
                this.q = q;
                return this;
            }

            /**
             * Spaces are ignored, so files from every space are listed. The real service lists
             * only the named spaces.
             */
            public List setSpaces(String spaces) {
                return this;
            }

            /**
             * Only the first mimeType term and the first parents term are applied, and any other
             * condition, such as a name test, is ignored. The real service evaluates the whole
             * query.
             */
            public FileList execute() throws IOException {
                Matcher mime = Pattern.compile("mimeType='([^']*)'").matcher(q);
                Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
                String mimeType = mime.find() ? mime.group(1) : null;
                String parentId = parent.find() ? parent.group(1) : null;
                java.util.List<File> files = new ArrayList<>();
                synchronized (store) {
                    for (File file : store.values()) {
                        if ((mimeType == null || mimeType.equals(file.getMimeType()))
                                && (parentId == null || file.getParents().contains(parentId))) {
                            files.add(copy(file));
                        }
                    }
                }
                return new FileList(files);
            }
        }

        public class Create {
            private final File metadata;

            Create(File metadata) {
                this.metadata = metadata;
            }

            public File execute() throws IOException {
                File file = copy(metadata).setId(UUID.randomUUID().toString());
                synchronized (store) {
                    store.put(file.getId(), file);
                }
                return copy(file);
            }
        }

        public class Update {
            private final String fileId;
            private final File metadata;
            private final FileContent content;

            Update(String fileId, File metadata, FileContent content) {
                this.fileId = fileId;
                this.metadata = metadata;
                this.content = content;
            }

            public File execute() throws IOException {
                byte[] bytes = content == null ? null : java.nio.file.Files.readAllBytes(content.getFile().toPath());
                synchronized (store) {
                    File file = store.get(fileId);
                    if (file == null) {
                        throw new IOException("File not found: " + fileId);
                    }
                    if (metadata.getName() != null) {
                        file.setName(metadata.getName());
                    }
                    if (bytes != null) {
                        contents.put(fileId, bytes);
                    }
                    return copy(file);
                }
            }
        }
    }
}
