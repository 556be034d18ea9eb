package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens a WhatsApp chat through the api.whatsapp.com/send link, handled by the WhatsApp app.
 * The number must carry its country code; anything but digits (spaces, '+', '-') is dropped, as
 * the link takes digits only. An empty number lets WhatsApp ask for the contact.
 */
public class WhatsAppSender {
    public static final String PACKAGE_NAME = "com.whatsapp";

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openChat(Context context, String number) {
        openChat(context, number, null);
    }

    /**
     * A null or empty message opens the chat with nothing typed.
     */
    public static void openChat(Context context, String number, String message) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        String url = "https://api.whatsapp.com/send?phone=" + digits;
        if (message != null && message.length() > 0) {
            url += "&text=" + Uri.encode(message);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(PACKAGE_NAME);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MessageUtil.show(context, "Please install WhatsApp and then try again");
        }
    }

    public static void sendMessage(Context context, String number, String message) {
        openChat(context, number, message);
    }
}
