/*
 * Turns Gson JsonObject trees into model objects by writing each tree back to a JSON string and
 * binding that string with Gson. Both methods return null when the input is null, or when Gson
 * throws JsonSyntaxException, whose message is logged under the class's simple name.
 */
package com.cylara.news.utils

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.cylara.news.model.Article
import com.cylara.news.model.NavigationMenuModule

object ParserUtil {
    private val LOG_TAG = ParserUtil::class.java.simpleName

    fun serializeArticles(jsonObject: JsonObject?): NavigationMenuModule? {
        if (jsonObject == null)
            return null
        try {
            // A new Gson is made on every call, so no parser state is shared between calls.
            val gson = Gson()
            return gson.fromJson(jsonObject.toString(), NavigationMenuModule::class.java)
        } catch (je: JsonSyntaxException) {
            Log.e(LOG_TAG,je.message)
        }
        return null
    }

    fun serializeArticleContent(jsonObject: JsonObject?): Article? {
        if (jsonObject == null)
            return null
        try {
            val gson = Gson()
            return gson.fromJson(jsonObject.toString(), Article::class.java)
        } catch (je: JsonSyntaxException) {
            Log.e(LOG_TAG,je.message)
        }
        return null
    }

}
