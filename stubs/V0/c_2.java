// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (obfuscated name kept, as the
// code uses it).
package V0;

public interface c_2 {
    void a(b_2 initializationStatus);
}
