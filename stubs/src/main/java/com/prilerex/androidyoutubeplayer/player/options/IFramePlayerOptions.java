// Stand-in for the product's fork of a YouTube player (no video is played): the player's parameters.
package com.prilerex.androidyoutubeplayer.player.options;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class IFramePlayerOptions {
    private final Map<String, String> parameters;

    private IFramePlayerOptions(Map<String, String> parameters) {
        this.parameters = Collections.unmodifiableMap(parameters);
    }

    @Override
    public String toString() {
        return parameters.toString();
    }

    public static final class Builder {
        private final Map<String, String> parameters = new LinkedHashMap<>();

        public Builder addString(String name, String value) {
            parameters.put(name, value);
            return this;
        }

        public IFramePlayerOptions build() {
            return new IFramePlayerOptions(new LinkedHashMap<>(parameters));
        }
    }
}
