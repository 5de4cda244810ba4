// Stand-in for the Drive v3 client (obfuscated name kept, as the code uses it; no registry serves
// the Android Drive client): files live in memory in this process instead of on a remote drive.
// Listing understands the query forms the app sends: mimeType='..', trashed=false, '..' in parents.
package G2;

import H2.b_2;
import H2.c_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class a_2 {
    private static final Map<String, b_2> store = new LinkedHashMap<>();
    private static final Map<String, byte[]> contents = new LinkedHashMap<>();

    private final String applicationName;

    a_2(a_3 builder) {
        this.applicationName = builder.applicationName;
    }

    /** files */
    public Files l() {
        return new Files();
    }

    /** Drive.Builder */
    public static class a_3 {
        private String applicationName;

        public a_3(q2.a_2 transport, D2.a_2 jsonFactory, t2.a_2 credential) {
        }

        /** setApplicationName */
        public a_3 j(String name) {
            this.applicationName = name;
            return this;
        }

        /** build */
        public a_2 h() {
            return new a_2(this);
        }
    }

    private static b_2 copy(b_2 file) {
        return new b_2().setId(file.p()).s(file.getName()).r(file.getMimeType()).t(file.getParents());
    }

    public class Files {
        /** list */
        public FileListRequest b() {
            return new FileListRequest();
        }

        /** create */
        public CreateRequest a(b_2 metadata) {
            return new CreateRequest(metadata);
        }

        /** update */
        public UpdateRequest c(String fileId, b_2 metadata, y2.f_2 content) {
            return new UpdateRequest(fileId, metadata, content);
        }
    }

    public class FileListRequest {
        private String q = "";

        /** setQ */
        public FileListRequest A(String q) {
            this.q = q;
            return this;
        }

        /** setSpaces */
        public FileListRequest B(String spaces) {
            return this;
        }

        /** execute */
        public c_2 n() throws IOException {
            Matcher mime = Pattern.compile("mimeType='([^']*)'").matcher(q);
            Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
            String mimeType = mime.find() ? mime.group(1) : null;
            String parentId = parent.find() ? parent.group(1) : null;
            List<b_2> files = new ArrayList<>();
            synchronized (store) {
                for (b_2 file : store.values()) {
                    if ((mimeType == null || mimeType.equals(file.getMimeType()))
                            && (parentId == null || file.getParents().contains(parentId))) {
                        files.add(copy(file));
                    }
                }
            }
            return new c_2(files);
        }
    }

    public class CreateRequest {
        private final b_2 metadata;

        CreateRequest(b_2 metadata) {
            this.metadata = metadata;
        }

        /** execute */
        public b_2 n() throws IOException {
            b_2 file = copy(metadata).setId(UUID.randomUUID().toString());
            synchronized (store) {
                store.put(file.p(), file);
            }
            return copy(file);
        }
    }

    public class UpdateRequest {
        private final String fileId;
        private final b_2 metadata;
        private final y2.f_2 content;

        UpdateRequest(String fileId, b_2 metadata, y2.f_2 content) {
            this.fileId = fileId;
            this.metadata = metadata;
            this.content = content;
        }

        /** execute */
        public b_2 n() throws IOException {
            byte[] bytes = content == null ? null : java.nio.file.Files.readAllBytes(content.getFile().toPath());
            synchronized (store) {
                b_2 file = store.get(fileId);
                if (file == null) {
                    throw new IOException("File not found: " + fileId);
                }
                if (metadata.getName() != null) {
                    file.s(metadata.getName());
                }
                if (bytes != null) {
                    contents.put(fileId, bytes);
                }
                return copy(file);
            }
        }
    }
}
