// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): list helpers.
package d.f.a.e.i.y;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class m_2 {
    /** Its arguments as an unmodifiable list. */
    @SafeVarargs
    public static <T> List<T> u(T... items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }
}
