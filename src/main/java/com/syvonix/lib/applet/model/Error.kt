/*
 * Carries a user-facing error across a Parcel, writing the code, title and message in that order.
 */
package com.syvonix.lib.applet.model

import android.os.Parcel
import android.os.Parcelable

/** An error the applet shows the user: its code, a title and a message. */
data class Error(val code: Int, val title: String, val msg: String) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeString(title)
        dest.writeString(msg)
    }

    override fun describeContents() = 0

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Error> {
            // Reads back in the order written; a null string read back becomes empty, because the
            // fields are non-null.
            override fun createFromParcel(source: Parcel) =
                Error(source.readInt(), source.readString().orEmpty(), source.readString().orEmpty())

            override fun newArray(size: Int) = arrayOfNulls<Error>(size)
        }
    }
}
