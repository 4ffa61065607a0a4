package com.cylara.news.model.manifest

/**
 * The station's name and postal address for the contact page.
 */
class Contact {
    var name: String? = null
    var addressLine1: String? = null
    var addressLine2: String? = null
}
