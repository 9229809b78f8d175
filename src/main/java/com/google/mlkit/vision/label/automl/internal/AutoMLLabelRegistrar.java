package com.google.mlkit.vision.label.automl.internal;

import android.content.Context;

import d.f.a.e.i.y.c6;
import d.f.a.e.i.y.m_2;
import d.f.a.e.i.y.t5;
import d.f.a.e.i.y.v5;
import d.f.a.e.i.y.x5;
import d.f.d.o.n_2;
import d.f.d.o.r;
import d.f.d.o.u;
import d.f.g.a.c.e_2;
import d.f.g.a.d.d_2;
import d.f.g.a.d.i_2;
import d.f.g.d.e.e.d.a0;
import d.f.g.d.e.e.d.b0;
import d.f.g.d.e.e.d.b_2;
import d.f.g.d.e.e.d.c0;
import d.f.g.d.e.e.d.d0;
import d.f.g.d.e.e.d.f0;
import d.f.g.d.e.e.d.q;
import d.f.g.d.e.e.d.w;
import d.f.g.d.e.e.d.z;

import java.util.List;

/**
 * Each entry below names its type with n_2.a or n_2.h and lists what it is built from; q, w and
 * b_2 are each provided by one entry and required by a later one, so those pairs must be kept
 * together.
 */
public class AutoMLLabelRegistrar implements r {

  @Override
  public List<n_2<?>> getComponents() {
    return m_2.u(
        v5.a,
        t5.b,
        x5.d_5,
        c6.b,
        n_2.a(q.class).b(u.j(x5.class)).b(u.j(i_2.class)).f(z.a).d(),
        n_2.h(e_2.a_2.class).b(u.k(q.class)).f(b0.a).d(),
        n_2.a(d.f.g.d.e.e.d.n_2.class)
            .b(u.j(Context.class))
            .b(u.j(d.f.g.a.d.q.e_2.class))
            .f(a0.a)
            .c()
            .d(),
        n_2.a(w.class).b(u.j(i_2.class)).f(d0.a).d(),
        n_2.a(b_2.class)
            .b(u.j(w.class))
            .b(u.j(d_2.class))
            .b(u.j(x5.class))
            .f(c0.a)
            .d(),
        n_2.h(d.f.g.d.b.c.e_2.c_2.class)
            .b(u.k(b_2.class))
            .f(f0.a)
            .d());
  }
}
