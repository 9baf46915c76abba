package com.meltarix.portal.cocosconfig

import android.content.Context

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.meltarix.portal.cocosconfig.network.FeaturesJson
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.network.ServerSettings

import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the feature config JSON from the config server (a path of the server's base URL),
 * parses it into [FeaturesJson] and hands it to the [FeatureManager].
 */
class ConfigUpdater(
    private val context: Context,
    private val okHttpClient: OkHttpClient,
    private val featureManager: FeatureManager,
) {

    /** Blocks for the download; throws IOException when the server cannot be reached or answers an error. */
    @Throws(IOException::class)
    fun updateConfig(): FeaturesJson {
        val url = ServerSettings.getBaseUrl(context).toHttpUrl().resolve(CONFIG_PATH)!!
        okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Feature config answered ${response.code}")
            // The raw text is kept because the manager receives it along with the parsed result.
            val json = response.body!!.string()
            // Parsing comes before the hand-over, so a malformed document throws and the manager
            // keeps its previous config.
            val features = parse(json)
            featureManager.setFeatureConfig(json, features)
            return features
        }
    }

    companion object {
        private const val CONFIG_PATH = "config/features"

        /**
         * One shared mapper, so a server answer with features this build does not know still
         * parses.
         */
        private val objectMapper = ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        /** Keys missing from [json] give false; keys the app does not know are ignored. */
        @JvmStatic
        fun parse(json: String): FeaturesJson = objectMapper.readValue(json, FeaturesJson::class.java)
    }
}
