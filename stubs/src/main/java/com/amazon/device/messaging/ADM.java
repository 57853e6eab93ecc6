// Stand-in for Amazon Device Messaging's ADM client: this is not an Amazon device, so ADM is not supported and nothing registers.
package com.amazon.device.messaging;

import android.content.Context;

public final class ADM {
    public ADM(Context context) {
    }

    public boolean isSupported() {
        return false;
    }

    /** No registration exists on a device without ADM. */
    public String getRegistrationId() {
        return null;
    }

    public void startRegister() {
        throw new IllegalStateException("ADM is not supported on this device");
    }

    public void startUnregister() {
        throw new IllegalStateException("ADM is not supported on this device");
    }
}
