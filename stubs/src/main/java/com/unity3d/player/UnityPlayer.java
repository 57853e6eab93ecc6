// Stand-in for the Unity engine's UnityPlayer (the host that loads the Unity plug-ins): records and prints each message the plug-ins send to the game's scripts.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UnityPlayer {
    /** Every message sent, in order, as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<>());

    private UnityPlayer() {
    }

    /**
     * Only records and prints; Unity delivers it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[]{gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
