package app.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;

public class IntentUtil {

    /**
     * Opens the SMS app with the number and the text filled in; the user sends it there.
     */
    public static void sendSms(Context context, String mobile, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", mobile, null));
        intent.putExtra("sms_body", message);
        context.startActivity(intent);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
