// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a shared ML Kit type with its ready component, b.
package d.f.a.e.i.y;

import com.google.firebase.components.Component;

public final class c6 {
    public static final Component<c6> b =
            Component.builder(c6.class).factory(container -> new c6()).build();
}
