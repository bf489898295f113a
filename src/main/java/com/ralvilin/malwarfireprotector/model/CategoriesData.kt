package com.ralvilin.malwarfireprotector.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Here we store the Data of Categories and Features
 *
 * @property categories A list of feature categories.
 *
 */
data class CategoriesData(var categories: MutableList<FeatureCategory> = mutableListOf()) : Parcelable {

    /**
     * Set the premium features based on whether a user has purchased the premium subscription or not.
     * @param isPremiumPurchased true if the premium is purchased otherwise false.
     */
    fun setPremiumStatus(isPremiumPurchased: Boolean) {
        // If the premium is purchased every category is unlocked, otherwise we lock some premium features.
        if (isPremiumPurchased)
            for (category in categories) {
                category.isPremiumFeature = false
            }
        else {
            val result = mutableListOf<FeatureCategory>()
            categories.forEach {
                // Only these three titles are matched exactly; any other category keeps its
                // current isPremiumFeature value.
                when(it.categoryTitle){
                    "Safe Wi-Fi"->it.isPremiumFeature = true
                    "AdBlocker"->it.isPremiumFeature = true
                    "Security" -> it.isPremiumFeature = false
                }
                result.add(it)
                categories = result
            }
        }
    }

    override fun toString(): String {
        return """
            ${categories.joinToString { it.toString() }}
        """
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Equality depends only on categories, matching hashCode below so both stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CategoriesData) return false
        if (categories != other.categories) return false

        return true
    }

    override fun hashCode(): Int {
        return categories.hashCode()
    }

    /**
     * The count goes first so createFromParcel knows how many FeatureCategory entries follow; each
     * entry uses its own field layout.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(categories.size)
        categories.forEach { it.writeToParcel(dest, 0) }
    }

    class Creator : Parcelable.Creator<CategoriesData> {
        /**
         * Reads the count, then that many categories in the same order; a count of zero yields an
         * empty list.
         */
        override fun createFromParcel(parcel: Parcel): CategoriesData {
            val size = parcel.readInt()
            val list = ArrayList<FeatureCategory>(size)
            repeat(size) {
                list += FeatureCategory.CREATOR.createFromParcel(parcel)
            }
            return CategoriesData(list)
        }

        override fun newArray(size: Int): Array<CategoriesData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CategoriesData> = Creator()
    }
}
