// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a shared ML Kit type with its ready component, d_5.
package d.f.a.e.i.y;

import com.google.firebase.components.Component;

public final class x5 {
    public static final Component<x5> d_5 =
            Component.builder(x5.class).factory(container -> new x5()).build();
}
