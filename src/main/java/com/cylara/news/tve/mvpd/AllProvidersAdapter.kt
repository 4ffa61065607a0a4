/*
 * Shows providers in a RecyclerView with optional one-character section headers, and filters them
 * by a name substring. A flat list of DataIndex rows maps each adapter position either to an entry
 * in sections or to an index in the current mvpds list. setSourceItems rebuilds that mapping and
 * sends the section characters to the SectionIndexView. The filter always searches the list given
 * to the constructor, and its results come back through setSourceItems. Headers are left out while
 * a non-empty query is shown. getSectionPosition turns an index-view selection into an adapter
 * row.
 */
package com.cylara.news.tve.mvpd

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylara.cpc.core.model.MVPD
import com.cylara.news.R
import com.cylara.news.view.SectionIndexView

class AllProvidersAdapter(private val context: Context,
                          mvpds: ArrayList<MVPD>,
                          private val indexView: SectionIndexView) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        Filterable {

    companion object {
        private const val TYPE_SECTION_HEADER: Int = 100
        private const val TYPE_PROVIDER: Int = 101
    }

    /**
     * Holds the list currently on screen, which is either the full list or the last filter result.
     * DataIndex positions of provider rows index into it.
     */
    private var mvpds: ArrayList<MVPD>? = null
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private val providersFilter: ProvidersFilter
    /**
     * Holds the distinct header characters in display order. Header rows point into this list by
     * position.
     */
    private val sections: ArrayList<Char>
    /**
     * Has one entry per visible row, so its size is the item count.
     */
    private val dataIndices: ArrayList<DataIndex>

    init {
        // The filter keeps the constructor's list, so each query searches all providers and not
        // the previous result.
        this.providersFilter = ProvidersFilter(this, mvpds)
        sections = ArrayList()
        dataIndices = ArrayList()
        // Passing false gives the first display section headers.
        setSourceItems(mvpds, false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val holder: RecyclerView.ViewHolder
        when (viewType) {
            TYPE_SECTION_HEADER -> {
                // All three branches inflate the same layout. A header differs from a provider row
                // only by its holder type.
                val view = mInflater.inflate(R.layout.provider_list_item, parent, false)
                holder = SectionHeaderViewHolder(view)
            }
            TYPE_PROVIDER -> {
                val view = mInflater.inflate(R.layout.provider_list_item, parent, false)
                holder = ProviderViewHolder(view)
            }
            else -> {
                val view = mInflater.inflate(R.layout.provider_list_item, parent, false)
                holder = ProviderViewHolder(view)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The meaning of index.position depends on the row type: it is a sections index for
        // headers and an mvpds index for providers.
        val index = dataIndices[position]
        when (index.type) {
            TYPE_SECTION_HEADER -> (holder as SectionHeaderViewHolder).updateContent(sections[index.position])
            TYPE_PROVIDER -> (holder as ProviderViewHolder).updateContent(mvpds!![index.position])
            else -> (holder as ProviderViewHolder).updateContent(mvpds!![index.position])
        }
    }

    override fun getItemCount(): Int = dataIndices.size

    override fun getItemViewType(position: Int): Int = dataIndices[position].type

    fun setSourceItems(mvpds: ArrayList<MVPD>, fromSearchResults: Boolean) {
        this.mvpds = mvpds
        updateDataIndices(mvpds, fromSearchResults)
        // The whole row mapping was rebuilt, so a full refresh is signalled.
        notifyDataSetChanged()
    }

    private fun updateDataIndices(sourceItems: ArrayList<MVPD>, fromSearchResults: Boolean) {
        sections.clear()
        dataIndices.clear()
        var sectionChar: Char
        var lastSectionChar: Char? = null
        var section: Char?
        val size = sourceItems.size
        for (i in 0 until size) {
            val mvpd = sourceItems[i]
            // Each name must be non-empty, because its first character is read.
            sectionChar = mvpd.name[0]
            // Names starting with a digit go under '#', and letters are uppercased. For example,
            // "3 Rivers" gives '#' and "cox" gives 'C'.
            section = if (sectionChar.isDigit()) '#' else Character.toUpperCase(sectionChar)
            // A header is added only when the character differs from the previous item's, so input
            // must be grouped by first character. The unsorted names "Ann", "Bo", "Al" would
            // produce the headers A, B, A.
            if (section != lastSectionChar) {
                // During a search the section tracking still advances but nothing is added to
                // sections. The index view then receives an empty list.
                if (!fromSearchResults) {
                    sections.add(section)
                    dataIndices.add(DataIndex(TYPE_SECTION_HEADER, sections.size - 1))
                }
                lastSectionChar = section
            }
            // i indexes sourceItems, which setSourceItems has just stored as mvpds.
            dataIndices.add(DataIndex(TYPE_PROVIDER, i))
        }
        indexView.updateIndexValues(sections)
    }

    /**
     * Scans linearly for the header row of the given section. An unknown section returns 0, the
     * first row.
     */
    internal fun getSectionPosition(sectionIndex: Int): Int {
        for (i in dataIndices.indices) {
            val index = dataIndices[i]
            if (index.type == TYPE_SECTION_HEADER && index.position == sectionIndex) {
                return i
            }
        }
        return 0
    }

    override fun getFilter(): Filter {
        return providersFilter
    }

    private class ProvidersFilter(private val adapter: AllProvidersAdapter,
                                  private val mvpds: ArrayList<MVPD>) : Filter() {

        /**
         * An empty query returns the whole original list. Otherwise the query is lowercased and
         * trimmed, and names are matched as lowercase substrings. For example, "  Cox " becomes
         * "cox" and matches "Cox Cable". A query of only spaces trims to "", which matches every
         * name.
         */
        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            val list = ArrayList<MVPD>()
            val results = Filter.FilterResults()
            if (constraint.isNotEmpty()) {
                val filterString = trim(constraint.toString().toLowerCase())
                for (m in mvpds) {
                    val mvpdName = m.name.toLowerCase()
                    if (mvpdName.contains(filterString)) {
                        list.add(m)
                    }
                }
            } else {
                list.addAll(mvpds)
            }
            results.values = list
            results.count = list.size
            return results
        }

        /**
         * Drops leading and then trailing characters whose code is at most a space. For "  ab  ",
         * start stops at 2 and end at 3, giving "ab". For "   ", start passes end at 3, and
         * subSequence(3, 3) returns "".
         */
        private fun trim(string: String): String {
            var start = 0
            var end = string.length - 1
            var beginTrim = false
            while (start <= end) {
                val empty = (if (!beginTrim) string[start] else string[end]) <= ' '
                if (!beginTrim) {
                    if (!empty) {
                        beginTrim = true
                    } else {
                        start++
                    }
                } else {
                    if (!empty) {
                        break
                    }
                    end--
                }
            }
            return string.subSequence(start, end + 1).toString()
        }

        /**
         * A non-empty query marks the results as search results, so the rebuilt list has no
         * headers.
         */
        override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
            @Suppress("UNCHECKED_CAST")
            adapter.setSourceItems(filterResults.values as ArrayList<MVPD>, charSequence.isNotEmpty())
        }
    }

    internal inner class ProviderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.provider_name)

        internal fun updateContent(mvpd: MVPD) {
            name.text = mvpd.name
            // The context must implement FavoriteProvidersFragment.OnProviderSelectionListener, or
            // the cast fails when a row is clicked.
            itemView.setOnClickListener { (context as FavoriteProvidersFragment.OnProviderSelectionListener).onProviderSelected(mvpd) }
        }
    }

    private inner class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val name: TextView

        init {
            name = itemView.findViewById(R.id.provider_name)
        }

        internal fun updateContent(sectionName: Char) {
            name.text = sectionName.toString()
        }

    }

    /**
     * Pairs a row type with a position, whose meaning depends on that type.
     */
    private inner class DataIndex(internal val type: Int, internal val position: Int)

}
