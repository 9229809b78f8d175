package com.google.mlkit.vision.label.automl.internal;

import static org.junit.Assert.assertEquals;

import d.f.d.o.n_2;
import d.f.d.o.u;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AutoMLLabelRegistrarTest {
    private static String describe(n_2<?> component) {
        List<String> dependencies = new ArrayList<>();
        for (u dependency : component.dependencies) {
            dependencies.add((dependency.set ? "set of " : "") + dependency.type.getName());
        }
        return (component.set ? "into set " : "") + component.type.getName() + " <- " + dependencies + (component.eager ? " eager" : "");
    }

    @Test
    public void listsTheTenComponentsWithTheirDependencies() {
        List<String> components = new ArrayList<>();
        for (n_2<?> component : new AutoMLLabelRegistrar().getComponents()) {
            components.add(describe(component));
        }
        assertEquals(List.of(
                "d.f.a.e.i.y.v5 <- []",
                "d.f.a.e.i.y.t5 <- []",
                "d.f.a.e.i.y.x5 <- []",
                "d.f.a.e.i.y.c6 <- []",
                "d.f.g.d.e.e.d.q <- [d.f.a.e.i.y.x5, d.f.g.a.d.i_2]",
                "into set d.f.g.a.c.e_2$a_2 <- [set of d.f.g.d.e.e.d.q]",
                "d.f.g.d.e.e.d.n_2 <- [android.content.Context, d.f.g.a.d.q.e_2] eager",
                "d.f.g.d.e.e.d.w <- [d.f.g.a.d.i_2]",
                "d.f.g.d.e.e.d.b_2 <- [d.f.g.d.e.e.d.w, d.f.g.a.d.d_2, d.f.a.e.i.y.x5]",
                "into set d.f.g.d.b.c.e_2$c_2 <- [set of d.f.g.d.e.e.d.b_2]"), components);
    }
}
