// Stand-in for an obfuscated ML Kit / Firebase-components internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): the factory a, which makes a w.
package d.f.g.d.e.e.d;

public final class d0 {
    public static final d.f.d.o.q a = w::new;
}
