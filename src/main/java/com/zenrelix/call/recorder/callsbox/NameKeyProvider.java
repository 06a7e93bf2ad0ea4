/*
 * Produces a key by joining two strings from calls to b6.a_2.a with an underscore, through one
 * lazily created shared instance.
 */
package com.zenrelix.call.recorder.callsbox;

public class NameKeyProvider {
    private static final String prefixPart = b6.a_2.a(-3285447124795L);
    private static final String suffixPart = b6.a_2.a(-3324101830459L);

    private static NameKeyProvider instance;
    public static NameKeyProvider getInstance() {
        if(instance == null) {
            instance = new NameKeyProvider();
        }
        return instance;
    }

    /**
     * The result is the prefix, an underscore, then the suffix.
     */
    public String buildKey() {
        String prefix = readPrefix();
        String suffix = readSuffix();
        return prefix + "_" + suffix;
    }

    private String readPrefix() {
        return b6.a_2.a(-3216727648059L);
    }

    private String readSuffix() {
        return b6.a_2.a(-3255382353723L);
    }

    NameKeyProvider() {

    }

}
