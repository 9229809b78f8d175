// Stand-in for an obfuscated ML Kit / Firebase-components internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a shared ML Kit type with its ready component, a.
package d.f.a.e.i.y;

import d.f.d.o.n_2;

public final class v5 {
    public static final n_2<v5> a = n_2.a(v5.class).f(v5::new).d();
}
