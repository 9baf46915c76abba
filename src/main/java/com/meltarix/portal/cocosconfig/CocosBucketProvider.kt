package com.meltarix.portal.cocosconfig

import android.content.Context

import kotlin.random.Random

/**
 * The installation's bucket (0 to 99) for gradual feature roll-outs: drawn once at random and
 * kept on the device.
 */
class CocosBucketProvider(context: Context) {

    /**
     * One store per installation, so every account on the device shares the same bucket.
     */
    private val store = context.getSharedPreferences("cocos_bucket", Context.MODE_PRIVATE)

    /**
     * -1 means "not drawn yet": the first read draws a value in 0..99 and stores it, and later
     * reads return the stored one.
     */
    val bucket: Int
        get() = store.getInt(KEY_BUCKET, -1).takeIf { it >= 0 }
            ?: Random.nextInt(BUCKET_COUNT).also { store.edit().putInt(KEY_BUCKET, it).apply() }

    private companion object {
        const val KEY_BUCKET = "bucket"
        const val BUCKET_COUNT = 100
    }
}
