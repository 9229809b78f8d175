// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): the factory a, which makes a e_2.c_2.
package d.f.g.d.e.e.d;

import com.google.firebase.components.ComponentFactory;

import d.f.g.d.b.c.e_2;

public final class f0 {
    public static final ComponentFactory<e_2.c_2> a = container -> new e_2.c_2();
}
