package app.cylazo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** يلتقط انتهاء تثبيت تحديث للتطبيق ويسلّم المعالجة إلى UpdateCheck.afterReplaced. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        // Null intents and every action other than package-replaced are ignored.
        if (i == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) {
            return;
        }
        // أيقونة الإشعار الصغيرة
        UpdateCheck.SMALL_ICON = R.drawable.ic_notify;
        UpdateCheck.afterReplaced(c);
    }
}
