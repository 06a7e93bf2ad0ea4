/*
 * Plain holder for two package-visible strings.
 */
package com.zenrelix.call.recorder.callsbox;

public class StringPair {
    String first,second;
}
