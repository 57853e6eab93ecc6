/*
 * Forwards a request for permission-view data to PermissionImpl and writes an API log entry before
 * and after the call. The outcome reaches the caller only through PermissionViewDataListener. The
 * data comes as a PermissionViewData: one contents text plus two lists of PermissionViewUnitData,
 * one for permissions and one for common entries. Each unit carries a PermissionCategory.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.permission.PermissionImpl

@Deprecated(message  = "4.16.2, GCPSDK4-906" )
object Permission {
    val TAG: String = "Permission"

    @Deprecated(message  = "4.16.2, GCPSDK4-906" )
    fun requestPermissionViewData(listener: PermissionViewDataListener) {

        // The listener is formatted with %s, so the logged text is whatever that listener's
        // toString returns.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PermissionImpl.requestPermissionViewData(listener)
    // This return log is written as soon as PermissionImpl.requestPermissionViewData returns,
    // which need not mean the listener has been called yet.
    LoggerImpl.apiReturnLog(TAG, "")
}

    @Deprecated(message  = "4.16.2, GCPSDK4-906" )
    enum class PermissionCategory private constructor(val id: Int) {
        Camera(1),
        Contacts(2),
        Location(3),
        Microphone(4),
        Phone(5),
        Photo(6),
        Push(7),
        Storage(8),
        Common(9),
        Other(99999);

    }

    /**
     * Permission view unit data
     */
    @Deprecated(message  = "4.16.2, GCPSDK4-906" )
    class PermissionViewUnitData(
        var title: String,
        var contents: String,
        var nativePermissionName: String,
        var permissionCategory: PermissionCategory
    )

    /**
     * Permission view data
     */
    @Deprecated(message  = "4.16.2, GCPSDK4-906" )
    class PermissionViewData {
        /**
         * Permission View Contents
         */
        var contents: String

        /**
         * Permission View Unit Data for permissions
         */
        var permissions: ArrayList<PermissionViewUnitData>

        /**
         * Permission View Unit Data for common entries
         */
        var commons: ArrayList<PermissionViewUnitData>

        /**
         * Builds a multi-line dump: a header line, then contents, then every unit from permissions
         * followed by every unit from commons. Each unit is written as title, contents,
         * nativePermissionName and category on separate lines, after a blank line. With both lists
         * empty, only the header and contents appear.
         */
        override fun toString(): String {
            val builder = StringBuilder("\n==== PermissionViewData ====\n\n")
            builder.append(contents)
            builder.append("\n")
            for (data in permissions) {
                builder.append("\n")
                builder.append(data.title)
                builder.append("\n")
                builder.append(data.contents)
                builder.append("\n")
                builder.append(data.nativePermissionName)
                builder.append("\n")
                // Appending the enum writes its name, for example Camera, not its id.
                builder.append(data.permissionCategory)
                builder.append("\n")
            }
            for (data in commons) {
                builder.append("\n")
                builder.append(data.title)
                builder.append("\n")
                builder.append(data.contents)
                builder.append("\n")
                builder.append(data.nativePermissionName)
                builder.append("\n")
                builder.append(data.permissionCategory)
                builder.append("\n")
            }
            return builder.toString()
        }

        /**
         * The lists are kept by reference, not copied, so later changes made by the caller show up
         * here and in toString.
         */
        constructor(
            contents: String,
            permissions: ArrayList<PermissionViewUnitData>,
            commons: ArrayList<PermissionViewUnitData>
        ) {
            this.contents = contents
            this.permissions = permissions
            this.commons = commons
        }
    }

    /**
     * Interface definition for permission view
     */
    @Deprecated(message  = "4.16.2, GCPSDK4-906" )
    interface PermissionViewDataListener {
        /**
         * Both arguments are nullable, so implementations must handle a null result, null data, or
         * both.
         */
        fun onPermissionViewData(result: com.galvivo.ResultAPI?, data: PermissionViewData?)
    }
}
