package com.galvivo.ui

/**
 * The UI module's logger ([Logger]) writes through a service that the SDK registers.
 */
interface LoggerContract {
    interface UI {
        fun setService(service: Service)
    }

    interface Service {
        /**
         * tag and msg may be null. The target chooses the local log, the remote log or both.
         */
        fun logService(type: HiveLogType, tag: String?, msg: String?, target: HiveLogOutputTargetType)
    }

    enum class HiveLogType {
        Verbose,
        Debug,
        Info,
        Warning,
        Error
    }

    enum class HiveLogOutputTargetType {
        Both,
        LocalOnly,
        RemoteOnly
    }
}
