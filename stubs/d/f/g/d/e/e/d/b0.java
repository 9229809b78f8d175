// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): the factory a, which makes a e_2.a_2.
package d.f.g.d.e.e.d;

import com.google.firebase.components.ComponentFactory;

import d.f.g.a.c.e_2;

public final class b0 {
    public static final ComponentFactory<e_2.a_2> a = container -> new e_2.a_2();
}
