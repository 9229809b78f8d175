// Stand-in for an obfuscated ML Kit / Firebase-components internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a component's dependency on a type, either one required instance (j) or the set of all
// instances provided into a set (k).
package d.f.d.o;

public final class u {
    public final Class<?> type;
    public final boolean set;

    private u(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    public static u j(Class<?> type) {
        return new u(type, false);
    }

    public static u k(Class<?> type) {
        return new u(type, true);
    }
}
