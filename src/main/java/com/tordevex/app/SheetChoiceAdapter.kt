/*
 * Lists sheet choices in a RecyclerView and reports the tapped one through onPick. submit copies
 * the given list into the adapter's own list and redraws everything. Each holder shows the name
 * and a shortened id and sets the click listener for its current item.
 */
package com.tordevex.app

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tordevex.app.databinding.ItemSheetChoiceBinding

class SheetChoiceAdapter(
    private val onPick: (NetworkHelper.SheetChoice) -> Unit
) : RecyclerView.Adapter<SheetChoiceAdapter.Holder>() {

    private val items = mutableListOf<NetworkHelper.SheetChoice>()

    /**
     * Copies the list, so later changes to the caller's list show only after the next submit.
     */
    fun submit(list: List<NetworkHelper.SheetChoice>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemSheetChoiceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class Holder(private val binding: ItemSheetChoiceBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: NetworkHelper.SheetChoice) {
            binding.sheetNameText.text = item.name
            // Shows at most the first 18 characters of the id followed by an ellipsis, which is
            // added even when the id is shorter. A 44-character id shows 18 characters and then
            // the ellipsis.
            binding.sheetMetaText.text = item.id.take(18) + "…"
            // Set again on every bind so a recycled holder reports the item it shows now.
            binding.root.setOnClickListener { onPick(item) }
        }
    }
}
