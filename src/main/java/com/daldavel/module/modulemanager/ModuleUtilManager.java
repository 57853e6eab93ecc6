package com.daldavel.module.modulemanager;

import com.galvivo.base.Property;

/**
 * Settings that the game modules keep in the SDK's Property store (hub session, PGS player id).
 */
public class ModuleUtilManager {
    /**
     * Created eagerly. It holds no state: every call goes to the SDK's shared Property instance.
     */
    private static final ModuleUtilManager instance = new ModuleUtilManager();

    public static ModuleUtilManager getInstance() {
        return instance;
    }

    public void setProperty(String key, String value) {
        Property.Companion.getINSTANCE().setValue(key, value, Property.PropertySaveOption.SaveEmptyString);
    }

    public String getProperty(String key) {
        return Property.Companion.getINSTANCE().getValue(key);
    }
}
