// Stand-in for an obfuscated ML Kit / Firebase-components internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a component: the type it provides (alone, or into a set of that type), what it depends on,
// its factory, and whether it is made eagerly.
package d.f.d.o;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class n_2<T> {
    public final Class<T> type;
    public final boolean set;
    public final List<u> dependencies;
    public final q factory;
    public final boolean eager;

    private n_2(Builder<T> builder) {
        type = builder.type;
        set = builder.set;
        dependencies = Collections.unmodifiableList(builder.dependencies);
        factory = builder.factory;
        eager = builder.eager;
    }

    /** A component that provides type. */
    public static <T> Builder<T> a(Class<T> type) {
        return new Builder<>(type, false);
    }

    /** A component that adds an instance into the set of type. */
    public static <T> Builder<T> h(Class<T> type) {
        return new Builder<>(type, true);
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final boolean set;
        private final List<u> dependencies = new ArrayList<>();
        private q factory;
        private boolean eager;

        private Builder(Class<T> type, boolean set) {
            this.type = type;
            this.set = set;
        }

        public Builder<T> b(u dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> f(q factory) {
            this.factory = factory;
            return this;
        }

        public Builder<T> c() {
            eager = true;
            return this;
        }

        public n_2<T> d() {
            return new n_2<>(this);
        }
    }
}
