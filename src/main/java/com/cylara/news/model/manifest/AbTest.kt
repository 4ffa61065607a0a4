package com.cylara.news.model.manifest

/**
 * A server-side A/B test and the variant this install gets.
 */
class AbTest {
    var testName: String = ""
    /**
     * Null when the server sends no variant for the test.
     */
    var testValue: String? = null
}
