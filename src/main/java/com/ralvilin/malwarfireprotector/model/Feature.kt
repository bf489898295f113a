package com.ralvilin.malwarfireprotector.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Here we store the detail of a single feature.
 *
 * @property featureTitle The title of the feature.
 * @property featureSubtitle A list of subtitle lines of the feature.
 * @property isFeatureActive true if the feature is active otherwise false.
 * @property featureDescription A list of description lines of the feature.
 * @property featureDetails A list of detail lines of the feature.
 * @property iconResId The resource id of the feature's icon.
 */
data class Feature(
    var featureTitle: String = "",
    var featureSubtitle: MutableList<String> = mutableListOf(),
    var isFeatureActive: Boolean = false,
    var featureDescription: MutableList<String> = mutableListOf(),
    var featureDetails: MutableList<String> = mutableListOf(),
    var iconResId: Int = 0,
) : Parcelable {

    override fun toString(): String {
        return """
            Feature:
            Feature Title : $featureTitle,
            Feature Subtitle : ${featureSubtitle.joinToString { it.toString() }},
            Is Active : $isFeatureActive,
            Description : ${featureDescription.joinToString { it.toString() }},
            Details : ${featureDetails.joinToString { it.toString() }},
        """
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares all six fields, with the lists compared element by element.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Feature) return false

        if (featureTitle != other.featureTitle) return false
        if (featureSubtitle != other.featureSubtitle) return false
        if (isFeatureActive != other.isFeatureActive) return false
        if (featureDescription != other.featureDescription) return false
        if (featureDetails != other.featureDetails) return false
        if (iconResId != other.iconResId) return false

        return true
    }

    /**
     * Standard 31-multiplier hash over the same six fields equals compares, so equal features hash
     * equally; the boolean contributes 1 or 0.
     */
    override fun hashCode(): Int {
        var result = featureTitle.hashCode()
        result = 31 * result + featureSubtitle.hashCode()
        result = 31 * result + (if (isFeatureActive) 1 else 0)
        result = 31 * result + featureDescription.hashCode()
        result = 31 * result + featureDetails.hashCode()
        result = 31 * result + iconResId
        return result
    }

    /**
     * Field order must match createFromParcel exactly: title, subtitle list, active flag as 1 or
     * 0, description list, details list, icon id.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(featureTitle)
        dest.writeStringList(featureSubtitle)
        dest.writeInt(if (isFeatureActive) 1 else 0)
        dest.writeStringList(featureDescription)
        dest.writeStringList(featureDetails)
        dest.writeInt(iconResId)
    }

    class Creator : Parcelable.Creator<Feature> {
        /**
         * Arguments are read in write order; the lists come back as new ArrayLists, and the !!
         * relies on writeToParcel never writing null for them.
         */
        override fun createFromParcel(parcel: Parcel): Feature {
            return Feature(
                parcel.readString()!!,
                parcel.createStringArrayList()!!,
                parcel.readInt() != 0,
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<Feature?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Feature> = Creator()
    }
}
