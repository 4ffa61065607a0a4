/*
 * Inherits every article and page-view setter and adds three gallery keys, each set with a single
 * put.
 */
package com.cylara.news.analytics.views

/**
 * Analytics metric containing content regarding a page view of gallery
 */
class GalleryPageView : ArticlePageView() {
    fun setGalleryName(galleryName: String) {
        put(GALLERY_NAME, galleryName)
    }

    fun setGallerySlide(gallerySlide: String) {
        put(GALLERY_SLIDE, gallerySlide)
    }

    fun setGalleryType(galleryType: String) {
        put(GALLERY_TYPE, galleryType)
    }

    companion object {
        private const val GALLERY_NAME = "nbcuots.galleryname"
        private const val GALLERY_SLIDE = "nbcuots.galleryslide"
        private const val GALLERY_TYPE = "nbcuots.gallerytype"

        /**
         * This public constant is not read by any setter here; callers decide which field receives
         * it.
         */
        const val FULL_PHOTO_PLAYER_USER_ENGAGED = "full photo player-user engaged"
    }
}
