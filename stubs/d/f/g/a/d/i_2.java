// Stand-in for an obfuscated ML Kit internal that AutoMLLabelRegistrar names
// (no served package holds it under this name): a plain type.
package d.f.g.a.d;

public final class i_2 {
}
