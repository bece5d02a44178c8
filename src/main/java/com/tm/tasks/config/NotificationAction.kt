/*
 * Parcelable pair of an action type and its action string, so it can be written to and rebuilt
 * from an Android Parcel.
 */
package com.tm.tasks.config

import android.os.Parcel
import android.os.Parcelable

class NotificationAction(private val actionType: NotificationTypes, private val action: String) : Parcelable {

    /**
     * Reads in the same order writeToParcel writes, type then string; a null string becomes empty.
     */
    internal constructor(parcel: Parcel) : this(parcel.readValue(NotificationTypes::class.java.classLoader) as NotificationTypes, parcel.readString()
            ?: "")

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(actionType)
        dest.writeString(action)
    }

    override fun describeContents(): Int = 0

    enum class NotificationTypes(val key: String) {
        OPEN_URL("url"),
        OPEN_APP("app"),
        SEND_MAIL("mail"),
        NONE(""),;

        companion object {

            /**
             * Matches keys case-insensitively, so "URL" gives OPEN_URL; any unmatched key gives
             * NONE.
             */
            fun fromKey(name: String): NotificationTypes {
                for (value in values()) {
                    if (name.equals(value.key, true))
                        return value
                }
                return NONE
            }
        }
    }

    /**
     * Android looks up the static CREATOR field to rebuild instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<NotificationAction> {

        override fun createFromParcel(parcel: Parcel): NotificationAction = NotificationAction(parcel)

        override fun newArray(size: Int): Array<NotificationAction?> = arrayOfNulls(size)
    }
}
