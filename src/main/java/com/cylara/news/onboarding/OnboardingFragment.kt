/*
 * Base screen for one onboarding page. Subclasses supply the headline, message, flavor text, gif
 * resource, placeholder image and an optional gif-start observer, and this class binds them to a
 * shared layout. onCreateView inflates the layout and caches its views. onActivityCreated then
 * fetches the activity-scoped OnboardingViewModel, registers the observer, shows or hides each
 * text view by whether its value is null or empty, and fills the paging label from the view model.
 * Subclasses handle the button through onClick and can call setGifControllerListener to load the
 * gif into the image view once the views exist.
 */
package com.cylara.news.onboarding

import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.cylara.news.R

/**
 * Subclasses must provide every abstract value and onClick, because this class registers itself as
 * the button's click listener.
 */
abstract class OnboardingFragment : Fragment(), View.OnClickListener {

    /** What headline text, if any, should be used? */
    abstract val headlineText: String?
    /** What message body text, if any, should be used? */
    abstract val messageText: SpannableString?
    /** What flavor text, if any, should be used? */
    abstract val messageFlavorText: String?
    /** What gif resource should be used? */
    abstract val gifRes: Int
    /** What graphic should be shown if the image fails, if any? */
    abstract val imagePlaceHolderResId: Int?
    /** The live data observer that starts the gif playing, if any */
    abstract val gifStartObserver: Observer<Int>?

    protected lateinit var onboardingImageView: SimpleDraweeView
    /**
     * These view references are assigned in onCreateView and the view model in onActivityCreated;
     * reading any of them earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var headlineTextView: TextView
    protected lateinit var messageTextView: TextView
    protected lateinit var messageFlavorTextView: TextView
    protected lateinit var onboardingPaging: TextView
    protected lateinit var onboardingButton: Button
    protected lateinit var onboardingViewModel: OnboardingViewModel
    protected lateinit var onboardingAlertList: RecyclerView
    protected lateinit var onboardingMessageContainer: ConstraintLayout

    /**
     * Created once per fragment instance and attached to each controller built by
     * setGifControllerListener.
     */
    private val controllerListener: ControllerListener<ImageInfo> = OnboardingControllerListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_onboarding, container, false)
        onboardingImageView = view.findViewById(R.id.onboardingImage)
        headlineTextView = view.findViewById(R.id.onboardingHeadline)
        messageTextView = view.findViewById(R.id.onboardingMessage)
        messageFlavorTextView = view.findViewById(R.id.onboardingFlavor)
        onboardingPaging = view.findViewById(R.id.onboardingPaging)
        onboardingButton = view.findViewById(R.id.onboardingButton)
        onboardingAlertList = view.findViewById(R.id.onboardingAlertsList)
        onboardingMessageContainer = view.findViewById(R.id.onboardingMessageContainer)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoping the provider to the activity means every fragment in the same activity gets the
        // same OnboardingViewModel instance; activity!! throws if the fragment is not attached.
        onboardingViewModel = ViewModelProvider(activity!!).get(OnboardingViewModel::class.java)
        // The observer is bound to the activity's lifecycle rather than this fragment's, and it is
        // not registered at all when a subclass returns null.
        gifStartObserver?.let { onboardingViewModel.shouldStartGif.observe(activity!! as LifecycleOwner,
            it
        ) }
        // Each text view follows the same rule: a null or empty value hides the view with GONE so
        // it takes no space; otherwise the view is shown with the text.
        if (!headlineText.isNullOrEmpty()) {
            headlineTextView.visibility = View.VISIBLE
            headlineTextView.text = headlineText
        } else {
            headlineTextView.visibility = View.GONE
        }

        if (!messageText.isNullOrEmpty()) {
            messageTextView.visibility = View.VISIBLE
            messageTextView.text = messageText
        } else {
            messageTextView.visibility = View.GONE
        }

        if (!messageFlavorText.isNullOrEmpty()) {
            messageFlavorTextView.visibility = View.VISIBLE
            messageFlavorTextView.text = messageFlavorText
        } else {
            messageFlavorTextView.visibility = View.GONE
        }

        val onboardingPagingText = onboardingViewModel.getOnboardingPaging(context, this, 3)
        // A null result uses INVISIBLE rather than GONE, so the label keeps its space in the
        // layout.
        if (onboardingPagingText == null) {
            onboardingPaging.visibility = View.INVISIBLE
        } else {
            onboardingPaging.visibility = View.VISIBLE
            onboardingPaging.text = onboardingPagingText
        }

        onboardingButton.setOnClickListener(this)

        // With no placeholder the whole image view is hidden; otherwise the resource becomes the
        // failure image Fresco shows if loading fails.
        if (imagePlaceHolderResId == null) {
            onboardingImageView.visibility = View.GONE
        } else {
            onboardingImageView.visibility = View.VISIBLE
            imagePlaceHolderResId?.let { onboardingImageView.hierarchy.setFailureImage(it) }
        }
    }

    /**
     * Only the request's source Uri is handed to the controller. This must be called after
     * onCreateView, because it replaces the controller on onboardingImageView.
     */
    protected fun setGifControllerListener() {
        val request = ImageRequestBuilder.newBuilderWithResourceId(gifRes).build()

        val controller = Fresco.newDraweeControllerBuilder()
            .setUri(request.sourceUri)
            .setControllerListener(controllerListener)
            .build()

        onboardingImageView.controller = controller
    }

}
