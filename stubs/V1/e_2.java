// Stand-in for the Play services OnCompleteListener (obfuscated name kept, as the code uses it).
package V1;

public interface e_2 {
    void a(j_2 task);
}
