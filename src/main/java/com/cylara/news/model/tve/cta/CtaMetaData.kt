package com.cylara.news.model.tve.cta

/**
 * The call to action shown over the live stream: an image, a line of text and the store link a
 * tap opens.
 */
class CtaMetaData {
    var text: String? = null
    /**
     * Images and storeLink start as empty holders rather than null.
     */
    var images: Images = Images()
    var storeLink: StoreLink = StoreLink()

    class Images {
        var mobile: String? = null
    }

    class StoreLink {
        var android: String? = null
    }
}
