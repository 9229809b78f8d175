// Stand-in for an obfuscated ML Kit / Firebase-components internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): the factory a, which makes a e_2.a_2.
package d.f.g.d.e.e.d;

import d.f.g.a.c.e_2;

public final class b0 {
    public static final d.f.d.o.q a = e_2.a_2::new;
}
