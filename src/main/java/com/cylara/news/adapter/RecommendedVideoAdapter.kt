/*
 * Shows recommended videos as rows with a thumbnail and a headline. The row at currentPosition is
 * labelled now playing and the row after it up next. refreshPosition moves that marker and rebinds
 * every row. A click on a row hands its bound video and adapter position to the optional
 * OnRecommendedVideoItemClick listener.
 */
package com.cylara.news.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.cylara.news.R
import com.cylara.news.model.RecommendedVideo
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.view.NbcRecyclerView

class RecommendedVideoAdapter(private val recommendedVideos: ArrayList<RecommendedVideo>) :
    NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>() {
    /**
     * Index of the playing video; it starts at 0, so the first row shows now playing before any
     * refreshPosition call.
     */
    private var currentPosition = 0
    private var listener: OnRecommendedVideoItemClick? = null
    /**
     * Leading padding: the first row gets the value for 14 and every other row the value for 7.
     */
    private val normalPaddingLeft = DeviceInfo.getValuesInPixel(7)
    private val firstItemPaddingLeft = DeviceInfo.getValuesInPixel(14)

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {
        val recommendedVideoItemView = LayoutInflater.from(context).inflate(
            R.layout.recommended_video_item,
            parent,
            false
        )
        return RecommendedVideoItemViewHolder(recommendedVideoItemView)
    }

    override fun onBindHolder(viewHolder: NbcRecyclerView.ViewHolder, position: Int) {
        viewHolder.updateContent(position)
    }

    override fun getItemCount(): Int {
        return recommendedVideos.size
    }

    fun setOnVideoItemClickListener(listener: OnRecommendedVideoItemClick?) {
        this.listener = listener
    }

    fun refreshPosition(position: Int) {
        currentPosition = position
        // A full rebind is needed because the old and the new now-playing and up-next rows all
        // change their labels.
        notifyDataSetChanged()
    }

    inner class RecommendedVideoItemViewHolder(itemView: View) : NbcRecyclerView.ViewHolder(
        itemView
    ), View.OnClickListener {
        private val imageView: SimpleDraweeView = itemView.findViewById(R.id.image_view)
        private val headline: TextView = itemView.findViewById(R.id.headline)
        private val videoType: TextView = itemView.findViewById(R.id.video_status)
        private val playIcon: ImageView = itemView.findViewById(R.id.video_play_icon)
        private val parent: ConstraintLayout = itemView.findViewById(R.id.parent)

        init {
            // Checked once, when the holder is created, so the play icon's visibility stays fixed
            // for the holder's life.
            if (DeviceInfo.isDeviceATablet(context)) {
                playIcon.visibility = View.VISIBLE
            } else {
                playIcon.visibility = View.GONE
            }
            itemView.setOnClickListener(this)
        }

        override fun updateContent(position: Int) {
            val video = recommendedVideos[position]
            // The tag keeps the bound video, so onClick reports the item shown without looking it
            // up in the list again.
            itemView.tag = video
            headline.text = video.name
            imageView.setImageURI(video.thumbnail)
            parent.setPaddingRelative(if (position == 0) firstItemPaddingLeft else normalPaddingLeft, 0, 0,
                0)
            // E.g. with currentPosition 2, row 2 is now playing and row 3 is up next; all other
            // rows hide the label with INVISIBLE, which keeps its space in the layout.
            if (position == currentPosition) {
                videoType.visibility = View.VISIBLE
                videoType.setText(R.string.now_playing)
                videoType.setBackgroundColor(getColor(R.color.now_playing_background))
            } else if (position == currentPosition + 1) {
                videoType.visibility = View.VISIBLE
                videoType.setText(R.string.up_next)
                videoType.setBackgroundColor(getColor(R.color.up_next_background))
            } else {
                videoType.visibility = View.INVISIBLE
            }
        }

        override fun onClick(v: View) {
            // Nothing happens when no listener is set; adapterPosition can be NO_POSITION (-1)
            // while the holder is being removed.
            listener?.onVideoItemClick(itemView.tag as RecommendedVideo, adapterPosition)
        }
    }

    interface OnRecommendedVideoItemClick {
        fun onVideoItemClick(data: RecommendedVideo?, position: Int)
    }
}
