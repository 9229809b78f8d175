// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): the factory a, which makes a w.
package d.f.g.d.e.e.d;

import com.google.firebase.components.ComponentFactory;

public final class d0 {
    public static final ComponentFactory<w> a = container -> new w();
}
