/*
 * Turns a feed module and its headline article into the text, image URL and View visibility values
 * that the header layout binds. The caller sets the module with its headline article, the header
 * flag and the navigation type. Each getter then derives its value from those fields on every read
 * and tolerates a null headline. When the header flag is set it shows the header and hides the
 * module title, so the two never show together. The context is used only to decide whether the
 * summary fits.
 */
package com.cylara.news.home.viewmodel;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;

import com.cylara.news.model.Article;
import com.cylara.news.model.ItemModule;
import com.cylara.news.utils.ArticleUtils;
import com.cylara.news.utils.DeviceInfo;

/**
 * The header part of a feed module: the module title, or the investigations header for the first
 * module of the investigations section, and the module's lead (headline) article.
 */
public class PhotoCentricViewModel extends ViewModel {

    /**
     * Used only for the tablet check in getSummaryVisibility.
     */
    private final Context context;
    private ItemModule itemModule;
    private Article headlineArticle;
    /**
     * When true, the header replaces the module title.
     */
    private boolean needToShowHeader;
    private int navigationType;

    public PhotoCentricViewModel(@NonNull Context context) {
        this.context = context;
    }

    public boolean getNeedToShowHeader() {
        return needToShowHeader;
    }

    public void setNeedToShowHeader(boolean needToShowHeader) {
        this.needToShowHeader = needToShowHeader;
    }

    /**
     * The module and the headline are set together. A null article hides the headline and makes
     * its getters return null or 0.
     */
    public void setHeadlineArticle(@NonNull ItemModule itemModule, @Nullable Article article) {
        this.itemModule = itemModule;
        headlineArticle = article;
    }

    public void setNavigationType(int navigationType) {
        this.navigationType = navigationType;
    }

    @Nullable
    public String getModuleTitle() {
        return itemModule == null ? null : itemModule.getTitle();
    }

    /** The module title shows unless the investigations header takes its place. */
    public int getTitleVisibility() {
        String title = getModuleTitle();
        // For example, the title "Top Stories" with no header gives VISIBLE. A null or empty
        // title, or the header flag being set, gives GONE.
        return !needToShowHeader && title != null && !title.isEmpty() ? View.VISIBLE : View.GONE;
    }

    public int getHeaderVisibility() {
        return needToShowHeader ? View.VISIBLE : View.GONE;
    }

    /**
     * True for the investigations home and series navigation types.
     */
    public boolean isInvestigation() {
        return navigationType == ArticleUtils.TYPE_INVESTIGATION_HOME
                || navigationType == ArticleUtils.TYPE_INVESTIGATION_SERIES;
    }

    public int getHeadlineVisibility() {
        // GONE for a missing article and for one that reports itself empty.
        return headlineArticle == null || headlineArticle.isEmpty() ? View.GONE : View.VISIBLE;
    }

    @Nullable
    public String getHeadline() {
        return headlineArticle == null ? null : headlineArticle.getTitle();
    }

    /** The lead image, else the thumbnail. */
    @Nullable
    public String getImageUrl() {
        if (headlineArticle == null) {
            return null;
        }
        String leadImage = headlineArticle.getLeadImageURL();
        // A null or empty lead image URL falls back to the thumbnail, which may itself be null.
        return leadImage != null && !leadImage.isEmpty() ? leadImage : headlineArticle.getThumbnailImageURL();
    }

    @Nullable
    public String getSummary() {
        return headlineArticle == null ? null : headlineArticle.getSummary();
    }

    /** The summary fits only the wider tablet tiles. */
    public int getSummaryVisibility() {
        String summary = getSummary();
        // On phones the summary is GONE even when it has text.
        return DeviceInfo.isDeviceATablet(context) && summary != null && !summary.isEmpty() ? View.VISIBLE : View.GONE;
    }

    @Nullable
    public String getLastUpdatedTime() {
        return headlineArticle == null ? null : headlineArticle.getDisplayTimestamp();
    }

    public int getLastUpdatedTimeVisibility() {
        String time = getLastUpdatedTime();
        return time == null || time.isEmpty() ? View.GONE : View.VISIBLE;
    }

    public int getSponsoredLabelVisibility() {
        return headlineArticle != null && headlineArticle.getSponsored() ? View.VISIBLE : View.GONE;
    }

    /** Zero when the article type has no icon. */
    public int getArticleTypeDrawableResId() {
        // Passes true where the grid tiles pass false.
        return headlineArticle == null ? 0 : ArticleUtils.INSTANCE.getTypeIndicatorIcon(headlineArticle, true);
    }

    public int getArticleTypeIndicatorVisibility() {
        // INVISIBLE keeps the icon's space in the layout when there is no icon.
        return getArticleTypeDrawableResId() != 0 ? View.VISIBLE : View.INVISIBLE;
    }
}
