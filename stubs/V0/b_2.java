// Stand-in for Google Mobile Ads' InitializationStatus (obfuscated name kept, as the code uses it).
package V0;

public interface b_2 {
}
