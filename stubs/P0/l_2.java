// Stand-in for Google Mobile Ads' LoadAdError (obfuscated name kept, as the code uses it).
package P0;

public class l_2 extends b_2 {
    public l_2(int code, String message) {
        super(code, message);
    }
}
