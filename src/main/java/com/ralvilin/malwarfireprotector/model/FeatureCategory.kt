package com.ralvilin.malwarfireprotector.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Here we store the data of a feature category and a list of features.
 *
 * @property categoryTitle The title of the category.
 * @property categorySubtitle A list of subtitle lines of the category.
 * @property isActive true if the category is active otherwise false.
 * @property isPremiumFeature True if a category is a premium feature otherwise false.
 * @property iconResId The resource id of the category's icon.
 * @property featureList A list of features.
 */
data class FeatureCategory(
    var categoryTitle: String = "",
    var categorySubtitle: MutableList<String> = mutableListOf(),
    var isActive: Boolean = false,
    var isPremiumFeature: Boolean = false,
    var iconResId: Int = 0,
    var featureList: MutableList<Feature> = mutableListOf(),
) : Parcelable {

    override fun toString(): String {
        return """
            Feature Category:
            Title : $categoryTitle,
            Subtitle : $categorySubtitle,
            Is Active : $isActive,
            Is Premium : $isPremiumFeature,
            Subfeatures:
                $featureList
        """
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * isPremiumFeature takes part in equality, so locking or unlocking a category changes equals
     * and hashCode results.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FeatureCategory) return false

        if (categoryTitle != other.categoryTitle) return false
        if (categorySubtitle != other.categorySubtitle) return false
        if (isActive != other.isActive) return false
        if (isPremiumFeature != other.isPremiumFeature) return false
        if (iconResId != other.iconResId) return false
        if (featureList != other.featureList) return false

        return true
    }

    /**
     * Hashes the same six fields equals compares; featureList hashing uses each Feature's
     * hashCode.
     */
    override fun hashCode(): Int {
        var result = categoryTitle.hashCode()
        result = 31 * result + categorySubtitle.hashCode()
        result = 31 * result + (if (isActive) 1 else 0)
        result = 31 * result + (if (isPremiumFeature) 1 else 0)
        result = 31 * result + iconResId
        result = 31 * result + featureList.hashCode()
        return result
    }

    /**
     * Layout: title, subtitle list, active and premium flags as 1 or 0, icon id, then the feature
     * count and each Feature in its own layout.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(categoryTitle)
        dest.writeStringList(categorySubtitle)
        dest.writeInt((if (isActive) 1 else 0))
        dest.writeInt((if (isPremiumFeature) 1 else 0))
        dest.writeInt(iconResId)
        // The count must precede the features so the reader knows how many to read back.
        dest.writeInt(featureList.size)
        featureList.forEach { it.writeToParcel(dest, 0) }
    }

    class Creator : Parcelable.Creator<FeatureCategory> {
        /**
         * Reads into locals in strict write order, because Parcel reads are sequential; a mismatch
         * shifts every later field.
         */
        override fun createFromParcel(parcel: Parcel): FeatureCategory {
            val title = parcel.readString()!!
            val subtitle = parcel.createStringArrayList()!!
            val isActive = parcel.readInt() != 0
            val isPremiumFeature = parcel.readInt() != 0
            val iconResId = parcel.readInt()
            val size = parcel.readInt()
            // Presizes the list to the stored count; a count of zero reads no features.
            val list = ArrayList<Feature>(size)
            repeat(size) {
                list += Feature.CREATOR.createFromParcel(parcel)
            }
            return FeatureCategory(title, subtitle, isActive, isPremiumFeature, iconResId, list)
        }

        override fun newArray(size: Int): Array<FeatureCategory?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FeatureCategory> = Creator()
    }
}
