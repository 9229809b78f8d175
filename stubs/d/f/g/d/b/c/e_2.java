// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a plain type, with the nested type c_2.
package d.f.g.d.b.c;

public final class e_2 {
    public static final class c_2 {
    }
}
