package com.cylara.news.utils

object VersionUtils {

    /**
     * Renaming this key makes every existing install look like a fresh one.
     */
    private const val PREF_VERSION_NAME = "version_name"

    /**
     * Compares dotted versions part by part as numbers, so "6.15" is older than "6.16" and newer
     * than "6.9"; missing parts count as 0 ("6.15" equals "6.15.0"). A null or blank latest
     * version means no update.
     */
    @JvmStatic
    fun isNewVersionAvailable(currentVersion: String?, latestVersion: String?): Boolean {
        // A blank latest version means no update, whatever the current version is.
        if (latestVersion.isNullOrBlank()) return false
        val current = versionParts(currentVersion)
        val latest = versionParts(latestVersion)
        // Shorter versions are padded with 0s. For example, "6.15" against "6.15.1" compares 0
        // with 1 at index 2 and reports an update.
        for (index in 0 until maxOf(current.size, latest.size)) {
            val currentPart = current.getOrElse(index) { 0 }
            val latestPart = latest.getOrElse(index) { 0 }
            // The first differing part decides the result. Later parts are not looked at.
            if (latestPart != currentPart) return latestPart > currentPart
        }
        // Equal versions are not an update.
        return false
    }

    /**
     * Stores the running version name, read back by getPreviousVersionName on the next start.
     */
    @JvmStatic
    fun setVersionName(versionName: String) {
        // Should be called after reading getPreviousVersionName. Otherwise the previous value is
        // already overwritten.
        SharedPreferences.getInstance().put(PREF_VERSION_NAME, versionName)
    }

    /**
     * The version name stored by an earlier start, or null on a fresh install.
     */
    @JvmStatic
    fun getPreviousVersionName(): String? = SharedPreferences.getInstance().getString(PREF_VERSION_NAME)

    /**
     * Numeric value of each dot-separated part; the leading digits count, so "15b" is 15 and a
     * part without digits is 0.
     */
    private fun versionParts(version: String?): List<Int> =
        version.orEmpty().trim().split('.').map { part ->
            part.trim().takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }
}
