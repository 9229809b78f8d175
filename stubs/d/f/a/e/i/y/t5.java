// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a shared ML Kit type with its ready component, b.
package d.f.a.e.i.y;

import com.google.firebase.components.Component;

public final class t5 {
    public static final Component<t5> b =
            Component.builder(t5.class).factory(container -> new t5()).build();
}
