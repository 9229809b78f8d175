// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a plain type.
package d.f.g.d.e.e.d;

public final class n_2 {
}
