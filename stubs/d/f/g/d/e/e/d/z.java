// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): the factory a, which makes a q.
package d.f.g.d.e.e.d;

import com.google.firebase.components.ComponentFactory;

public final class z {
    public static final ComponentFactory<q> a = container -> new q();
}
