/*
 * Shows a splash overlay inside the given container and fills a row of dot images on a timer.
 * Afterwards it either hands off to an app-open ad or removes itself. The constructor inflates the
 * layout and adds empty dots. startLoadingScreen then shows the container and runs a
 * CountDownTimer whose ticks fill dots through showProgress. When the timer finishes, the overlay
 * is either removed at once or, if an ad is available, hidden after a delay while the ad shows.
 * isLoadingScreenActive records whether removal is still pending, and the listener hears when the
 * overlay or ad is gone.
 */
package com.brariro.helpers

import android.app.Activity
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.dalridex.MyApplication
import com.dalridex.R

class LoadingScreen(val activity: Activity, private val layoutId: Int, var loadingScreenContainer: FrameLayout) {

    var isLoadingScreenActive = false
    private var currentActiveDots = 0
    var loadingScreenTimer: CountDownTimer? = null
    private var listener: LoadingScreenListener? = null

    init {
        currentActiveDots = 0
        // The listener is set only when the hosting activity implements LoadingScreenListener;
        // otherwise every callback is skipped by the safe calls.
        if (activity is LoadingScreenListener) {
            setListener(activity)
        }
        initSplash()
    }

    private fun setListener(loadingScreenListener: LoadingScreenListener) {
        this.listener = loadingScreenListener
    }

    fun startLoadingScreen() {
        val duration = activity.resources.getInteger(R.integer.splashDuration)
        val interval = 100;
        showLoadingScreen(duration, interval)
    }

    private fun initSplash() {
        val content = activity.layoutInflater.inflate(layoutId, null)
        loadingScreenContainer.addView(content)
        val numberOfDotsLoadingBar =
                        activity.resources.getInteger(R.integer.numberOfDotsLoadingBar);
        repeat(numberOfDotsLoadingBar) {
            val image = ImageView(activity)
            image.setImageResource(R.drawable.loader_8_empty)
            // The tag records whether a dot is filled; showProgress casts it to Boolean, so it
            // must be set before the first tick.
            image.tag = false
            loadingScreenContainer.findViewById<LinearLayout>(R.id.llLoadingBarContainer)
                    .addView(image)
        }
    }

    private fun showLoadingScreen(duration: Int, interval: Int) {
        loadingScreenContainer.visibility = View.VISIBLE

        isLoadingScreenActive = true
        loadingScreenTimer = object:CountDownTimer(duration.toLong(), interval.toLong()) {

            // Maps the remaining time onto the number of dots that should be filled so far
            override fun onTick(millisUntilFinished: Long) {
                val numberOfDotsLoadingBar =
                                activity.resources.getInteger(R.integer.numberOfDotsLoadingBar)
                // With 10 dots and a 3000 ms splashDuration, a tick at 1500 ms remaining gives
                // 1500/3000*10+1 = 6, so showProgress(4) fills dots 0 to 4.
                if (duration == activity.resources.getInteger(R.integer.splashDuration)) {
                    val remainingDots = millisUntilFinished.toFloat() /
                                    activity.resources.getInteger(R.integer.splashDuration) *
                                    numberOfDotsLoadingBar + 1;
                    showProgress(numberOfDotsLoadingBar - remainingDots.toInt())
                }else{
                    // For any other duration, only the dots not yet active are spread over the
                    // remaining time.
                    val remainingDots = millisUntilFinished.toFloat() /
                                    duration * (numberOfDotsLoadingBar - currentActiveDots) + 1;
                    showProgress(numberOfDotsLoadingBar - remainingDots.toInt())
                }
            }

            override fun onFinish() {
                // The ad path delays hiding the overlay so it stays behind the ad.
                if (MyApplication.appOpenManager.isAdAvailable) {
                    removeLoadingScreenAfterTime()
                    showInterstitialAd()
                } else {
                    removeLoadingScreen()
                }
            }
        }.start()
    }

    private fun showProgress(dotToShow: Int) {
        // The range is inclusive, and a negative value leaves it empty, as on the first tick when
        // nearly the full duration remains.
        for (index in 0..dotToShow) {
            val active = loadingScreenContainer.findViewById<LinearLayout>(R.id.llLoadingBarContainer).getChildAt(index) as ImageView
            if (!(active.tag as Boolean)) {
                (loadingScreenContainer.findViewById<LinearLayout>(R.id.llLoadingBarContainer).getChildAt(index) as ImageView)
                        .setImageResource(R.drawable.loader_8_full)
                (loadingScreenContainer.findViewById<LinearLayout>(R.id.llLoadingBarContainer).getChildAt(index) as ImageView)
                        .tag = true
                // The tag check means each dot is counted once, however many ticks cover it.
                currentActiveDots++
            }
        }
    }

    fun stopLoadingScreenTimer(){
        if (loadingScreenTimer != null){
            // Nulling the timer after cancel makes repeated calls do nothing.
            loadingScreenTimer!!.cancel()
            loadingScreenTimer = null
        }
    }

    private fun showFastLoading() {
        stopLoadingScreenTimer()
        // Ticking every 10 ms with a duration that differs from splashDuration takes the else
        // branch of onTick.
        val duration = activity.resources.getInteger(R.integer.showInterstitialAfter)
        showLoadingScreen(duration, 10)
    }

    private fun showInterstitialAd() {
        if (MyApplication.appOpenManager.isAdAvailable) {
            MyApplication.appOpenManager.showAdIfAvailable {
                // If the delayed hide has already run, only notify; otherwise removeLoadingScreen
                // hides the overlay and notifies.
                if (!isLoadingScreenActive){
                    listener?.onLoadingScreenOrADRemoved()
                } else {
                    removeLoadingScreen()
                }
            }
        } else {
            listener?.onLoadingScreenOrADRemoved()
            Log.d("Splash7ActivityLOG", "The interstitial wasn't loaded yet.")
        }
    }

    fun removeLoadingScreen() {
        // The guard makes removal run once, so the listener is notified once per active overlay.
        if (isLoadingScreenActive) {
            stopLoadingScreenTimer()
            loadingScreenContainer.visibility = View.GONE
            loadingScreenContainer.removeAllViews()
            isLoadingScreenActive = false
            listener?.onLoadingScreenOrADRemoved()
        }
    }

    /**
     * Hides the overlay after removeLoadingScreenAfter ms without notifying the listener, which
     * the ad's callback does instead.
     */
    private fun removeLoadingScreenAfterTime() {
        val removeLoadingScreenAfter =
                        activity.resources.getInteger(R.integer.removeLoadingScreenAfter).toLong();
        object:CountDownTimer(removeLoadingScreenAfter, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                loadingScreenContainer.visibility = View.GONE
                loadingScreenContainer.removeAllViews()
                isLoadingScreenActive = false
            }
        }.start()
    }

    interface LoadingScreenListener{
        fun onLoadingScreenOrADRemoved()
    }

}
