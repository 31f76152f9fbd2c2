/*
 * Fills the document view screen from a DocDbModel. init builds the ViewPager2 adapter once, and
 * initData then decrypts and shows the number, issue date and note and starts an image load. The
 * image load decodes on an IO coroutine and hands the result to the adapter on the main thread.
 * That is also where a row of dot indicators is built and kept in step with the selected page
 * through one registered page callback. lastPosition, pageCallback and imagesJob carry state
 * between calls, so init must run before initData, and each data pass replaces the previous job,
 * callback and dots.
 */
package zennetro.digitaldocumentsvault.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.view.View
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.transition.TransitionManager
import androidx.viewpager2.widget.ViewPager2
import zennetro.digitaldocumentsvault.R
import zennetro.digitaldocumentsvault.database.DocDbModel
import zennetro.digitaldocumentsvault.showimage.ShowImageActivity
import zennetro.digitaldocumentsvault.utils.HandlerPas
import zennetro.digitaldocumentsvault.utils.StaticMembers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ViewHelper {

    /**
     * Assigned in init; initRecycler uses it, so initData must not run before init.
     */
    lateinit var adapter: ViewRecyclerAdapter
    /**
     * Index of the dot currently drawn as selected; setCurrentPage clears this one before marking
     * a new one.
     */
    private var lastPosition = 0
    private val encryption = HandlerPas()
    /**
     * Last model passed to initData, read by the fragment's edit action.
     */
    var currentModel: DocDbModel? = null
    /**
     * Kept so the next indicator setup can unregister it instead of stacking callbacks on the
     * pager.
     */
    private var pageCallback: ViewPager2.OnPageChangeCallback? = null
    /**
     * The image load of the last initData, cancelled by a newer one and when the view is destroyed.
     */
    var imagesJob: Job? = null

    fun init(context: Context, view: View){
        // Recycler
        adapter = ViewRecyclerAdapter(object : ViewRecyclerAdapter.Interaction{
            // The image path travels as the "image" extra. When a clicked view is given, the
            // transition named by R.string.transition_image animates from it into
            // ShowImageActivity.
            override fun onItemClicked(imagePath: String, view: View?) {
                // Open in ShowImageActivity
                val intent = Intent(context, ShowImageActivity::class.java)
                intent.putExtra("image", imagePath)

                StaticMembers.unlockApp()

                if((context as Activity?) != null && view != null) {
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(context as Activity, view,
                        context.getString(R.string.transition_image)
                    )
                    context.startActivity(intent, options.toBundle())
                } else
                    context.startActivity(intent)
            }

        })
        view.findViewById<ViewPager2>(R.id.viewDocRecycler).apply {
            orientation = ViewPager2.ORIENTATION_HORIZONTAL
        }
        view.findViewById<ViewPager2>(R.id.viewDocRecycler).apply {
            // Keeps two pages on each side of the current one attached, so neighbouring images are
            // already laid out when swiped to.
            offscreenPageLimit = 2
        }
        view.findViewById<ViewPager2>(R.id.viewDocRecycler).adapter = adapter
    }

    private fun initRecycler(folderPath: String?, view: View){
        // Cancelling first stops an earlier, slower decode from overwriting the images of a newer
        // document.
        imagesJob?.cancel()
        imagesJob = GlobalScope.launch(Dispatchers.IO) {
            // A null folder path ends the coroutine here, leaving the adapter's current data
            // untouched.
            val path = folderPath ?: return@launch
            val images = StaticMembers.decodeImages(path)
            withContext(Dispatchers.Main){
                // With no images the pager is hidden and no indicator is built.
                if(images.isNullOrEmpty()) {
                    // Hide recycler
                    view.findViewById<ViewPager2>(R.id.viewDocRecycler).visibility = View.GONE
                    TransitionManager.beginDelayedTransition(
                        view.findViewById<ConstraintLayout>(R.id.inScrollContainer)
                    )
                } else {
                    // Init indicator view
                    initViewPagerIndicator(view, images.size)
                }
                // Runs in both branches, so an empty or null result also replaces the adapter's
                // previous images.
                adapter.swapData(images)
            }

        }
    }

    /**
     * Rebuilds the dots for size pages and replaces the page callback, so the dot row follows
     * whichever page ViewPager2 reports as selected.
     */
    internal fun initViewPagerIndicator(view: View, size: Int){
        val indicator = view.findViewById<LinearLayout>(R.id.viewDocIndicator)
        indicator.apply {
            // A later emission of the document draws the dots anew, the first one selected
            removeAllViews()
            lastPosition = 0
            initIndicatorView(this, size)
        }
        view.findViewById<ViewPager2>(R.id.viewDocRecycler).apply {
            // Removing the old callback keeps a single listener, so repeated emissions do not
            // animate the dots several times per swipe.
            pageCallback?.let { unregisterOnPageChangeCallback(it) }
            pageCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // The indicator is looked up again on every selection, and setCurrentPage
                    // returns early if it is null.
                    setCurrentPage(view.findViewById<LinearLayout>(R.id.viewDocIndicator), position)
                }
            }
            registerOnPageChangeCallback(pageCallback!!)
        }
    }

    /**
     * Each field helper leaves its row alone when the value is null or blank. A row shown by an
     * earlier emission therefore keeps its old text.
     */
    fun initData(docDbModel: DocDbModel?, view: View){
        initDocNum(docDbModel?.docNumber, view)
        initDocDate(docDbModel?.issuedOn, view)
        initDocNote(docDbModel?.description, view)
        initRecycler(docDbModel?.folderPath, view)
        currentModel = docDbModel
    }

    /**
     * Decrypts the stored number with HandlerPas and reveals its row under an animated layout
     * change.
     */
    private fun initDocNum(docNumber: String?, view: View){
        if(!docNumber.isNullOrBlank()){

            TransitionManager.beginDelayedTransition(
                view.findViewById<ConstraintLayout>(R.id.inScrollContainer)
            )

            view.findViewById<LinearLayout>(R.id.viewDocNumCont).visibility =
                View.VISIBLE

            view.findViewById<TextView>(R.id.viewDocNum).text =
                encryption.decryptMsg(docNumber)
        }
    }

    /**
     * Same pattern as initDocNum, for the issue date.
     */
    private fun initDocDate(docDate: String?, view: View){
        if(!docDate.isNullOrBlank()){

            TransitionManager.beginDelayedTransition(
                view.findViewById<ConstraintLayout>(R.id.inScrollContainer)
            )

            view.findViewById<LinearLayout>(R.id.viewDocIssuedCont).visibility =
                View.VISIBLE

            view.findViewById<TextView>(R.id.viewDocIssued).text =
                encryption.decryptMsg(docDate)
        }
    }

    /**
     * Same pattern as initDocNum, for the free-text note.
     */
    private fun initDocNote(note: String?, view: View){
        if(!note.isNullOrBlank()){

            TransitionManager.beginDelayedTransition(
                view.findViewById<ConstraintLayout>(R.id.inScrollContainer)
            )

            view.findViewById<LinearLayout>(R.id.viewDocNoteCont).visibility =
                View.VISIBLE

            view.findViewById<TextView>(R.id.viewDocNote).text =
                encryption.decryptMsg(note)

        }
    }

    /**
     * For 3 pages this adds three 20dp dots, each with an 8dp end margin. Only the first is
     * selected and has an 8dp start margin. One page adds no dots, and zero pages make the loop
     * add none either.
     */
    private fun initIndicatorView(container: LinearLayout, amount: Int) {
        // Do nothing if only 1 image available
        if(amount == 1) return

        for(i in 0 until amount){
            val view = ImageView(container.context)
            val layoutParams = LinearLayout.LayoutParams(getPx(20), getPx(20)).apply {
                if(i == 0)
                    view.setImageResource(R.drawable.selected_dot).also {
                        marginStart = getPx(8)
                    }
                else
                    view.setImageResource(R.drawable.unselected_dot)

                marginEnd = getPx(8)

            }
            view.layoutParams = layoutParams
            container.addView(view)
        }
    }

    /**
     * Moving from page 0 to page 2 resets child 0 to the unselected dot. Child 2 then bounces to
     * 1.2 times its size and back over 500 ms, and shows the selected dot as the animation starts.
     * Selecting the recorded page does nothing, and missing children, as with a single page, are
     * skipped by the safe calls.
     */
    fun setCurrentPage(container: LinearLayout?, position: Int){
        if(container == null) return
        if(lastPosition != position){
            // Reset last position
            container.getChildAt(lastPosition)?.getToImageView()
                ?.setImageResource(R.drawable.unselected_dot)
            // Animate new position
            container.getChildAt(position)?.getToImageView()?.let {

                val scaleAnimX = ObjectAnimator.ofFloat(it, View.SCALE_X, 1f, 1.2f, 1f).apply {
                    duration = 500
                    interpolator = BounceInterpolator()
                }
                val scaleAnimY = ObjectAnimator.ofFloat(it, View.SCALE_Y, 1f, 1.2f, 1f).apply {
                    duration = 500
                    interpolator = BounceInterpolator()
                }

                val animatorSet = AnimatorSet().apply {
                    playTogether(scaleAnimX, scaleAnimY)
                    addListener(object : Animator.AnimatorListener{
                        override fun onAnimationRepeat(animation: Animator?) {}

                        override fun onAnimationEnd(animation: Animator?) {}

                        override fun onAnimationCancel(animation: Animator?) {}

                        override fun onAnimationStart(animation: Animator?) {
                            it.setImageResource(R.drawable.selected_dot)
                        }
                    })
                }
                animatorSet.start()
            }
            // Updated even when no dot exists at this position, so the next change clears from
            // here.
            lastPosition = position
        }
    }

    /**
     * Uses the system display density: at density 2.5, 20dp becomes 50px, with fractions truncated
     * toward zero.
     */
    private fun getPx(dp: Int): Int {
        val scale: Float = Resources.getSystem().displayMetrics.density
        return (dp * scale).toInt()
    }

    /**
     * Returns null for any other view type, so the safe calls in setCurrentPage skip it.
     */
    private fun View.getToImageView() = if(this is ImageView) this else null

}
