package com.belrazo.eztalk3.eztalkflutter

import android.content.Context

import c1.j_2

import com.bumptech.glide.GlideBuilder

import p1.a_2

import r1.i_2

class EzFlutterGlideModule : a_2() {
    override fun b(
        context: Context,
        builder: GlideBuilder
    ) {
        // The base class's b runs first, before the step added here.
        super.b(context, builder)
        // The options object is created but not handed to the builder
        i_2().h(
            j_2.a
        )
    }
}
