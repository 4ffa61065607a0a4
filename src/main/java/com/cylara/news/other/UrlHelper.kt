/*
 * Builds and parses the app's request URLs. The baseUrl getter reads the base URL string resource
 * once and rewrites its host prefix when DevSettings has the stage API enabled and a subdomain
 * chosen. It then caches the result, so later changes to those settings are not picked up.
 * makeValidUrl puts that base in front of relative paths and adds query parameters, and
 * getSectionUrl and getSearchUrl build on it. getFullWebLinkUrl uses baseUrl directly, addParams
 * fills URL templates, and splitQuery decodes a URL's query into an ordered map.
 */
package com.cylara.news.other

import android.net.Uri
import android.webkit.URLUtil
import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.model.manifest.WebUrl
import com.cylara.news.settings.dev.DevSettings
import com.cylara.news.utils.ManifestUtils
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.jvm.JvmStatic

object UrlHelper {
    const val WORDPRESS_DEV = "Wordpress - Dev"
    const val WORDPRESS_UAT = "Wordpress - UAT"
    const val WORDPRESS_VIP = "Wordpress - VIP"
    const val WORDPRESS_STAGE = "Wordpress - Stage"
    const val CLICKABILITY_STAGE = "Clickability - Stage"

    /**
     * Empty means not yet computed; nothing in this object clears it once it is set.
     */
    private var cachedBaseUrl: String = ""

    val baseUrl: String
        get() {
            if (cachedBaseUrl.isNotEmpty()) return cachedBaseUrl
            with (NbcNews.nbcNews) {
                var url = getString(R.string.base_url)

                // The rewrite runs only when stage is enabled and subDomain is non-empty;
                // otherwise the resource URL is kept as is.
                if (DevSettings.isStageApiEnabled) {
                    val subDomain = DevSettings.subDomain
                    if (!subDomain.isNullOrEmpty()) {
                        var toReplace = ""
                        var toReplaceWith = ""
                        val protocolToAdd = when {
                            url.contains("http://") -> "http://"
                            url.contains("https://") -> "https://"
                            else -> ""
                        }
                        when(subDomain) {
                            WORDPRESS_DEV -> {
                                toReplace = "${protocolToAdd}www."
                                toReplaceWith = "${protocolToAdd}dev."
                            }
                            WORDPRESS_UAT -> {
                                toReplace = "${protocolToAdd}www."
                                toReplaceWith = "${protocolToAdd}uat."
                            }
                            WORDPRESS_VIP -> {
                                toReplace = "${protocolToAdd}www."
                                toReplaceWith = "${protocolToAdd}vip."
                            }
                            WORDPRESS_STAGE -> {
                                toReplace = "${protocolToAdd}www."
                                toReplaceWith = "${protocolToAdd}stage."
                            }
                            CLICKABILITY_STAGE -> {
                                toReplace = protocolToAdd
                                toReplaceWith = "${protocolToAdd}stage."
                            }
                        }
                        // A subDomain matching none of the constants leaves both strings empty,
                        // and the URL comes out unchanged.
                        url = url.replace(toReplace, toReplaceWith)
                    }
                }

                cachedBaseUrl = url
                return url
            }
        }

    @JvmStatic
    fun getLanguage(): String = if (NbcNews.isTelemundo) "es-US" else "en-US"

    /**
     * Relative paths get baseUrl in front; values starting with http pass through, and null or
     * empty gives an empty string.
     */
    fun getFullWebLinkUrl(webUrl: WebUrl?): String {
        val url = webUrl?.url ?: ""
        return if (url.isNotEmpty() && !url.startsWith("http")) "${baseUrl}$url" else url
    }

    /**
     * Null becomes empty, which makeValidUrl turns into the base URL plus its query parameters;
     * trim drops surrounding characters at or below a space.
     */
    fun getSectionUrl(sectionUrl: String?): String = makeValidUrl(sectionUrl ?: "").trim { it <= ' ' }

    /**
     * Anything URLUtil rejects is treated as a path under baseUrl and gets apiVersion=20 and
     * os=android, plus c=n in stage mode. An accepted URL comes back without them. For example,
     * news/world becomes the base followed by news/world?apiVersion=20&os=android when stage is
     * off.
     */
    fun makeValidUrl(url: String): String {
        if (!URLUtil.isValidUrl(url)) {
            val uriBuilder = Uri.parse("$baseUrl$url").buildUpon()
            if (DevSettings.isStageApiEnabled) uriBuilder.appendQueryParameter("c", "n")
            uriBuilder.appendQueryParameter("apiVersion", "20")
            uriBuilder.appendQueryParameter("os", "android")
            return uriBuilder.build().toString()
        }
        return url
    }

    /**
     * If encoding throws, the raw query is used. The encoded query fills the template's first
     * placeholder and the page the second, e.g. "a b" on page 2 gives a+b and 2.
     */
    fun getSearchUrl(query: String, page: Int): String {
        var encoded = query
        try {
            encoded = URLEncoder.encode(query, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return addParams(makeValidUrl(ManifestUtils.getInstance().manifest.appBaseUrls.search), encoded, page.toString())
    }

    // Fills "%@" placeholders in order; otherwise treats the value as a format string.
    fun addParams(value: String, vararg arguments: String): String {
        if (value.contains("%@")) {
            var result = value
            for (arg in arguments) {
                // Each argument replaces only the first remaining %@, so placeholders fill left to
                // right; leftover placeholders stay in the result.
                val regex = Regex(pattern = "%@")
                result = regex.replaceFirst(result, arg)
            }
            return result
        } else {
            // Without %@ the value is a Java format string whose specifiers, such as %s, take the
            // arguments in order.
            return String.format(value, *arguments)
        }
    }


    @Throws(UnsupportedEncodingException::class, MalformedURLException::class)
    fun splitQuery(url: String?): Map<String, String> = url?.let { splitQuery(URL(it)) } ?: LinkedHashMap()

    @Throws(UnsupportedEncodingException::class)
    private fun splitQuery(url: URL): Map<String, String> {
        val query_pairs = LinkedHashMap<String, String>()
        val query = url.getQuery() ?: return query_pairs
        // Empty pieces from a trailing & are dropped, but an empty piece in the middle still
        // becomes an entry with an empty key.
        val pairs = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (pair in pairs) {
            val idx = pair.indexOf("=")
            // A pair without "=" is stored with an empty value. Repeated keys keep the
            // last value.
            if (idx < 0) {
                query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "")
                continue
            }
            // Only the first = splits the pair, so a=b=c gives key a and value b=c; URLDecoder
            // turns + into a space.
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"))
        }
        return query_pairs
    }
}
