/*
 * Carries a running applet's identity from its process to the host across Binder, where
 * FinAppProcessManager keeps it as a record of running applets. The parcel has no field names, so
 * the fields must be read back in exactly the order they are written.
 */
package com.syvonix.lib.applet.ipc

import android.os.Parcel
import android.os.Parcelable

/**
 * A running applet as the host knows it: its process and task, the host session it was started
 * in, and which applet and version it runs.
 */
data class AppCreateParams(
    val pid: Int,
    val taskId: Int,
    val sessionId: String,
    val codeId: String?,
    val appId: String?,
    val appType: String,
    val appVersion: String,
    val md5: String,
    val storeName: String,
    val frameworkVersion: String,
    val isSingleTask: Boolean,
    val isSingleProcess: Boolean
) : Parcelable {

    /**
     * This order is the wire format: createFromParcel reads it positionally, so adding, removing
     * or reordering a field here needs the same change there.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(pid)
        dest.writeInt(taskId)
        dest.writeString(sessionId)
        dest.writeString(codeId)
        dest.writeString(appId)
        dest.writeString(appType)
        dest.writeString(appVersion)
        dest.writeString(md5)
        dest.writeString(storeName)
        dest.writeString(frameworkVersion)
        // Booleans travel as ints, and the reader treats only 1 as true.
        dest.writeInt(if (isSingleTask) 1 else 0)
        dest.writeInt(if (isSingleProcess) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<AppCreateParams> {

            // codeId and appId may stay null; every other string that reads back null becomes ""
            // through orEmpty, so a null appType arrives as "".
            override fun createFromParcel(source: Parcel) = AppCreateParams(
                source.readInt(), source.readInt(), source.readString().orEmpty(), source.readString(),
                source.readString(), source.readString().orEmpty(), source.readString().orEmpty(),
                source.readString().orEmpty(), source.readString().orEmpty(), source.readString().orEmpty(),
                source.readInt() == 1, source.readInt() == 1
            )

            override fun newArray(size: Int) = arrayOfNulls<AppCreateParams>(size)
        }
    }
}
