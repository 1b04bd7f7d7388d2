/*
 * Backs the bank field's suggestions. banks keeps the full list, and shown holds the latest filter
 * result, which the count, item and view methods read. The filter matches every bank name against
 * the trimmed typed text, ignoring case, and publishes the matches back into shown.
 */
package com.nornenix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.nornenix.R
import com.nornenix.model.BankEntry

/**
 * Bank names in the desc view of layout resource, for an AutoCompleteTextView: typing keeps the
 * banks whose name contains the typed text, in any case.
 */
class BankAdapter(context: Context, private val resource: Int, private val banks: List<BankEntry>) :
    BaseAdapter(), Filterable {
    private val inflater = LayoutInflater.from(context)
    /**
     * Starts as the full list, so every bank is offered before any typing.
     */
    private var shown: List<BankEntry> = banks

    override fun getCount() = shown.size

    override fun getItem(position: Int): BankEntry? = shown[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(resource, parent, false)
        view.findViewById<TextView>(R.id.desc).text = shown[position].bankName
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // A null or blank constraint becomes empty, and every name contains the empty string,
            // so the whole list comes back.
            val typed = constraint?.toString()?.trim().orEmpty()
            // A null name counts as empty and matches only an empty query. For example, " bar "
            // trims to bar, which keeps Bank of Baroda.
            val matches = banks.filter { it.bankName.orEmpty().contains(typed, ignoreCase = true) }
            return FilterResults().apply {
                values = matches
                count = matches.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            shown = results.values as List<BankEntry>
            if (results.count > 0) notifyDataSetChanged() else notifyDataSetInvalidated()
        }

        // Choosing a suggestion writes this name into the field, and a null name becomes empty
        // text.
        override fun convertResultToString(resultValue: Any?): CharSequence =
            (resultValue as BankEntry).bankName.orEmpty()
    }
}
