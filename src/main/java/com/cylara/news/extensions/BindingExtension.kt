/*
 * Data binding adapters that route layout attributes to view setters, so XML expressions can set
 * images, colors, fonts and the night-mode state of CurrentConditionsLayout.
 */
package com.cylara.news.extensions

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter
import com.facebook.drawee.view.SimpleDraweeView
import com.cylara.news.view.CurrentConditionsLayout

@BindingAdapter("android:src")
fun ImageView.loadImage(imageDrawable: Int) {
    // Here android:src takes a drawable resource id, not a Drawable.
    setImageResource(imageDrawable)
}

@BindingAdapter("imageUri")
fun SimpleDraweeView.loadImage(imageUrl: String?) {
    setImageURI(imageUrl)
}

@BindingAdapter("viewAspectRatio")
fun SimpleDraweeView.loadImage(aspectRatio: Float) {
    setAspectRatio(aspectRatio)
}

@BindingAdapter("backgroundColor")
fun View.backgroundColor(color: Int) {
    // The bound value must be a color resource id resolved against the view's context; a raw ARGB
    // value makes getColor throw.
    setBackgroundColor(ContextCompat.getColor(this.context, color))
}

@BindingAdapter("fontFamily")
fun TextView.setFontFamily(fontFamily: String) {
    // Always yields NORMAL style.
    typeface = Typeface.create(fontFamily, Typeface.NORMAL)
}

@BindingAdapter("state_night_mode_enabled")
fun CurrentConditionsLayout.setStateNightModeEnabled(enableNightMode: Boolean) {
    setNightModeEnabled(enableNightMode)
}
