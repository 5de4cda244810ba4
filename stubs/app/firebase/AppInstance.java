// Stand-in for Firebase's FirebaseApp (package name kept, as the code uses it; no registry serves
// Firebase): a named app with its data-collection default.
package app.firebase;

public class AppInstance {
    private final String name;
    private final boolean dataCollectionDefaultEnabled;

    public AppInstance(String name, boolean dataCollectionDefaultEnabled) {
        this.name = name;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    public boolean isDefaultApp() {
        return "[DEFAULT]".equals(name);
    }

    public boolean isDataCollectionDefaultEnabled() {
        return dataCollectionDefaultEnabled;
    }
}
