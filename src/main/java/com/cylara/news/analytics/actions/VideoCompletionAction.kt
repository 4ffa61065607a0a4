/*
 * Collects the context data for one video playback or ad event. Each setter stores its argument
 * under a fixed analytics key in the inherited map, and the value given to setEvent is what action
 * reports through Actionable. A caller creates an instance, calls whichever setters apply in any
 * order, then reads contextData and action; calling a setter again replaces the earlier value. The
 * nested StringDef annotations let lint flag calls to the event, continuous-play, player-type and
 * format setters that pass values outside their listed constants.
 */
package com.cylara.news.analytics.actions

import androidx.annotation.StringDef
import com.cylara.news.analytics.Actionable
import com.cylara.news.analytics.AnalyticsMetric

class VideoCompletionAction : AnalyticsMetric(), Actionable {

    /**
     * setEvent must have stored a non-null value first, otherwise the cast to String fails instead
     * of returning a name.
     */
    override val action: String get() = get(EVENT) as String

    /**
     * Private constants are context-data keys; public ones are the allowed values that callers
     * pass to the annotated setters.
     */
    companion object {
        private const val APP_ID = "nbcuots.appId"
        private const val SERVER = "nbcuots.server"
        private const val TEMPLATE = "nbcuots.template"
        private const val SECTION = "nbcuots.section"
        private const val SUBSECTION = "nbcuots.subsection"
        private const val DIVISION = "nbcuots.division"
        private const val BUSINESSUNIT = "nbcuots.businessunit"
        private const val CALLSIGN = "nbcuots.callsign"
        private const val MINUTE = "nbcuots.minute"
        private const val HOUR = "nbcuots.hour"
        private const val DAY = "nbcuots.day"
        private const val DATE = "nbcuots.date"
        private const val RSID = "nbcuots.rsid"
        private const val FORMAT = "nbcuots.videoformat"
        private const val PROGRAM = "nbcuots.videoprogram"
        private const val CMS_TITLE = "nbcuots.videocmstitle"
        private const val MPX_TITLE = "nbcuots.videompxtitle"
        /**
         * Milestone names for setEvent, marking the start, quartiles and end of a short-form clip
         * plus the start and end of its ad.
         */
        const val VIDEO_START = "videoStart_shortform"
        const val VIDEO_FIRST_QUARTILE = "video25Percent_shortform"
        const val VIDEO_MID_POINT = "video50Percent_shortform"
        const val VIDEO_THIRD_QUARTILE = "video75Percent_shortform"
        const val VIDEO_END = "videoEnd_shortform"
        const val AD_START = "adStart_shortform"
        const val AD_END = "adEnd_shortform"
        private const val EVENT = "nbcuots.videoevents"
        private const val PLAYER_TYPE = "nbcuots.videoplayertype"
        /**
         * Values for setPlayerType; M3U8 also appears as the only VideoFormat value.
         */
        const val FULL_PLAYER = "fullplayer"
        const val FULL_PLAYER_APP = "fullplayer_app"
        const val TVE_CLIP_PLAYER = "TVE-featured-clips"
        const val ARTICLE_PLAYER = "articleplayer"
        const val LIVE_PLAYER = "liveplayer"
        const val UNAUTH_PLAYER = "liveplayer_tve"
        const val WEATHER_PLAYER = "weatherplayer"
        const val M3U8 = "M3U8"
        private const val MPX_CLIP_ID = "nbcuots.videompxclipID"
        private const val CONTINUOUS_PLAY_KEY = "nbcuots.continuousplay"
        /**
         * Values for setContinuousPlay that describe how playback began; TYPE_WITHOUT_PLAY is
         * accepted but never stored.
         */
        const val CONTINUOUS_PLAY = "continuous play"
        const val CAROUSAL_PLAY = "carousel click"
        const val FIRST_PLAY = "first play"
        const val TYPE_WITHOUT_PLAY = "no play type"
        private const val ORIGINATING_MARKET = "nbcuots.marketoriginality"
        private const val CONTENT_SOURCE = "nbcuots.contentsource"
        private const val SPONSOR_NAME = "nbcuots.sponsorname"
        private const val PUBLISH_DATE = "nbcuots.publishdate"
        private const val VIDEO_TARGET_CONTENTID = "nbcuots.videotargetcontentid"
        private const val LOCAL_ID = "nbcuots.localid"
        private const val LEGACY_ID = "nbcuots.legacyid"
        private const val VIDEO_TAG = "nbcuots.videotag"
        private const val VIDEO_MARKET_ORIGINALITY = "nbcuots.videomarketoriginality"
        private const val VIDEO_COLLECTION = "nbcuots.videocollection"
    }

    fun setAppId(appId: String) {
        put(APP_ID, appId)
    }

    fun setServer(server: String) {
        put(SERVER, server)
    }

    /**
     * Nullable setters store null as a real entry, so the key still appears in contextData with a
     * null value rather than being absent.
     */
    fun setTemplate(template: String?) {
        put(TEMPLATE, template)
    }

    fun setSection(section: String?) {
        put(SECTION, section)
    }

    fun setSubsection(subsection: String?) {
        put(SUBSECTION, subsection)
    }

    fun setDivision(division: String?) {
        put(DIVISION, division)
    }

    fun setBusinessUnit(businessUnit: String?) {
        put(BUSINESSUNIT, businessUnit)
    }

    fun setCallSign(callSign: String?) {
        put(CALLSIGN, callSign)
    }

    fun setMinute(minute: String?) {
        put(MINUTE, minute)
    }

    fun setHour(hour: String?) {
        put(HOUR, hour)
    }

    fun setDay(day: String?) {
        put(DAY, day)
    }

    fun setDate(date: String?) {
        put(DATE, date)
    }

    fun setRsid(rsid: String?) {
        put(RSID, rsid)
    }

    /**
     * The VideoFormat annotation lets lint accept only M3U8 here.
     */
    fun setFormat(@VideoFormat format: String?) {
        put(FORMAT, format)
    }

    fun setProgram(program: String?) {
        put(PROGRAM, program)
    }

    fun setCmsTitle(cmsTitle: String?) {
        put(CMS_TITLE, cmsTitle)
    }

    fun setMpxTitle(mpxTitle: String?) {
        put(MPX_TITLE, mpxTitle)
    }

    /**
     * Also sets what action returns, since action reads this same key.
     */
    fun setEvent(@VideoEvent event: String?) {
        put(EVENT, event)
    }

    fun setPlayerType(@PlayerType playerType: String?) {
        put(PLAYER_TYPE, playerType)
    }

    fun setMpxClipId(mpxClipId: String?) {
        put(MPX_CLIP_ID, mpxClipId)
    }

    /**
     * The match ignores case, so "No Play Type" is skipped as well; a skipped call leaves any
     * earlier continuous-play value in place.
     */
    fun setContinuousPlay(@ContinuousPlay continuousPlayKey: String) {
        //'no play type' is not recorded in the contextdata
        if (!continuousPlayKey.equals(TYPE_WITHOUT_PLAY, true)) {
            put(CONTINUOUS_PLAY_KEY, continuousPlayKey)
        }
    }

    fun setContentSource(contentSource: String?) {
        put(CONTENT_SOURCE, contentSource)
    }

    fun setOriginatingMarket(originatingMarket: String?) {
        put(ORIGINATING_MARKET, originatingMarket)
    }

    fun setSponsorName(sponsorName: String?) {
        put(SPONSOR_NAME, sponsorName)
    }

    fun setPublishDate(publishDate: String?) {
        put(PUBLISH_DATE, publishDate)
    }

    fun setVideoTargetContentId(contentId: String?) {
        put(VIDEO_TARGET_CONTENTID, contentId)
    }

    fun setLocalID(localId: String?) {
        put(LOCAL_ID, localId)
    }

    fun setLegacyId(legacyId: String?) {
        put(LEGACY_ID, legacyId)
    }

    fun setVideoTag(videoTag: String?) {
        put(VIDEO_TAG, videoTag)
    }

    fun setVideoMarketOriginality(videoMarketOriginality: String?) {
        put(VIDEO_MARKET_ORIGINALITY, videoMarketOriginality)
    }

    fun setVideoCollection(collection: String?) {
        put(VIDEO_COLLECTION, collection)
    }

    /**
     * Lint checks these StringDef sets at call sites; the runtime retention keeps the annotations
     * readable by reflection, while nothing in the setters checks the values themselves.
     */
    @StringDef(
            VIDEO_START, VIDEO_FIRST_QUARTILE, VIDEO_MID_POINT, VIDEO_THIRD_QUARTILE, VIDEO_END, AD_START, AD_END
    )
    @Retention(AnnotationRetention.RUNTIME)
    annotation class VideoEvent

    /**
     * Checks setContinuousPlay arguments against the four play-type values.
     */
    @StringDef(CAROUSAL_PLAY,
            CONTINUOUS_PLAY,
            FIRST_PLAY,
            TYPE_WITHOUT_PLAY)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class ContinuousPlay

    /**
     * Checks setPlayerType arguments, including M3U8 alongside the player names.
     */
    @StringDef(
            FULL_PLAYER,
            FULL_PLAYER_APP,
            TVE_CLIP_PLAYER,
            ARTICLE_PLAYER,
            LIVE_PLAYER,
            UNAUTH_PLAYER,
            WEATHER_PLAYER,
            M3U8
    )
    @Retention(AnnotationRetention.RUNTIME)
    annotation class PlayerType

    /**
     * Has a single member, so lint accepts only M3U8 for setFormat.
     */
    @StringDef(
            M3U8
    )
    @Retention(AnnotationRetention.RUNTIME)
    annotation class VideoFormat
}
