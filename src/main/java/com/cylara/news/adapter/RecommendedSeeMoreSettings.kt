package com.cylara.news.adapter

/**
 * The description of the video picked in the recommended-videos carousel, for its see-more handling
 * (RecommendedSeeMoreLayoutListener and RecommendedSeeMoreClickListener).
 */
class RecommendedSeeMoreSettings(val description: LeadReadMoreSettings.Description)
