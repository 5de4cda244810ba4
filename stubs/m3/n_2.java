// Stand-in for FirebaseRemoteConfigSettings (obfuscated name kept, as the code uses it).
package m3;

public class n_2 {
    private final long minimumFetchIntervalInSeconds;

    n_2(b_2 builder) {
        this.minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    public static class b_2 {
        private long minimumFetchIntervalInSeconds = 43200L;

        public b_2() {
        }

        /** setMinimumFetchIntervalInSeconds */
        public b_2 d(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        /** build */
        public n_2 c() {
            return new n_2(this);
        }
    }
}
