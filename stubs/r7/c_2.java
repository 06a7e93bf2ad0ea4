// Stand-in for unidentified outside code (r7.c_2), which matches no library that can be had
// here: it sets the launcher icon's badge count (0 clears it), sent as the badge broadcast that
// launchers supporting badges listen for.
package r7;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class c_2 {
    public static void a(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch != null ? launch.getComponent() : null;
        if (launcher != null) {
            intent.putExtra("badge_count_class_name", launcher.getClassName());
        }
        context.sendBroadcast(intent);
    }
}
