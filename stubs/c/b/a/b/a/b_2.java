// Stand-in for the licensing library's validation exception, thrown by the obfuscator c.b.a.b.a.a_2
// when a stored value does not decrypt or was not written under the key asked for.
package c.b.a.b.a;

public class b_2 extends Exception {

    public b_2(String message) {
        super(message);
    }
}
