/*
 * Collects one video's metadata while a SAX parser walks an XML document, checking each start tag.
 * The first video, trackingData param and textstream elements fill the shared video object. Later
 * matches are ignored because each branch writes only while its target field is still empty. The
 * caller reads video after parsing.
 */
package com.cylara.news.other

import com.cylara.news.model.Video
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

class VideoXmlHandler : DefaultHandler() {
    val video = Video()

    @Throws(SAXException::class)
    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        // Once url is set, later video tags leave all five fields alone; spaces in src become %20.
        if("video".equals(qName, true)) {
            if (video.url.isNullOrEmpty()) {
                val src = attributes.getValue("src").replace(" ", "%20")
                video.url = src
                video.title = attributes.getValue("title")
                video.gUid = attributes.getValue("guid")
                video.duration = attributes.getValue("dur")
                video.type = attributes.getValue("type")
            }
        }
        if ("param".equals(qName, true) && "trackingData".equals(attributes.getValue("name"), true)) {
            if (video.trackingData.isNullOrEmpty()) {
                video.trackingData = attributes.getValue("value")
            }
        }
        if("textstream".equals(qName, true)) {
            if (video.textStreamUrl.isNullOrEmpty()) {
                val src = attributes.getValue("src").replace(" ", "%20")
                video.textStreamUrl = src
                video.textStreamMimeType = attributes.getValue("type")
            }
        }
        // A ref title is used only while title is still empty and is skipped if it is empty
        // itself; a video tag seen later still overwrites it.
        if (video.title.isNullOrEmpty()) {
            if ("ref".equals(qName, true)) {
                val refTitle = attributes.getValue("title")
                if (!refTitle.isNullOrEmpty()) {
                    video.title = attributes.getValue("title")
                }
            }
        }
    }
}
