/*
 * A stopwatch and countdown timer drawn over a swappable background image, with digits shown in
 * four pickers. Touches on the background are scaled to 400x400 skin coordinates and matched to
 * the nearest button, which starts, clears, resets or changes the skin. While running is true, a
 * handler ticker redraws every 500 ms from elapsed realtime; a countdown that passes zero stops
 * the ticker and plays an alarm. Callers change running and then call updateTicker, which keeps
 * the ticker in step with it.
 */
package com.renrenex.ClockSkinCoco

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class ChronoFragment : Fragment() {
    private var minTens: NumberPicker? = null

    private var minOnes: NumberPicker? = null

    private var secTens: NumberPicker? = null

    private var secOnes: NumberPicker? = null

    private var background: ImageView? = null

    private var separator: TextView? = null

    /**
     * Reference instant in elapsedRealtime ms: when counting up, the moment timing began; when
     * counting down, the moment the countdown reaches zero.
     */
    private var startTime: Long = 0

    private var running = false

    /**
     * True while the ticker is posted; updateTicker compares it with running so the runnable is
     * never posted twice.
     */
    private var ticking = false

    private var countDown = false

    private var player: MediaPlayer? = null

    /**
     * Last countdown length in ms, kept so the 'r' button can restart with the same duration.
     */
    private var elapsed: Long = 0

    private val handler = Handler()

    /**
     * Re-posts itself before redrawing, so the chain continues until ticking is cleared and
     * removeCallbacks drops the pending post.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (ticking) {
                handler.postDelayed(this, 500)
                updateDisplay(SystemClock.elapsedRealtime())
            }
        }
    }

    private var skins = ArrayList<ChronoSkin>()

    private var skinIndex = 0

    /**
     * The player is created lazily from the raw resource and reused until stopAlarm releases it.
     */
    private fun playAlarm() {
        if (player == null)
            player = MediaPlayer.create(WatchApp.getInstance(), R.raw.sonnerie)
        try {
            player!!.start()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }

    /**
     * Stops ticker and alarm but leaves startTime and the shown digits unchanged.
     */
    private fun clearState() {
        running = false
        updateTicker()
        stopAlarm()
    }

    private fun stopAlarm() {
        if (player != null) {
            try {
                player!!.stop()
                player!!.release()
                // Released and cleared after stop so the next alarm creates a fresh player. If stop
                // throws, the old player is kept.
                player = null
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Acts only when running differs from ticking; on start it also draws at once so the display
     * doesn't wait for the first 500 ms tick.
     */
    private fun updateTicker() {
        if (running != ticking) {
            ticking = running
            if (running) {
                handler.postDelayed(ticker, 500)
                updateDisplay(SystemClock.elapsedRealtime())
            } else {
                handler.removeCallbacks(ticker)
            }
        }
    }

    fun startTimer() {
        running = true
        updateTicker()
        stopAlarm()
    }

    // -1 selects the next skin in the list
    private fun selectSkin(i: Int) {
        // With four skins, skinIndex 3 and i = -1 give (3 + 1) % 4 = 0, wrapping to the first
        // skin. The index is stored as a string because onCreateView reads it with getString.
        var index = i
        if (index == -1)
            index = (skinIndex + 1) % skins.size
        skinIndex = index

        val settings = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance())
        val editor = settings.edit()
        editor.putString("chrono_skin", skinIndex.toString())
        editor.apply()

        background!!.setBackgroundResource(skins[skinIndex].drawableRes)
    }

    private fun setRunning(running: Boolean) {
        this.running = running
        updateTicker()
    }

    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        WatchApp.setVisible(visible)
        if (visible)
            WatchApp.setResumed(false)
    }

    /**
     * Synchronized on the fragment; in countdown mode the computed value is the time remaining
     * rather than time passed.
     */
    private fun updateDisplay(elapsedRealtime: Long) {
        synchronized(this) {
            var elapsed: Long = if (countDown) startTime - elapsedRealtime else elapsedRealtime - startTime

            // Negative only when a countdown has passed startTime: the ticker stops, the alarm
            // sounds and zero is shown.
            if (elapsed < 0) {
                setRunning(false)
                playAlarm()
                elapsed = 0
            }

            // split into tens of minutes, minutes, tens of seconds and seconds
            val minuteTens = (elapsed / 600000).toInt()
            elapsed -= minuteTens.toLong() * 600 * 1000

            val minuteOnes = (elapsed / 60000).toInt()
            elapsed -= minuteOnes.toLong() * 60 * 1000

            val secondTens = (elapsed / 10000).toInt()
            elapsed -= secondTens.toLong() * 10000

            val secondOnes = (elapsed / 1000).toInt()

            minTens!!.value = minuteTens
            minOnes!!.value = minuteOnes
            secTens!!.value = secondTens
            secOnes!!.value = secondOnes

            // The colon flips on each redraw, so at 500 ms ticks it blinks once a second; the flag
            // lives in the companion and is shared by all instances.
            separator!!.text = if (blinkColon) ":" else " "
            blinkColon = !blinkColon
        }
    }

    /**
     * Renders the view at its current size so the touch handler can read the pixel under the
     * finger.
     */
    fun captureView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.chrono_layout, container, false)
        val layout = view as ViewGroup
        minTens = layout.findViewById(R.id.numberpickerMin1)
        minOnes = layout.findViewById(R.id.numberpickerMin2)
        secTens = layout.findViewById(R.id.numberpickerSec1)
        secOnes = layout.findViewById(R.id.numberpickerSec2)
        // Caps the seconds-tens digit at 5, keeping seconds in 0..59.
        secTens!!.maxValue = 5
        background = layout.findViewById(R.id.Background)
        separator = layout.findViewById(R.id.separator)

        // Same view as background: the skin image itself is the button area.
        val buttons = layout.findViewById<View>(R.id.Background)

        skins.add(ChronoSkin().apply {
            drawableRes = R.drawable.chrono
        })
        skins.add(ChronoSkin().apply {
            drawableRes = R.drawable.chrono2
        })
        skins.add(ChronoSkin().apply {
            drawableRes = R.drawable.chrono3
        })
        skins.add(ChronoSkin().apply {
            drawableRes = R.drawable.chrono4
        })

        val p = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance())
        val skinIndexS = p.getString("chrono_skin", null)
        if (skinIndexS == null)
            selectSkin(0)
        else
            selectSkin(skinIndexS.toInt())

        buttons!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // ignore touches on transparent pixels
                val bmp = captureView(v)
                var pixel = 0
                try {
                    pixel = bmp.getPixel(event.x.toInt(), event.y.toInt())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (pixel == 0)
                    return false

                // Buttons act only on release.
                if (event.action == MotionEvent.ACTION_UP) {
                    // Scales to skin coordinates; on a 320 px wide view, x = 80 becomes 100.
                    val x = event.x * 400 / v.width
                    val y = event.y * 400 / v.height

                    when (skins[skinIndex].hitTest(x, y)) {
                        'e' -> clearState()
                        'b' -> {
                            // All digits zero means count up from now; otherwise the digits set a
                            // countdown.
                            if (minTens!!.value + secTens!!.value + minOnes!!.value + secOnes!!.value == 0) {
                                countDown = false
                                beginRun(0)
                                startTimer()
                            } else {
                                countDown = true

                                // Example: digits 0, 2, 3, 0 give 120 + 30 = 150 seconds, stored
                                // as 150000 ms.
                                var seconds = 0

                                seconds += 600 * minTens!!.value
                                seconds += 60 * minOnes!!.value
                                seconds += 10 * secTens!!.value
                                seconds += secOnes!!.value

                                elapsed = 1000 * seconds.toLong()

                                beginRun(elapsed)
                                startTimer()
                            }
                        }
                        'r' -> beginRun(elapsed)
                        'c' -> beginRun(0)
                        's' -> selectSkin(-1)
                    }
                }
                // Consumes every touch on an opaque pixel, including ones that match no button.
                return true
            }
        })

        return layout
    }

    /**
     * Countdown puts startTime duration ms in the future; count-up sets it to now. It redraws once
     * and silences the alarm but does not start the ticker.
     */
    private fun beginRun(duration: Long) {
        startTime = if (countDown) SystemClock.elapsedRealtime() + duration else SystemClock.elapsedRealtime()
        updateDisplay(SystemClock.elapsedRealtime())
        stopAlarm()
    }

    class ChronoSkin {

        var drawableRes = R.drawable.chrono

        /**
         * Parallel arrays: button i sits at (xs[i], ys[i]) and returns hitCodes[i], so b is
         * top-left, e top-right, c bottom-right and r bottom-left.
         */
        private val hitCodes = charArrayOf('b', 'e', 'c', 'r')
        private val xs = intArrayOf(100, 300, 300, 100)
        private val ys = intArrayOf(100, 100, 300, 300)


        // returns the code of the button nearest to a point in 400x400 skin coordinates
        fun hitTest(x: Float, y: Float): Char {
            var dist: Float = 100000f
            var res = 'n'

            val distS = (200 - x) * (200 - x) + (38 - y) * (38 - y)

            if (distS < dist) {
                res = 's'
                dist = distS
            }

            // Measures only the vertical gap to the middle row, so touches near y = 200 return
            // 'n', which the touch handler maps to no action.
            val distN = (200 - y) * (200 - y)
            if (distN < dist) {
                res = 'n'
                dist = distN
            }

            for (i in xs.indices) {
                val distButton = (xs[i] - x) * (xs[i] - x) + (ys[i] - y) * (ys[i] - y)
                if (distButton < dist) {
                    res = hitCodes[i]
                    dist = distButton
                }
            }

            return res
        }
    }

    companion object {
        private var blinkColon = false
    }
}
