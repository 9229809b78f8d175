// Stand-in for an obfuscated ML Kit / Firebase-components internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): the component registrar interface.
package d.f.d.o;

import java.util.List;

public interface r {
    List<n_2<?>> getComponents();
}
