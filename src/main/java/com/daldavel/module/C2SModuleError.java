package com.daldavel.module;

/**
 * The outcome of a C2SModule call. The default instance means OK (no code); an error carries a
 * Code and a message.
 */
public class C2SModuleError {

    public enum Code {
        InvalidJsonFormat,
        NeedLogin,
        InvalidArg,
        CancelOperation,
        OperationPending,
        NotSupported,
        FailOperation,
        Unknown,
        FailInitialization,
        FailConvertToJsonFormat,
        NeedGuestLogin
    }

    private final String message;
    private final Code code;

    /**
     * Null code and null message make the success value, which toString shows as "OK".
     */
    public C2SModuleError() {
        this(null, null);
    }

    public C2SModuleError(String message, Code code) {
        this.message = message;
        this.code = code;
    }

    /** Null when the call succeeded. */
    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For example "NotSupported: unknown api 99".
        return code == null ? "OK" : code + ": " + message;
    }
}
