// Stand-in for SK planet's IAP plugin (dodo) ProcessType.
package com.skplanet.dodo;

public enum ProcessType {
    FOREGROUND_IF_NEEDED
}
