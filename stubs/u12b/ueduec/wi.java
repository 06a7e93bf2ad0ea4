// Stand-in for unidentified outside code (u12b.ueduec.wi), which matches no library that can be
// had here: called at the start of CallRecorder.onCreate; what it did is unknown, so it does
// nothing.
package u12b.ueduec;

import android.content.Context;

public class wi {
    public static void b(Context context) {
    }
}
