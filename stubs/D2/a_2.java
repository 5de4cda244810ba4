// Stand-in for the Drive client's JSON factory (obfuscated name kept, as the code uses it).
package D2;

public class a_2 {
}
