/*
 * Holds a string key and value as package-visible fields.
 */
package com.zenrelix.call.recorder.callsbox;

public class NameValuePair {
    String key;
    String value;
}
