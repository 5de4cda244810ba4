// Stand-in for Google Mobile Ads' AdError (obfuscated name kept, as the code uses it).
package P0;

public class b_2 {
    private final int code;
    private final String message;

    public b_2(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
