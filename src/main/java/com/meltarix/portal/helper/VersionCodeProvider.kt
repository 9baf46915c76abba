package com.meltarix.portal.helper

import android.content.Context

import androidx.core.content.pm.PackageInfoCompat

/**
 * The installed app's version code, as the package manager reports it.
 */
class VersionCodeProvider(private val context: Context) {

    /**
     * PackageInfoCompat gives the long version code on newer platforms and the int one on older
     * ones; flags 0 asks for no extra package details.
     */
    fun provideVersionCode(): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
}
