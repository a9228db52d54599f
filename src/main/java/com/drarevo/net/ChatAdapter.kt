/*
 * Renders a chat as a RecyclerView whose rows are bot messages, the user's own text, a typing
 * indicator and a failed send with a retry button. Callers append rows with add, swap edited bot
 * messages in with replace, and call waiting before and after a request. Around a request, waiting
 * greys out the pressed button, drops the latest failure row and shows or hides the typing row.
 * Each bind empties the holder's single vertical column and rebuilds its views from the row, with
 * text direction picked from the row's letters. A button press goes back to the caller through
 * press, together with the message that carried it.
 */
package com.drarevo.net

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Renders the chat. A pressed button greys out while its reply is pending. */
class ChatAdapter(
    private val press: (Api.Msg, Api.Btn) -> Unit,
) : RecyclerView.Adapter<ChatAdapter.Holder>() {

    /**
     * Typing is a single object, so rows.indexOf(Row.Typing) always finds the one shared instance.
     * Failed is a plain class, so two failures with the same text stay distinct entries.
     */
    sealed class Row {
        data class Bot(val msg: Api.Msg) : Row()
        data class Mine(val text: String) : Row()
        object Typing : Row()
        class Failed(val text: String, val retry: () -> Unit) : Row()
    }

    /**
     * One holder type serves every row, because there is no view-type override. Each holder is an
     * empty column that onBindViewHolder fills.
     */
    class Holder(val box: LinearLayout) : RecyclerView.ViewHolder(box)

    /**
     * Positions in this list are adapter positions, so every change to it must be paired with the
     * matching notify call.
     */
    private val rows = mutableListOf<Row>()

    /** The button currently waiting for the server; it shows greyed out and disabled. */
    private var pending: Api.Btn? = null

    fun add(r: Row) {
        rows += r
        notifyItemInserted(rows.size - 1)
    }

    /** Swap in an in-place edit for the message it replaces. False if there is nothing to
     *  replace or the target is not shown. */
    fun replace(m: Api.Msg): Boolean {
        val id = m.replace ?: return false
        // Searching from the end means that if ids repeat, only the most recent matching message
        // is edited.
        val i = rows.indexOfLast { it is Row.Bot && it.msg.id == id }
        if (i < 0) return false
        rows[i] = Row.Bot(m)
        notifyItemChanged(i)
        return true
    }

    /**
     * waiting(btn) marks btn pending and redraws its message. waiting(null) instead adds
     * the typing row once. waiting(x, off = true) clears pending, restores the old button's
     * message and removes the typing row.
     */
    fun waiting(btn: Api.Btn?, off: Boolean = false) {
        val old = pending
        pending = if (off) null else btn
        // The old and the new pending button are both refreshed, so the old one regains full
        // opacity while the new one greys out. Nulls are skipped.
        for (b in listOfNotNull(old, pending)) {
            // Buttons are matched by identity, not equality. After replace rebuilds a message with
            // new Btn objects, the pending button no longer matches a row, and nothing is redrawn.
            val i = rows.indexOfFirst { it is Row.Bot && it.msg.rows.flatten().any { x -> x === b } }
            if (i >= 0) notifyItemChanged(i)
        }
        // Starting a request removes only the most recent failure row; any older ones stay.
        if (!off) rows.indexOfLast { it is Row.Failed }.let { if (it >= 0) { rows.removeAt(it); notifyItemRemoved(it) } }
        val t = rows.indexOf(Row.Typing)
        // The typing row appears only when no button is pending, since a pressed button already
        // shows the wait. The t < 0 check keeps at most one typing row.
        if (!off && btn == null && t < 0) add(Row.Typing)
        else if (off && t >= 0) { rows.removeAt(t); notifyItemRemoved(t) }
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val col = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setPadding(dp(8), dp(4), dp(8), dp(4))
        }
        return Holder(col)
    }

    override fun onBindViewHolder(h: Holder, position: Int) {
        val box = h.box
        // Holders are recycled, so the previous row's children and text direction must be cleared
        // here. Every branch below sets gravity again for the same reason.
        box.removeAllViews()
        box.textDirection = View.TEXT_DIRECTION_LOCALE
        when (val r = rows[position]) {
            is Row.Mine -> {
                box.gravity = Gravity.END
                box.textDirection = dir(r.text)
                box.addView(bubble(box.context, r.text, R.color.chat_mine, R.color.chat_mine_text), wrap())
            }
            is Row.Typing -> {
                box.gravity = Gravity.START
                box.addView(bubble(box.context, box.context.getString(R.string.chat_typing), R.color.chat_bot, R.color.chat_dim), wrap())
            }
            is Row.Failed -> {
                box.gravity = Gravity.START
                box.textDirection = dir(r.text)
                box.addView(bubble(box.context, r.text, R.color.chat_bot, R.color.chat_error), wrap())
                // Retry calls the row's own lambda rather than press, and it is never drawn as
                // waiting.
                box.addView(button(box.context, box.context.getString(R.string.chat_retry), false) { r.retry() }
                    .also { it.layoutParams = full(box).apply { topMargin = box.dp(4) } })
            }
            is Row.Bot -> {
                box.gravity = Gravity.START
                bot(box, r.msg)
            }
        }
    }

    private fun bot(box: LinearLayout, m: Api.Msg) {
        val c = box.context
        // Direction follows whichever script dominates the message text, card title and labels.
        box.textDirection = dir(m.text + m.card?.let { it.title + it.fields.joinToString("") { it.first } }.orEmpty())
        // The chosen direction also sets the layout direction of the bubble and its button rows.
        // In a right-to-left message the first button therefore sits at the right.
        val side = if (box.textDirection == View.TEXT_DIRECTION_RTL) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        val bubble = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = side
            background = round(c, R.color.chat_bot, 14)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            if (m.text.isNotBlank()) addView(text(c, m.text, 16f, R.color.chat_text).apply { setTextIsSelectable(true) })
            m.card?.let { card(this, it) }
            if (m.at.isNotEmpty()) addView(text(c, m.at, 12f, R.color.chat_dim).apply {
                gravity = Gravity.END
                setPadding(0, dp(4), 0, 0)
            }, full(this))
        }
        // A text-only message hugs its content. With a card or buttons it fills the width, so it
        // lines up with the full-width button rows below.
        box.addView(bubble, if (m.card == null && m.rows.isEmpty()) wrap() else full(box))
        for (r in m.rows) box.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            // Button rows run in the same direction as the message above them.
            layoutDirection = side
            r.forEachIndexed { i, x ->
                // Buttons that open a link are marked with an arrow.
                val label = x.text + if (x.url != null) " ↗" else ""
                // Width 0 with weight 1 splits a row evenly among its buttons. marginStart follows
                // the layout direction, so the gap always falls between buttons.
                addView(button(c, label, x === pending) { press(m, x) },
                    LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { if (i > 0) marginStart = dp(4) })
            }
        }, full(box).apply { topMargin = box.dp(4) })
    }

    /** The report card: an optional emphasized headline, an optional gauge, then label/value rows. */
    private fun card(box: LinearLayout, k: Api.Card) {
        val c = box.context
        if (k.title.isNotBlank()) box.addView(
            text(c, k.title, 18f, R.color.chat_text).apply {
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, dp(6), 0, dp(2))
            },
        )
        k.gauge?.let { pct ->
            // The colour thresholds work like this: 95 gives the error colour, 80 gives the
            // warning colour, and 74.9 gives the accent colour.
            val danger = when { pct >= 90 -> R.color.chat_error; pct >= 75 -> R.color.chat_warn; else -> R.color.chat_accent }
            box.addView(LinearLayout(c).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(6), 0, dp(6))
                addView(ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 1000
                    // A maximum of 1000 gives tenths of a percent, so 42.5 becomes 425. Values
                    // outside 0..100 are clamped on the bar, while the label still shows the raw
                    // number.
                    progress = (pct * 10).toInt().coerceIn(0, 1000)
                    progressTintList = android.content.res.ColorStateList.valueOf(
                        androidx.core.content.ContextCompat.getColor(c, danger))
                    scaleY = 2f
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // Whole values print without decimals, so 80.0 shows as "80" and 42.5 shows as
                // "42.5".
                val label = if (pct % 1.0 == 0.0) pct.toInt().toString() else pct.toString()
                addView(text(c, "$label%", 15f, danger).apply {
                    typeface = Typeface.DEFAULT_BOLD
                    setPaddingRelative(dp(10), 0, 0, 0)
                })
            }, full(box))
        }
        k.fields.forEachIndexed { i, f ->
            // Multi-line rows get more padding and a divider above them.
            val long = f.first.contains('\n') || f.second.contains('\n')
            // The divider is never drawn above the first row.
            if (long && i > 0) box.addView(View(c).apply { setBackgroundColor(
                    androidx.core.content.ContextCompat.getColor(c, R.color.chat_btn)) },
                LinearLayout.LayoutParams(MATCH_PARENT, c.dp(1)))
            box.addView(LinearLayout(c).apply {
                setPadding(0, dp(if (long) 7 else 4), 0, dp(if (long) 7 else 4))
                addView(side(c, f.first, long, if (long) R.color.chat_text else R.color.chat_dim, 14f, Gravity.START),
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // The value cell is always bold and takes its natural width. The label's weight
                // gives it whatever space is left.
                addView(side(c, f.second, true, R.color.chat_text, 15f, Gravity.END).apply {
                    setPaddingRelative(dp(8), 0, 0, 0)
                })
            }, full(box))
        }
    }

    /** One cell of a card row: the first line in [size] sp, anything after in small dim text. */
    private fun side(c: Context, s: String, bold: Boolean, color: Int, size: Float, g: Int) =
        LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = g
            // Only the first newline splits the string, so "Disk\nC:\nfree" gives the main line
            // "Disk" and the small text "C:\nfree". With no newline, extra is empty and only one
            // TextView is added.
            val extra = s.substringAfter('\n', "")
            addView(text(c, s.substringBefore('\n'), size, color).apply {
                if (bold) typeface = Typeface.DEFAULT_BOLD
            }, wrap())
            if (extra.isNotEmpty()) addView(
                text(c, extra, 12.5f, R.color.chat_dim).apply { setPadding(0, dp(2), 0, 0) }, wrap())
        }

    /** A text's own direction — what most of its letters are; a tie counts as left-to-right. */
    private fun dir(s: String): Int {
        var rtl = 0; var ltr = 0
        // Digits, spaces and punctuation count toward neither side. "abc 123" counts 3
        // left-to-right letters, and a string with no letters ties at 0 to 0, giving
        // left-to-right.
        s.forEach { when (Character.getDirectionality(it)) {
            Character.DIRECTIONALITY_RIGHT_TO_LEFT,
            Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> rtl++
            Character.DIRECTIONALITY_LEFT_TO_RIGHT -> ltr++
        } }
        return if (rtl > ltr) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
    }

    // Bubble width cap: 82% of the screen width.
    private fun bubble(c: Context, s: String, bg: Int, fg: Int) =
        text(c, s, 16f, fg).apply {
            background = round(c, bg, 14)
            // The cap is measured against the whole screen, not the list. On a 1080 px wide screen
            // it comes to 885 px.
            maxWidth = (resources.displayMetrics.widthPixels * 0.82f).toInt()
            setPadding(dp(14), dp(10), dp(14), dp(10))
        }

    private fun text(c: Context, s: String, size: Float, color: Int) = TextView(c).apply {
        text = s
        textSize = size
        setTextColor(androidx.core.content.ContextCompat.getColor(c, color))
    }

    private fun button(c: Context, s: String, waiting: Boolean, click: () -> Unit) = TextView(c).apply {
        text = s; textSize = 15f; gravity = Gravity.CENTER; maxLines = 2
        ellipsize = android.text.TextUtils.TruncateAt.END
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(androidx.core.content.ContextCompat.getColor(c, R.color.chat_btn_text))
        minHeight = dp(44); setPadding(dp(8), dp(8), dp(8), dp(8))
        background = android.graphics.drawable.RippleDrawable(
            android.content.res.ColorStateList.valueOf(0x33888888), round(c, R.color.chat_btn, 10), null)
        alpha = if (waiting) 0.45f else 1f
        // A pending button is disabled as well as faded, so it cannot be pressed again while its
        // reply is awaited.
        isEnabled = !waiting
        setOnClickListener { click() }
    }

    private fun round(c: Context, color: Int, r: Int) = GradientDrawable().apply {
        setColor(androidx.core.content.ContextCompat.getColor(c, color))
        // The radius is given in dp and converted to pixels for the drawable.
        cornerRadius = c.dp(r).toFloat()
    }

    private fun wrap() = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
    private fun full(v: View) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    /**
     * The result is truncated toward zero, so 14 dp at density 2.625 gives 36.75, which becomes 36
     * px.
     */
    private fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun View.dp(v: Int) = context.dp(v)
}
