// Stand-in for AndroidHttp (obfuscated name kept, as the code uses it; no registry serves the
// Android Drive client): the transport of the Drive stand-in goes nowhere.
package q2;

public class a_2 {
    /** newCompatibleTransport */
    public static a_2 a() {
        return new a_2();
    }
}
