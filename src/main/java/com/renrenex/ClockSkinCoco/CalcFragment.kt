/*
 * Runs a touch-driven four-function calculator whose keypad is drawn into interchangeable
 * background skins. A finger release on the background is scaled into a 400x400 space. Skin.keyAt
 * then picks a key character, and the touch listener routes it to appendDigit, setOperator,
 * commitOperation, clearAll or setSkin. These share one state: the raw typed text in input, the
 * left operand or running result in accumulator, the chosen operator, and the pendingOperator and
 * resetInput flags, while display and recapView show the formatted number and the expression so
 * far. onCreateView must run before any key is handled, since it binds the views and fills the
 * skin list.
 */
package com.renrenex.ClockSkinCoco

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat
import java.text.ParseException

class CalcFragment : android.support.v4.app.Fragment() {
    private val skins = ArrayList<Skin>()
    /**
     * Used only to format numbers for display in the default locale; parsing always works on raw
     * strings with parseDouble, so symbols shown on screen never have to be read back.
     */
    private val numberFormat = NumberFormat.getInstance()

    private lateinit var display: TextView
    private lateinit var recapView: TextView
    private lateinit var backgroundLayout: LinearLayout
    /**
     * Left operand of the pending operation, and the running result after each evaluate.
     */
    private var accumulator = 0.0
    /**
     * True once an operator has stored the left operand; a further operator then evaluates first,
     * which turns 2 + 3 + into 5 +.
     */
    private var pendingOperator = false
    /**
     * When true, the next digit starts a new number instead of appending to input.
     */
    private var resetInput: Boolean = false
    private var skinIndex = 0
    /**
     * Stored with a leading space, as in " +", which is the form evaluate matches and recapView
     * shows.
     */
    private var operator = ""
    private var input = ""

    @SuppressLint("DefaultLocale")
    private fun evaluate() {
        try {
            //Might throw a NumberFormatException
            val `in` = java.lang.Double.parseDouble(input.trim())
            // With an empty operator no branch matches, so accumulator is unchanged and its own
            // value replaces input. Example: accumulator 8, operator " /", input "2" gives 4.0,
            // input "4.0" and display "4" in an English locale.
            when (operator) {
                " +" -> accumulator += `in`
                " -" -> accumulator -= `in`
                " /" -> try {
                    // Double division gives Infinity or NaN instead of throwing
                    if (`in` == 0.0) throw ArithmeticException("/ by zero")
                    accumulator /= `in`
                } catch (e: ArithmeticException) {
                    // Dividing by zero resets the result to 0 instead of showing Infinity or NaN.
                    accumulator = 0.0
                }
                " x" -> accumulator *= `in`
            }
            input = accumulator.toString() + ""
            display.text = numberFormat.format(accumulator)
        } catch (e: NumberFormatException) {
            // An unparsable input, such as the empty string after two operators in a row, blanks
            // display and input but leaves accumulator and operator as they were.
            e.printStackTrace()
            display.text = ""
            input = ""
        }

    }

    private fun commitOperation() {
        if (pendingOperator)
            recapView.text = String.format("", recapView.text, display.text)
        else if (operator.length > 0)
            recapView.text = String.format("", display.text, operator, display.text)

        // Clearing pendingOperator afterwards lets the next operator take the result in input as a
        // fresh left operand, so 2 + 3 = then x 4 = gives 20.
        evaluate()
        resetInput = true
        pendingOperator = false
    }

    private fun clearAll() {
        pendingOperator = false
        resetInput = true
        accumulator = 0.0
        operator = ""
        display.text = ""
        input = ""
        recapView.text = ""
    }

    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        WatchApp.setVisible(visible)
        if (visible) WatchApp.setResumed(false)
    }

    private fun setSkin(skinIndex: Int) {
        // -1 selects the next skin
        var skinIndex = skinIndex
        if (skinIndex == -1)
            // Wraps around the list, so from the last skin it returns to index 0.
            skinIndex = (this.skinIndex + 1) % skins.size

        this.skinIndex = skinIndex

        val sp = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance())
        val editor = sp.edit()
        // Saved as a string, which onCreateView reads back with Integer.parseInt; apply writes it
        // in the background.
        editor.putString("roundcalc_skin", this.skinIndex.toString())
        editor.apply()

        // Expects an index inside the skin list, including a value restored from preferences.
        recapView.setTextColor(skins[this.skinIndex].textColor)
        display.setTextColor(skins[this.skinIndex].textColor)
        backgroundLayout.setBackgroundResource(skins[this.skinIndex].backgroundRes)
    }

    @SuppressLint("")
    private fun setOperator(newOperator: Char) {
        if (pendingOperator)
            // The previous operator is applied first, so the recap set below shows the running
            // result.
            evaluate()
        else {
            // An empty or unparsable input leaves 0.0 as the left operand.
            var accumulator = 0.0
            try {
                //Might throw a NumberFormatException
                accumulator = java.lang.Double.parseDouble(input.trim())
            } catch (e: NumberFormatException) {
            }

            this.accumulator = accumulator
            pendingOperator = true
        }

        operator = " " + newOperator
        resetInput = true
        // Shows the left operand with the new operator, such as "12 +", then clears the entry for
        // the right operand.
        recapView.text = "" + display.text + operator
        display.text = ""
        input = ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.calc_layout, container, false) as ViewGroup
        display = v.findViewById<View>(R.id.EditText01) as TextView
        recapView = v.findViewById<View>(R.id.EditTextRecap) as TextView
        backgroundLayout = v.findViewById<View>(R.id.Background) as LinearLayout

        var skin: Skin

        // Seven skins are added in order, and a skin's position in skins is the index saved in
        // preferences; keys, xs and ys are parallel arrays read together by keyAt, and textColor
        // stays opaque black unless set.
        skin = Skin()
        skin.keys = charArrayOf()
        skin.xs = intArrayOf()
        skin.ys = intArrayOf(206, 206, 206, 206, 206, 256, 256, 256, 256, 256, 304, 304, 304, 304, 354, 354, 354)
        skin.backgroundRes = R.drawable.background_0
        skins.add(skin)

        skin = Skin()
        skin.keys = charArrayOf()
        skin.xs = intArrayOf()
        skin.ys = intArrayOf(206, 206, 206, 206, 206, 256, 256, 256, 256, 256, 304, 304, 304, 304, 354, 354, 354)
        skin.backgroundRes = R.drawable.background_1
        skins.add(skin)

        skin = Skin()
        skin.keys = charArrayOf()
        skin.xs = intArrayOf()
        skin.ys = intArrayOf(206, 206, 206, 206, 206, 256, 256, 256, 256, 256, 304, 304, 304, 304, 354, 354, 354)
        skin.backgroundRes = R.drawable.background_2
        skins.add(skin)

        skin = Skin()
        skin.keys = charArrayOf()
        skin.xs = intArrayOf()
        skin.ys = intArrayOf(217, 217, 217, 217, 217, 217, 270, 270, 270, 270, 270, 270, 327, 327, 327, 327, 43)
        skin.backgroundRes = R.drawable.background_3
        skins.add(skin)

        skin = Skin()
        skin.keys = charArrayOf()
        skin.xs = intArrayOf()
        skin.ys = intArrayOf()
        skin.backgroundRes = R.drawable.background_4
        skins.add(skin)

        skin = Skin()
        skin.keys = charArrayOf()
        skin.xs = intArrayOf()
        skin.ys = intArrayOf()
        skin.backgroundRes = R.drawable.background_5
        skin.textColor = Color.rgb(0xFF, 0xDD, 0x2E)
        skins.add(skin)

        skin = Skin()
        skin.keys = charArrayOf()
        skin.xs = intArrayOf()
        skin.ys = intArrayOf()
        skin.backgroundRes = R.drawable.background_6
        skin.textColor = Color.rgb(0x08, 0x46, 0x56)
        skins.add(skin)

        val sp = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance())
        val savedSkin = sp.getString("roundcalc_skin", null)

        if (savedSkin == null)
            setSkin(0)
        else
            setSkin(Integer.parseInt(savedSkin))

        val metrics = resources.displayMetrics
        val min = Math.min(metrics.widthPixels, metrics.heightPixels)

        // Integer division of the shorter screen side, so a 320 px screen gives 32 px text in both
        // views.
        val textSize = min / 10

        v.findViewById<View>(R.id.Background)!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Only a release selects a key; returning true for every event keeps the listener
                // receiving the gesture until ACTION_UP.
                if (event.action == MotionEvent.ACTION_UP) {
                    // Map the touch onto a 400x400 virtual keypad
                    val virtualX = event.x * 400f / v.width
                    // On a view 320 px wide, x = 160 maps to 200.
                    val virtualY = event.y * 400f / v.height
                    val key = skins[skinIndex].keyAt(virtualX, virtualY)

                    // 's' cycles the skin, the four operators go to setOperator, and any other
                    // character, including 'n', is ignored.
                    when (key) {
                        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.' -> appendDigit(key)
                        '=' -> commitOperation()
                        'C' -> clearAll()
                        '+', '-', 'x', '/', 's' -> if (key == 's')
                            setSkin(-1)
                        else
                            setOperator(key)
                    }
                }

                return true
            }
        })

        display.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        recapView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        return v
    }

    private fun appendDigit(c: Char) {
        //Dot already inserted?
        if (c == '.' && input.contains('.')) return ;

        var newinput: String
        newinput = "" + c

        // After = or an operator, resetInput discards the previous number, so typing 7 shows just
        // 7; otherwise the digit is appended to a non-empty input.
        if (resetInput) resetInput = false else if (input != "") newinput = "" + input + c

        var formatted: String
        try {
            //Might throw a NumberFormatException
            formatted = numberFormat.format(java.lang.Double.parseDouble(newinput.trim()))
        } catch (e: ParseException) {
            formatted = newinput
        } catch (e: NumberFormatException) {
            // A lone "." cannot be parsed and is shown as typed; a trailing dot stays in input but
            // formatting drops it, so "1." displays as "1".
            formatted = newinput
        }

        display.text = formatted
        input = newinput
    }

    /**
     * Holds one skin's background, text colour and key layout; onCreateView overwrites the init
     * defaults for every skin it builds.
     */
    class Skin {
        var keys: CharArray
        var xs: IntArray
        var ys: IntArray
        var backgroundRes: Int
        var textColor: Int = 0xFF000000.toInt()

        init {
            this.keys = charArrayOf()
            this.xs = intArrayOf()
            this.ys = intArrayOf(206, 206, 206, 206, 206, 256, 256, 256, 256, 256, 304, 304, 304, 304, 354, 354, 354)
            this.backgroundRes = R.drawable.background_0
        }

        /**
         * Returns the candidate nearest by squared distance in virtual coordinates: first the skin
         * button at (200, 38), then the horizontal line y = 138, then each (xs[i], ys[i]) point,
         * which needs keys and ys at least as long as xs. Example: (200, 40) gives distS 4 and
         * distN 9604, so 's' wins; (200, 138) gives distS 10000 and distN 0, so 'n' is kept.
         */
        fun keyAt(virtualX: Float, virtualY: Float): Char {
            var found = 'n'
            // Starting bound: the skin button is only a candidate when the touch lies within
            // sqrt(100000), about 316 units, of it.
            var best = 100000f
            var nearest = 'n'

            val distS = (200 - virtualX) * (200 - virtualX) + (38 - virtualY) * (38 - virtualY)

            if (distS < best) {
                best = distS
                nearest = 's'
            }

            // 'n' only depends on the vertical distance to y = 138
            val distN = (138 - virtualY) * (138 - virtualY)

            if (distN < best) {
                best = distN
            } else {
                // The line lost, so the skin button wins if it was in range; otherwise nearest is
                // still 'n'.
                found = nearest
            }

            for (i in xs.indices) {
                val dist = (xs[i] - virtualX) * (xs[i] - virtualX) + (ys[i] - virtualY) * (ys[i] - virtualY)

                // A strictly smaller distance is required, so on a tie the earlier candidate keeps
                // the key.
                if (dist < best) {
                    found = keys[i]
                    best = dist
                }
            }

            return found
        }
    }
}
