package com.cylara.news.data.room.model.weather

/**
 * The locations a weather lookup found for a point, best match first.
 */
class WeatherData(val locations: List<TwcLocation>)
