/*
 * Wraps the caller's content view in a FrameLayout that shows exactly one of four states: a tinted
 * spinner, a message, an error message with a retry button, or the content. Each show method
 * records the state and passes it to updateState, which sets the visibility of every view. The
 * content view is named by the first ProgressiveFrameLayout styleable attribute. It is found
 * either by lookup when the id is set, or when a child with that id is added later.
 */
package com.cylara.news.view

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.cylara.news.R

class ProgressiveFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * These are assigned in init, and every public method relies on them.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var messageLayout: LinearLayout
    private lateinit var messageView: TextView
    private lateinit var tryAgain: Button

    private var state = STATE.LOADING

    /**
     * Stays null until a child with contentLayoutId is found, and updateState then skips it.
     */
    private var contentLayout: View? = null
    private var contentLayoutId = 0

    init {
        init(context, attrs, defStyleAttr, defStyleRes)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressiveFrameLayout, defStyleAttr, defStyleRes)
        // Content layout id is the first attribute of the styleable
        val contentId = typedArray.getResourceId(0, 0)
        // The typed array is recycled right after its only read.
        typedArray.recycle()

        // Children declared in XML are added after the constructor returns, so the lookup in
        // setContentLayoutId cannot find them here, and onViewAdded picks them up.
        LayoutInflater.from(context).inflate(R.layout.progressive_layout, this, true)

        progressBar = findViewById(R.id.progressBar)
        messageLayout = findViewById(R.id.messageLayout)
        messageView = findViewById(R.id.message)
        tryAgain = findViewById(R.id.tryAgain)

        // SRC_IN keeps the spinner drawable's shape and alpha but replaces its colour with
        // navy_blue.
        progressBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context, R.color.navy_blue), PorterDuff.Mode.SRC_IN)

        setContentLayoutId(contentId)
    }

    /**
     * Finds only children already attached. A child with this id added later is captured in
     * onViewAdded.
     */
    fun setContentLayoutId(@IdRes contentId: Int) {
        this.contentLayoutId = contentId
        contentLayout = findViewById(contentId)
    }

    /**
     * Replaces any earlier listener. The button is visible only in the ERROR state.
     */
    fun setOnRetryListener(onRetryListener: OnRetryListener) {
        tryAgain.setOnClickListener { onRetryListener.onRetry() }
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child.id == contentLayoutId) {
            contentLayout = child
        }
    }

    /**
     * The state field starts as LOADING, but nothing is applied until one of the show methods
     * runs, so until then the views keep their XML visibility.
     */
    fun showLoading() {
        state = STATE.LOADING
        updateState(state)
    }

    fun showMessage(@StringRes messageId: Int) {
        val message = context.getString(messageId)
        showMessage(message)
    }

    fun showMessage(message: String) {
        state = STATE.MESSAGE
        messageView.text = message
        updateState(state)
    }

    /**
     * Shares the message view with showMessage, and additionally shows the retry button.
     */
    fun showErrorMessage(@StringRes errorId: Int) {
        val message = context.getString(errorId)
        showErrorMessage(message)
    }

    fun showErrorMessage(errorMessage: String) {
        state = STATE.ERROR
        messageView.text = errorMessage
        updateState(state)
    }

    fun showContent() {
        state = STATE.CONTENT
        updateState(state)
    }

    /**
     * LOADING makes the content INVISIBLE, so it keeps its layout space. MESSAGE and ERROR make it
     * GONE, which removes it from layout.
     */
    private fun updateState(state: STATE) {
        when (state) {
            STATE.LOADING -> {
                progressBar.visibility = View.VISIBLE
                messageLayout.visibility = View.GONE
                messageView.visibility = View.GONE
                tryAgain.visibility = View.GONE

                contentLayout?.visibility = View.INVISIBLE
            }
            STATE.MESSAGE -> {
                progressBar.visibility = View.GONE
                messageLayout.visibility = View.VISIBLE
                messageView.visibility = View.VISIBLE
                tryAgain.visibility = View.GONE

                contentLayout?.visibility = View.GONE
            }
            STATE.ERROR -> {
                progressBar.visibility = View.GONE
                messageLayout.visibility = View.VISIBLE
                messageView.visibility = View.VISIBLE
                tryAgain.visibility = View.VISIBLE

                contentLayout?.visibility = View.GONE
            }
            STATE.CONTENT -> {
                progressBar.visibility = View.GONE
                messageLayout.visibility = View.GONE
                messageView.visibility = View.GONE
                tryAgain.visibility = View.GONE

                contentLayout?.visibility = View.VISIBLE
            }
        }
    }

    interface OnRetryListener {
        fun onRetry()
    }

    enum class STATE {
        LOADING, MESSAGE, ERROR, CONTENT
    }
}
