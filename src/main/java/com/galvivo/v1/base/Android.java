package com.galvivo.v1.base;

import java.lang.reflect.Method;

/** Platform helpers of the v1 SDK. */
public class Android {

    /**
     * Calls a static method by name, for libraries the app may not ship; the arguments' classes
     * pick the overload. Returns null when the class or method is missing or the call fails.
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args) {
        try {
            Object[] params = args != null ? args : new Object[0];
            Class<?>[] types = new Class<?>[params.length];
            // Types are the arguments' exact runtime classes. An Integer won't match an int
            // parameter, and a subclass won't match a supertype parameter. A null argument throws,
            // which returns null.
            for (int i = 0; i < params.length; i++) types[i] = params[i].getClass();
            // getMethod finds only public methods, inherited ones included.
            Method method = Class.forName(className).getMethod(methodName, types);
            return method.invoke(null, params);
        } catch (Throwable e) {
            return null;
        }
    }
}
