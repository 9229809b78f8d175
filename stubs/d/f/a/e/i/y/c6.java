// Stand-in for an obfuscated ML Kit / Firebase-components internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a shared ML Kit type with its ready component, b.
package d.f.a.e.i.y;

import d.f.d.o.n_2;

public final class c6 {
    public static final n_2<c6> b = n_2.a(c6.class).f(c6::new).d();
}
