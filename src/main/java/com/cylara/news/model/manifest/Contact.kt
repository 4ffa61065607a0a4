package com.cylara.news.model.manifest

/**
 * The station's name, postal address and phone number for the contact page.
 */
class Contact {
    /**
     * All fields stay null when the manifest omits them.
     */
    var name: String? = null
    var addressLine1: String? = null
    var addressLine2: String? = null
    var phoneNumber: String? = null
}
