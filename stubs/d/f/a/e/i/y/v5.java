// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a shared ML Kit type with its ready component, a.
package d.f.a.e.i.y;

import com.google.firebase.components.Component;

public final class v5 {
    public static final Component<v5> a =
            Component.builder(v5.class).factory(container -> new v5()).build();
}
