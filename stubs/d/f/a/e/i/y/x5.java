// Stand-in for an obfuscated ML Kit / Firebase-components internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a shared ML Kit type with its ready component, d_5.
package d.f.a.e.i.y;

import d.f.d.o.n_2;

public final class x5 {
    public static final n_2<x5> d_5 = n_2.a(x5.class).f(x5::new).d();
}
