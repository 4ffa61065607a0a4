/*
 * Fills a grid with at most nine provider cells, each showing the provider's name and a logo
 * loaded through Fresco from the base path plus the provider's image path. getView inflates a new
 * cell or reuses one through its tag, and sets a new cell's height to a third of the grid's
 * height. It then has the inner holder bind the item for that position. When the grid has no
 * height yet, the adapter tells the listener to hide the grid and show an error message.
 */
package com.cylara.news.tve.mvpd

import android.graphics.drawable.Animatable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.cylara.cpc.core.model.MVPD
import com.cylara.news.R

class FavoriteProvidersAdapter(
    path: String,
    mvpdList: ArrayList<MVPD>,
    listener: FavoriteProvidersAdapter.MvpdErrorListener
) : BaseAdapter() {

  /**
   * Caps getCount: 12 providers give 9 cells, and 4 providers give 4.
   */
  private val defaultItemCount = 9
  private val httpPath: String = path
  private val errorListener: FavoriteProvidersAdapter.MvpdErrorListener = listener
  private var mvpds: ArrayList<MVPD> = mvpdList

  interface MvpdErrorListener {
    fun showErrorMsg(title: String?, message: String?)
    fun showMvpdGrid(doShow: Boolean)
  }

  /**
   * Height is set only when a cell is first inflated, so recycled cells keep the height they got
   * then. On the zero-height path the cell is still returned and bound, and the listener is called
   * once for each new cell.
   */
  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
    var convertView: View? = convertView
    val holder: MvpdGridViewHolder
    val inflater = LayoutInflater.from(parent?.context)
    if (convertView == null) {
      // Items take a third of the grid's height; a zero height means the grid could not be laid out.
      val height = parent?.height?.div(3) ?: 0
      convertView = inflater.inflate(R.layout.mvpd_grid_item, parent, false)
      if (height == 0) {
        val errorMsg: String? = parent?.context?.getString(R.string.server_error_title)
        val errorDesc: String? = parent?.context?.getString(R.string.mvpd_error_msg)
        errorListener.showMvpdGrid(false)
        errorListener.showErrorMsg(errorMsg, errorDesc)
      } else {
        val layoutParams: ViewGroup.LayoutParams = convertView.layoutParams
        layoutParams.height = height
        convertView.layoutParams = layoutParams
      }
      holder = MvpdGridViewHolder(convertView)
      convertView.tag = holder
    } else {
      holder = convertView.tag as MvpdGridViewHolder
    }
    holder.updateContent(position)
    return convertView
  }

  /**
   * Indexes the list directly. The grid asks only for positions below getCount, which never
   * exceeds the list size.
   */
  override fun getItem(position: Int): MVPD? {
    return mvpds[position]
  }

  override fun getCount(): Int {
    return if (mvpds.size < defaultItemCount) {
      mvpds.size
    } else {
      defaultItemCount
    }
  }

  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  inner class MvpdGridViewHolder(itemView: View) {
    val imageView: SimpleDraweeView = itemView.findViewById(R.id.mvpdProvider)
    val progressContainer: LinearLayout = itemView.findViewById(R.id.mvpdProviderLoadingContainer)
    private val progressTitle: TextView = itemView.findViewById(R.id.mvpdProviderName)

    /**
     * A null provider or name leaves the title blank.
     */
    fun updateContent(position: Int) {
      val mvpd = getItem(position)
      progressTitle.text = mvpd?.name ?: ""

      // The logo address is the base path with the provider's image path appended directly, with
      // no separator added between them.
      val imageRequest = ImageRequestBuilder.newBuilderWithSource(
          Uri.parse((httpPath + mvpd?.apploggedInImage_2x)))
          .build()

      // On success the logo replaces the loading container. On failure the logo is hidden but only
      // the spinner inside the container is removed, so the rest of that container stays on
      // screen.
      val controllerListener = object : BaseControllerListener<ImageInfo>() {
        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
          imageView.visibility = View.VISIBLE
          progressContainer.visibility = View.GONE
        }

        override fun onFailure(id: String?, throwable: Throwable?) {
          imageView.visibility = View.INVISIBLE
          progressContainer.findViewById<ProgressBar>(R.id.mvpdProgress).visibility = View.GONE
        }
      }

      // Tap-to-retry lets the user tap a failed logo to request it again.
      val draweeController = Fresco.newDraweeControllerBuilder()
          .setImageRequest(imageRequest)
          .setTapToRetryEnabled(true)
          .setControllerListener(controllerListener)
          .build()

      imageView.controller = draweeController


    }

  }
}
