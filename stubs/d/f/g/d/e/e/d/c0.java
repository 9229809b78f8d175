// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): the factory a, which makes a b_2.
package d.f.g.d.e.e.d;

import com.google.firebase.components.ComponentFactory;

public final class c0 {
    public static final ComponentFactory<b_2> a = container -> new b_2();
}
