package com.belrazo.eztalk3.eztalkflutter

import android.content.Context

import com.bumptech.glide.load.engine.DiskCacheStrategy

import com.bumptech.glide.GlideBuilder

import com.bumptech.glide.annotation.GlideModule

import com.bumptech.glide.module.AppGlideModule

import com.bumptech.glide.request.RequestOptions

@GlideModule
class EzFlutterGlideModule : AppGlideModule() {
    override fun applyOptions(
        context: Context,
        builder: GlideBuilder
    ) {
        // The base class's applyOptions runs first, before the step added here.
        super.applyOptions(context, builder)
        // Every request caches both the source data and the decoded resources on disk by default
        builder.setDefaultRequestOptions(RequestOptions().diskCacheStrategy(
            DiskCacheStrategy.ALL
        ))
    }
}
