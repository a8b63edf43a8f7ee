/*
 * The row of whole-hour choices in the rental extension dialog: one button per hour from 1 to
 * available, written with the dialog's digits. The chosen button stays selected, and each tap
 * passes its hour count to onSelect. The first hour starts selected, as the dialog fills its end
 * times for it.
 */
package com.belmeren.now.commercial

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.belmeren.now.R
import com.belmeren.now.databinding.AmnStreamHourBinding

import java.text.NumberFormat

class AmnHourChoices(
    private val available: Int,
    private val digits: NumberFormat,
    private val onSelect: (Int) -> Unit
) : RecyclerView.Adapter<AmnHourChoices.Holder>() {
    private var selected = 1

    class Holder(val binding: AmnStreamHourBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount() = available

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(AmnStreamHourBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val hours = position + 1
        val button = holder.binding.root
        button.text = button.context.getString(R.string.amn_stream_hours, digits.format(hours))
        button.isSelected = hours == selected
        button.setOnClickListener {
            val previous = selected
            selected = hours
            notifyItemChanged(previous - 1)
            notifyItemChanged(hours - 1)
            onSelect(hours)
        }
    }
}
