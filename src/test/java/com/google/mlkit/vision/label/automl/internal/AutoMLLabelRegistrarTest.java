/*
 * Checks the components AutoMLLabelRegistrar registers by turning each one into a line of text and
 * comparing the whole list in registration order.
 */
package com.google.mlkit.vision.label.automl.internal;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class AutoMLLabelRegistrarTest {
    private static String describe(Component<?> component) {
        Set<String> dependencies = new TreeSet<>();
        for (Dependency dependency : component.getDependencies()) {
            // A set dependency is marked "set of", and the TreeSet sorts the names so the order in
            // which they are declared does not matter.
            dependencies.add((dependency.isSet() ? "set of " : "") + dependency.getInterface());
        }
        // Only the first provided interface is shown. A component that is not a plain value gets
        // the "into set" prefix, and an always-eager one is marked eager.
        return (component.isValue() ? "" : "into set ") + component.getProvidedInterfaces().iterator().next() + " <- " + dependencies + (component.isAlwaysEager() ? " eager" : "");
    }

    @Test
    public void listsTheTenComponentsWithTheirDependencies() {
        List<String> components = new ArrayList<>();
        for (Component<?> component : new AutoMLLabelRegistrar().getComponents()) {
            components.add(describe(component));
        }
        // List equality also checks the order in which the ten components are returned.
        assertEquals(List.of(
                "d.f.a.e.i.y.v5 <- []",
                "d.f.a.e.i.y.t5 <- []",
                "d.f.a.e.i.y.x5 <- []",
                "d.f.a.e.i.y.c6 <- []",
                "d.f.g.d.e.e.d.q <- [d.f.a.e.i.y.x5, d.f.g.a.d.i_2]",
                "into set d.f.g.a.c.e_2$a_2 <- [set of d.f.g.d.e.e.d.q]",
                "d.f.g.d.e.e.d.n_2 <- [android.content.Context, d.f.g.a.d.q.e_2] eager",
                "d.f.g.d.e.e.d.w <- [d.f.g.a.d.i_2]",
                "d.f.g.d.e.e.d.b_2 <- [d.f.a.e.i.y.x5, d.f.g.a.d.d_2, d.f.g.d.e.e.d.w]",
                "into set d.f.g.d.b.c.e_2$c_2 <- [set of d.f.g.d.e.e.d.b_2]"), components);
    }
}
