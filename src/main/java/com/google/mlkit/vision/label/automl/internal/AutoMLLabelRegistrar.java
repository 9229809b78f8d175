package com.google.mlkit.vision.label.automl.internal;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;

import d.f.a.e.i.y.c6;
import d.f.a.e.i.y.m_2;
import d.f.a.e.i.y.t5;
import d.f.a.e.i.y.v5;
import d.f.a.e.i.y.x5;
import d.f.g.a.c.e_2;
import d.f.g.a.d.d_2;
import d.f.g.a.d.i_2;
import d.f.g.d.e.e.d.a0;
import d.f.g.d.e.e.d.b0;
import d.f.g.d.e.e.d.b_2;
import d.f.g.d.e.e.d.c0;
import d.f.g.d.e.e.d.d0;
import d.f.g.d.e.e.d.f0;
import d.f.g.d.e.e.d.n_2;
import d.f.g.d.e.e.d.q;
import d.f.g.d.e.e.d.w;
import d.f.g.d.e.e.d.z;

import java.util.List;

/**
 * Each entry below names its type with Component.builder or Component.intoSetBuilder and lists
 * what it is built from; q, w and b_2 are each provided by one entry and required by a later one,
 * so those pairs must be kept together.
 */
public class AutoMLLabelRegistrar implements ComponentRegistrar {

  @Override
  public List<Component<?>> getComponents() {
    return m_2.u(
        v5.a,
        t5.b,
        x5.d_5,
        c6.b,
        Component.builder(q.class).add(Dependency.required(x5.class)).add(Dependency.required(i_2.class)).factory(z.a).build(),
        Component.intoSetBuilder(e_2.a_2.class).add(Dependency.setOf(q.class)).factory(b0.a).build(),
        Component.builder(n_2.class)
            .add(Dependency.required(Context.class))
            .add(Dependency.required(d.f.g.a.d.q.e_2.class))
            .factory(a0.a)
            .alwaysEager()
            .build(),
        Component.builder(w.class).add(Dependency.required(i_2.class)).factory(d0.a).build(),
        Component.builder(b_2.class)
            .add(Dependency.required(w.class))
            .add(Dependency.required(d_2.class))
            .add(Dependency.required(x5.class))
            .factory(c0.a)
            .build(),
        Component.intoSetBuilder(d.f.g.d.b.c.e_2.c_2.class)
            .add(Dependency.setOf(b_2.class))
            .factory(f0.a)
            .build());
  }
}
