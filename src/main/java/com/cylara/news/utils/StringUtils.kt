package com.cylara.news.utils

import android.content.Context
import com.cylara.news.R
import org.apache.commons.lang3.math.NumberUtils

object StringUtils {

    /**
     * Matches from "<" to the next ">", across line breaks. A "<" with no later ">" is kept.
     */
    private val HTML_TAG = Regex("<[^>]*>")
    /**
     * Matches spaces, tabs and line breaks, each removed one by one.
     */
    private val WHITE_SPACE = Regex("\\s")

    /**
     * Removes every whitespace character, e.g. " a b " becomes "ab"; null becomes "".
     */
    @JvmStatic
    fun removeWhiteSpaces(value: String?): String = value.orEmpty().replace(WHITE_SPACE, "")

    /**
     * Removes HTML tags and keeps their text and entities, e.g. "<p>a &amp; b</p>" becomes
     * "a &amp; b"; null becomes "".
     */
    @JvmStatic
    fun stripHtmlTags(value: String?): String = value.orEmpty().replace(HTML_TAG, "")

    /**
     * Parses an integer; null or text that is not a number gives 0.
     */
    @JvmStatic
    fun toInt(value: String?): Int = NumberUtils.toInt(value)

    /**
     * The article page loaded into the detail WebView. The date, byline and body elements carry
     * the ids that ArticleDetailAdapter hides by script when their content is empty, and the
     * sponsor element stays hidden until the adapter shows it for sponsored articles.
     */
    @JvmStatic
    fun getArticleHtmlContent(
        context: Context,
        title: String,
        displayDate: String,
        byLine: String,
        contentBody: String?
    ): String {
        val sponsorId = context.getString(R.string.sponsor_section_id)
        val displayDateId = context.getString(R.string.article_display_date_id)
        val byLineId = context.getString(R.string.article_byline_id)
        val contentId = context.getString(R.string.article_html_content_id)
        // All values are inserted as given, without escaping, so any markup in them renders as
        // HTML.
        return StringBuilder()
            .append("<!DOCTYPE html><html><head>")
            .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
            .append("<meta charset=\"UTF-8\">")
            .append("</head><body>")
            .append("<div id=\"").append(sponsorId).append("\" style=\"display:none\"")
            .append(" onclick=\"activity.showSponsorDialog()\">")
            .append(context.getString(R.string.sponsored)).append("</div>")
            .append("<h1>").append(title).append("</h1>")
            .append("<div id=\"").append(displayDateId).append("\">").append(displayDate).append("</div>")
            .append("<div id=\"").append(byLineId).append("\">").append(byLine).append("</div>")
            .append("<div id=\"").append(contentId).append("\">").append(contentBody.orEmpty()).append("</div>")
            .append("</body></html>")
            .toString()
    }
}
