// Stand-in for the VK SDK's VKScope: permissions a login asks for.
package com.vk.api.sdk.auth;

public enum VKScope {
    FRIENDS, WALL, EMAIL, OFFLINE
}
