// Stand-in for an obfuscated ML Kit / Firebase-components internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): the factory a, which makes a n_2.
package d.f.g.d.e.e.d;

public final class a0 {
    public static final d.f.d.o.q a = n_2::new;
}
