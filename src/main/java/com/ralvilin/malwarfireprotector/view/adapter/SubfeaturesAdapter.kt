/*
 * Shows a list of Feature rows in a RecyclerView, inflating the same main_recycler_item layout as
 * the category list but binding through SubfeaturesViewHolder. A tap on a row passes the Feature
 * at that position to actionClickListener.onFeatureClick.
 */
package com.ralvilin.malwarfireprotector.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.model.Feature
import com.ralvilin.malwarfireprotector.view.customViews.ActionClickListener
import com.ralvilin.malwarfireprotector.view.viewHolder.SubfeaturesViewHolder

class SubfeaturesAdapter(private val context: Context, private var featuresList: List<Feature>, var actionClickListener: ActionClickListener = object : ActionClickListener() {}) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.main_recycler_item, parent, false)
        return SubfeaturesViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates SubfeaturesViewHolder and
        // there is a single view type.
        val featureViewHolder = viewHolder as SubfeaturesViewHolder
        featureViewHolder.bindItems(featuresList[position])
        featureViewHolder.listItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                actionClickListener.onFeatureClick(featuresList[position])
            }
        })
    }

    override fun getItemCount(): Int {
        return featuresList.size
    }

    fun updateList(featuresList: List<Feature>) {
        // The list reference itself is stored, and notifyDataSetChanged rebinds all visible rows
        // without item animations.
        this.featuresList = featuresList
        notifyDataSetChanged()
    }
}
