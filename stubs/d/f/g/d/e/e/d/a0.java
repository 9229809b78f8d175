// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): the factory a, which makes a n_2.
package d.f.g.d.e.e.d;

import com.google.firebase.components.ComponentFactory;

public final class a0 {
    public static final ComponentFactory<n_2> a = container -> new n_2();
}
