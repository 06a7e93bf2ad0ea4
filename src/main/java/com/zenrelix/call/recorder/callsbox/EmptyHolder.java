/*
 * An empty final class that declares no fields or methods.
 */
package com.zenrelix.call.recorder.callsbox;

public final class EmptyHolder
{
}
