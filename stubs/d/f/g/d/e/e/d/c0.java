// Stand-in for an obfuscated ML Kit / Firebase-components internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): the factory a, which makes a b_2.
package d.f.g.d.e.e.d;

public final class c0 {
    public static final d.f.d.o.q a = b_2::new;
}
