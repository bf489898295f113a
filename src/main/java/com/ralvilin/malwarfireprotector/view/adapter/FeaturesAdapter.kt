/*
 * Shows a list of FeatureCategory rows in a RecyclerView and passes a tap on a row to
 * actionClickListener.onCategoryClick. Each row inflates main_recycler_item and is filled by
 * FeaturesViewHolder.bindItems. updateList swaps the whole list and redraws every row.
 */
package com.ralvilin.malwarfireprotector.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.model.FeatureCategory
import com.ralvilin.malwarfireprotector.view.customViews.ActionClickListener
import com.ralvilin.malwarfireprotector.view.viewHolder.FeaturesViewHolder

/**
 * The default listener is an empty ActionClickListener, so taps do nothing until the property is
 * replaced. Because onClick reads the property at tap time, a new listener also applies to rows
 * that are already bound.
 */
class FeaturesAdapter(private val context: Context, private var categoriesList: List<FeatureCategory>, var actionClickListener: ActionClickListener = object : ActionClickListener() {}) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.main_recycler_item, parent, false)
        return FeaturesViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val featureViewHolder = viewHolder as FeaturesViewHolder
        featureViewHolder.bindItems(categoriesList[position])
        featureViewHolder.listItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                actionClickListener.onCategoryClick(categoriesList[position])
            }
        })
    }

    override fun getItemCount(): Int {
        return categoriesList.size
    }

    fun updateList(categoriesList: List<FeatureCategory>) {
        this.categoriesList = categoriesList
        notifyDataSetChanged()
    }
}
