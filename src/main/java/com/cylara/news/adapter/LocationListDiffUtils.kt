/*
 * Compares old and new DataIndex lists for DiffUtil; each Pair holds the old value first and the
 * new value second, and rows match by id.
 */
package com.cylara.news.adapter

import androidx.recyclerview.widget.DiffUtil

class LocationListDiffUtils(
    private val dataIndex: Pair<ArrayList<LocationListAdapter.DataIndex>, ArrayList<LocationListAdapter.DataIndex>>,
    private val delete: Pair<Boolean, Boolean>,
    private val totalCount: Pair<Int, Int>
) : DiffUtil.Callback(){

    companion object {
        private const val HEADING_ID = "id_1"
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return dataIndex.first[oldItemPosition].id == dataIndex.second[newItemPosition].id
    }

    override fun getOldListSize(): Int {
        return dataIndex.first.size
    }

    override fun getNewListSize(): Int {
        return dataIndex.second.size
    }

    /**
     * Only the HEADING_ID row can count as unchanged, and only when the item, the delete flag and
     * the total count all match; an equal row with id id_2 still reports changed and is rebound.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = dataIndex.first[oldItemPosition]
        val newItem = dataIndex.second[newItemPosition]

        return oldItem == newItem && delete.first == delete.second
                && oldItem.id == HEADING_ID &&
                totalCount.first == totalCount.second
    }
}
