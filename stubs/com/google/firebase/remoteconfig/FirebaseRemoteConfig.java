// Stand-in for Firebase Remote Config (no registry serves Firebase): nothing is fetched, so a fetch
// completes unsuccessfully and every key reads as the SDK's empty default.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public V1.j_2 setConfigSettingsAsync(m3.n_2 settings) {
        return new V1.j_2(true);
    }

    public V1.j_2 setDefaultsAsync(int resourceId) {
        return new V1.j_2(true);
    }

    /** fetchAndActivate: there is no server to fetch from. */
    public V1.j_2 i() {
        return new V1.j_2(false);
    }

    public String getString(String key) {
        return "";
    }

    public long getLong(String key) {
        return 0L;
    }
}
