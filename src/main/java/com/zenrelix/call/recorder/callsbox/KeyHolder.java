/*
 * Supplies a key string through one lazily created shared instance; getKey decodes two parts and
 * joins them with an underscore.
 */
package com.zenrelix.call.recorder.callsbox;

public class KeyHolder {

    private static KeyHolder instance = null;
    private static final String firstKey = decoder.StringDecoder.decode(-3285156531278L);
    private static final String secondKey = decoder.StringDecoder.decode(-3323811236942L);

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static KeyHolder getInstance() {
        if (instance == null) {
            instance = new KeyHolder();
        }
        return instance;
    }

    KeyHolder() {
    }

    private String firstPart() {
        return decoder.StringDecoder.decode(-3216437054542L);
    }

    private String secondPart() {
        return decoder.StringDecoder.decode(-3255091760206L);
    }

    /**
     * Each call decodes both parts again rather than caching them, so the result is always first
     * part, underscore, second part.
     */
    public String getKey() {
        return firstPart() + "_" + secondPart();
    }
}
