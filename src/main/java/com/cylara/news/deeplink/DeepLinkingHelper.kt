package com.cylara.news.deeplink

import android.content.Context
import android.os.Bundle
import com.cylara.news.enums.PushFailureType
import com.cylara.news.model.PushResult
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.utils.ManifestUtils
import java.util.regex.Pattern

/**
 * Turns a push notification (or an inbox message passed on as one) into a screen: the link the
 * push carries goes through UrlFilter.
 */
object DeepLinkingHelper {

    /**
     * Matches a last path segment of four or more digits, with an optional trailing slash, at the
     * end of the path.
     */
    private val WP_CONTENT_ID = Pattern.compile("/(\\d{4,})/?$")

    /**
     * Receives the result of a push whose content has to be loaded first.
     */
    interface Listener {
        fun onSuccess(pushResult: PushResult)

        fun onFailure(type: PushFailureType, contentId: String?)
    }

    /**
     * Opens the link of a push.
     *
     * @return true when a screen was opened, false when the push carries no usable link, null
     * while its content loads; the outcome then goes to the context's Listener.
     */
    fun handlePushNotification(context: Context, bundle: Bundle?): Boolean? {
        if (bundle == null) {
            return false
        }
        val manifest = ManifestUtils.getInstance().manifest
        // False here means the push carries none of the configured URL keys.
        val key = getPushNotificationUrlKey(manifest, bundle.keySet()) ?: return false
        // The bundle value may not be a String, so toString is used instead of a cast.
        val url = bundle.get(key)?.toString()
        if (url.isNullOrEmpty()) {
            return false
        }
        return UrlFilter.filter(context, url.trim(), false, null)
    }

    /**
     * The key under which a push carries its link: the manifest's push URL key (one or more keys,
     * comma separated), if the push has it.
     */
    fun getPushNotificationUrlKey(manifest: Manifest?, keys: Set<String>?): String? {
        if (manifest == null || keys.isNullOrEmpty()) {
            return null
        }
        // With no key configured in the manifest, no push yields a link. Example: "url, link"
        // gives "url" and " link" before trimming.
        val urlKeys = manifest.pushNotificationUrlKey?.split(",") ?: return null
        // The first configured key that the push carries wins; blank entries, such as the one in
        // "a,,b", are skipped.
        return urlKeys.map { it.trim() }.firstOrNull { it.isNotEmpty() && keys.contains(it) }
    }

    /**
     * The content id of a site link that ends in a numeric path segment, e.g. "1234567" for
     * "/news/local/some-story/1234567/".
     */
    fun getContentIdFromWP(path: String?): String? {
        if (path.isNullOrEmpty()) {
            return null
        }
        val matcher = WP_CONTENT_ID.matcher(path)
        // The match must sit at the end of the path, so "/story/123/" gives null because it has
        // fewer than four digits.
        return if (matcher.find()) matcher.group(1) else null
    }
}
