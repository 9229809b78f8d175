// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a plain type, with the nested type a_2.
package d.f.g.a.c;

public final class e_2 {
    public static final class a_2 {
    }
}
