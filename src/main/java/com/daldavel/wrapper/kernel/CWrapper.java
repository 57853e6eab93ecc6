package com.daldavel.wrapper.kernel;

/**
 * Base class of the game's user-defined helpers: WrapperUserDefined, which holds the helpers native
 * code calls, and the app's own CUserDefined.
 */
public class CWrapper {
}
