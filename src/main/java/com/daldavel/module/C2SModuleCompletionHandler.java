package com.daldavel.module;

/**
 * Receives the result of one C2SModule call: the result argument (may be null) and the error
 * (null or a default C2SModuleError when the call succeeded).
 */
public interface C2SModuleCompletionHandler {
    /**
     * Gets the result in place of the delegate, never as well as it.
     */
    void onComplete(C2SModuleArgument arg, C2SModuleError error);
}
