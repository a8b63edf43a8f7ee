/*
 * Manages a left-to-right row of LENGTH single-digit cells that together hold a verification code.
 * Input in any cell passes through a shared text watcher. Multi-digit input or a paste is spread
 * across the following cells and reduced to ASCII digits, and focus moves ahead. Backspace on an
 * empty cell clears and focuses the previous one. The shared changing flag stops the cells'
 * watchers from re-entering while code fills several cells. After every change, onCodeChanged
 * receives the joined code.
 */
package com.belmeren.now.portal.ui

import android.content.ClipboardManager
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatEditText

import com.belmeren.now.R

/**
 * Row of single-digit cells for entering a verification code, with paste and
 * backspace handling routed across the cells.
 */
class OtpCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val cells = mutableListOf<DigitEditText>()
    /**
     * True while code is setting cell text itself; watchers then return at once, so one edit does
     * not cascade through the other cells.
     */
    private var changing = false
    var onCodeChanged: ((String) -> Unit)? = null
    var onSubmit: (() -> Unit)? = null

    /**
     * Empty cells add nothing, so the cells "1", "", "3", "", "" give "13"; a length below LENGTH
     * means the code is incomplete.
     */
    val code: String
        get() = cells.joinToString(separator = "") { it.text?.toString().orEmpty() }

    init {
        orientation = HORIZONTAL
        // Forces index 0 to be the leftmost cell even in right-to-left locales.
        layoutDirection = LAYOUT_DIRECTION_LTR
        // Saving is off for the row and each cell, so the code is not restored when the view is
        // recreated.
        isSaveEnabled = false

        repeat(LENGTH) { index ->
            val cell = DigitEditText(context).apply {
                id = View.generateViewId()
                layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                    if (index > 0) marginStart = 8.dp()
                }
                setBackgroundResource(R.drawable.portal_input_background)
                setTextColor(context.getColor(R.color.portal_text))
                textSize = 25f
                gravity = Gravity.CENTER
                textDirection = TEXT_DIRECTION_LTR
                inputType = InputType.TYPE_CLASS_NUMBER
                // Any non-ASCII characters this listener admits are kept only if asciiDigits
                // treats them as decimal digits; the watcher replaces them with ASCII.
                keyListener = DigitsKeyListener.getInstance(
                    "0123456789\u06F0\u06F1\u06F2\u06F3\u06F4\u06F5\u06F6\u06F7\u06F8\u06F9" +
                        "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669",
                )
                setRawInputType(InputType.TYPE_CLASS_NUMBER)
                imeOptions = if (index == LENGTH - 1) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
                // A cell may briefly hold up to LENGTH characters, so typed or inserted
                // multi-digit text reaches the watcher and can be spread across cells.
                filters = arrayOf(InputFilter.LengthFilter(LENGTH))
                setPadding(0, 0, 0, 0)
                setSingleLine()
                setSelectAllOnFocus(true)
                setOnClickListener { selectAll() }
                isSaveEnabled = false
                freezesText = false
                // Only the first cell takes part in autofill and carries the OTP hint.
                importantForAutofill = if (index == 0) {
                    IMPORTANT_FOR_AUTOFILL_YES
                } else {
                    IMPORTANT_FOR_AUTOFILL_NO
                }
                if (index == 0) setAutofillHints("smsOTPCode")
                contentDescription = context.getString(R.string.portal_code_digit, index + 1)
                // Returning false on the first cell lets the normal delete handling run.
                onEmptyDelete = {
                    if (index > 0) {
                        // This change passes through that cell's watcher, so onCodeChanged fires
                        // with the shortened code.
                        cells[index - 1].setText("")
                        cells[index - 1].requestFocus()
                        true
                    } else {
                        false
                    }
                }
                // Non-digits are dropped before counting; "12-34-567" gives "12345", a full-length
                // paste.
                onPaste = { pasted ->
                    val digits = asciiDigits(pasted).take(LENGTH)
                    if (digits.isNotEmpty()) {
                        changing = true
                        // A full-length paste spreads across every cell; a shorter
                        // fragment lands starting at the cell the paste came from.
                        if (digits.length == LENGTH) {
                            cells.forEachIndexed { position, target ->
                                target.setText(digits[position].toString())
                            }
                        } else {
                            // A fragment pasted into cell 3 writes only cells 3 and 4; extra
                            // digits are dropped.
                            digits.take(LENGTH - index).forEachIndexed { position, digit ->
                                cells[index + position].setText(digit.toString())
                            }
                        }
                        changing = false
                        // Focus goes to the first cell still empty, or to the last cell when all
                        // are filled.
                        focusCode()
                        onCodeChanged?.invoke(code)
                    }
                }
                setOnEditorActionListener { _, action, _ ->
                    when (action) {
                        EditorInfo.IME_ACTION_DONE -> {
                            onSubmit?.invoke()
                            true
                        }
                        EditorInfo.IME_ACTION_NEXT -> {
                            cells.getOrNull(index + 1)?.requestFocus()
                            true
                        }
                        else -> false
                    }
                }
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit

                    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit

                    override fun afterTextChanged(value: Editable?) {
                        if (changing) return
                        val digits = asciiDigits(value?.toString().orEmpty())
                        changing = true
                        if (digits.length > 1) {
                            // Five or more digits always restart at cell 0. Fewer digits start at
                            // this cell: "847" typed into cell 2 fills cells 2, 3 and 4, and focus
                            // goes to cells[min(5, 4)], the last cell.
                            val start = if (digits.length >= LENGTH) 0 else index
                            digits.take(LENGTH - start).forEachIndexed { position, digit ->
                                cells[start + position].setText(digit.toString())
                            }
                            cells[minOf(start + digits.length, LENGTH - 1)].requestFocus()
                        } else {
                            // Rewrites the cell when its text was not plain ASCII, such as a digit
                            // from another script or a non-digit that becomes empty. The changing
                            // flag keeps this setText from re-entering the watcher.
                            if (value?.toString() != digits) setText(digits)
                            if (digits.isNotEmpty()) cells.getOrNull(index + 1)?.requestFocus()
                        }
                        changing = false
                        onCodeChanged?.invoke(code)
                    }
                })
            }
            cells += cell
            addView(cell)
        }
    }

    fun clearCode() {
        // Suppressing the watchers means onCodeChanged fires once with the empty code instead of
        // once per cell.
        changing = true
        cells.forEach { it.setText("") }
        changing = false
        onCodeChanged?.invoke("")
    }

    fun focusCode() {
        (cells.firstOrNull { it.text.isNullOrEmpty() } ?: cells.last()).requestFocus()
    }

    /**
     * Text set on cell 0 goes through its watcher, so several digits are spread from the first
     * cell onward.
     */
    fun amnFillCode(value: String) {
        cells.first().setText(value)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        cells.forEach { it.isEnabled = enabled }
    }

    /**
     * The result is truncated; 8 at a density of 2.625 gives 21 px.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    class DigitEditText(context: Context) : AppCompatEditText(context, null) {
        var onEmptyDelete: (() -> Boolean)? = null
        var onPaste: ((String) -> Unit)? = null

        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
            // Deletes on an empty cell that arrive through the input connection are
            // routed to onEmptyDelete, the same way onKeyDown handles KEYCODE_DEL.
            val connection = super.onCreateInputConnection(outAttrs) ?: return null
            return object : InputConnectionWrapper(connection, true) {
                override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                    // Only a one-character backward delete on an empty cell is taken over, and
                    // only when onEmptyDelete reports it handled the delete.
                    if (beforeLength == 1 && afterLength == 0 && text.isNullOrEmpty() && onEmptyDelete?.invoke() == true) {
                        return true
                    }
                    return super.deleteSurroundingText(beforeLength, afterLength)
                }

                override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
                    if (beforeLength == 1 && afterLength == 0 && text.isNullOrEmpty() && onEmptyDelete?.invoke() == true) {
                        return true
                    }
                    return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
                }
            }
        }

        override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
            if (keyCode == KeyEvent.KEYCODE_DEL && text.isNullOrEmpty() && onEmptyDelete?.invoke() == true) {
                return true
            }
            return super.onKeyDown(keyCode, event)
        }

        override fun onTextContextMenuItem(id: Int): Boolean {
            // Paste is always consumed, even with an empty clipboard, so clipboard text never
            // enters a cell directly and reaches onPaste only as plain text coerced from the first
            // clip item.
            if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = clipboard.primaryClip
                if (clip != null && clip.itemCount > 0) {
                    onPaste?.invoke(clip.getItemAt(0).coerceToText(context).toString())
                }
                return true
            }
            return super.onTextContextMenuItem(id)
        }
    }

    companion object {
        /** Number of digit cells in the code. */
        const val LENGTH = 5

        /** Keeps only the decimal digits of [value], in any script, converted to ASCII. */
        fun asciiDigits(value: String): String =
            buildString {
                value.forEach { character ->
                    if (character.isDigit()) {
                        val digit = Character.digit(character, 10)
                        // Character.digit returns -1 for characters it cannot read in base 10; the
                        // range check keeps them out.
                        if (digit in 0..9) append(digit)
                    }
                }
            }
    }
}
