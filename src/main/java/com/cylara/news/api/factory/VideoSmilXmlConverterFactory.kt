package com.cylara.news.api.factory

import com.cylara.news.model.Video
import com.cylara.news.other.VideoXmlHandler
import java.lang.reflect.Type
import javax.xml.parsers.SAXParserFactory
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Reads the video service's SMIL document into a Video with VideoXmlHandler. Other response
 * types are left to the next converter.
 */
class VideoSmilXmlConverterFactory private constructor() : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        // Null lets Retrofit try the next factory. This factory must be registered before any
        // converter that would also claim Video.
        return if (type == Video::class.java) VideoSmilXmlConverter() else null
    }

    private class VideoSmilXmlConverter : Converter<ResponseBody, Video> {
        override fun convert(value: ResponseBody): Video {
            // use closes the body even when parsing throws.
            value.use { body ->
                val handler = VideoXmlHandler()
                // A malformed document throws, which Retrofit reports through onFailure.
                SAXParserFactory.newInstance().newSAXParser().parse(body.byteStream(), handler)
                // Filled in by the handler during parsing.
                return handler.video
            }
        }
    }

    companion object {
        /**
         * The constructor is private, so this is the only way to get the factory.
         */
        @JvmStatic
        fun create(): VideoSmilXmlConverterFactory = VideoSmilXmlConverterFactory()
    }
}
