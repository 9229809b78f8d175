// Stand-in for an obfuscated ML Kit / Firebase-components internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a shared ML Kit type with its ready component, b.
package d.f.a.e.i.y;

import d.f.d.o.n_2;

public final class t5 {
    public static final n_2<t5> b = n_2.a(t5.class).f(t5::new).d();
}
