/*
 * The stream screen's own dialog over the amn_stream_dialog layout: an icon, a title, an optional
 * message and body, a primary action and an optional secondary button. Either button dismisses the
 * dialog before anything else runs.
 */
package com.belmeren.now.stream

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDialog

import com.belmeren.now.R
import com.belmeren.now.databinding.AmnStreamDialogBinding

class AmnStreamDialog(activity: Activity, @StringRes titleRes: Int, @DrawableRes iconRes: Int) {
    private val binding = AmnStreamDialogBinding.inflate(activity.layoutInflater)
    private val dialog = AppCompatDialog(activity)

    init {
        binding.amnStreamTitle.setText(titleRes)
        binding.amnStreamIcon.setImageResource(iconRes)
        binding.amnStreamMessage.visibility = View.GONE
        // Without an action the primary button only closes the dialog.
        binding.amnStreamPrimary.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(binding.root)
        // The panel drawable draws the dialog's own background.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(activity.resources.getDimensionPixelSize(R.dimen.amn_stream_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun primaryAction(text: CharSequence, action: () -> Unit) {
        binding.amnStreamPrimary.text = text
        binding.amnStreamPrimary.setOnClickListener {
            dialog.dismiss()
            action()
        }
    }

    fun secondaryAction(@StringRes textRes: Int) {
        binding.amnStreamSecondary.setText(textRes)
        binding.amnStreamSecondary.visibility = View.VISIBLE
        binding.amnStreamSecondary.setOnClickListener { dialog.dismiss() }
    }

    fun body(view: View) {
        binding.amnStreamBody.removeAllViews()
        binding.amnStreamBody.addView(view)
    }

    fun message(text: CharSequence) {
        binding.amnStreamMessage.text = text
        binding.amnStreamMessage.visibility = View.VISIBLE
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener) = dialog.setOnDismissListener(listener)

    fun <T : View> findViewById(id: Int): T = binding.root.findViewById(id)

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
