// Stand-in for an obfuscated ML Kit / Firebase-components internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a component factory, which makes the component's instance.
package d.f.d.o;

public interface q {
    Object a();
}
