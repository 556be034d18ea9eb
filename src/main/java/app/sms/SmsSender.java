/*
 * Sends one text message to a number, split into parts when long, and turns the system's sent and
 * delivery broadcasts into status bytes for a SmsStatusListener. The constructor registers both
 * receivers, and each receiver unregisters itself on its first result, so one sender instance
 * serves a single message. sendSms only hands the message to SmsManager, and the outcome arrives
 * later through the receivers.
 */
package app.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import app.log.Logger;

import java.util.ArrayList;

public class SmsSender {


    /**
     * When false, no delivery intent is passed and no delivery status is reported.
     */
    boolean deliveryReports = false;
    Context context;
    SmsStatusListener listener = null;
    /**
     * Used only to split the message; sendSms sends through its own SmsManager reference.
     */
    SmsManager smsManager = SmsManager.getDefault();

    PendingIntent sentIntent = null;
    PendingIntent deliveredIntent = null;

    /**
     * Registers the receivers at once, so they are listening before sendSms is called.
     */
    public SmsSender(Context context, boolean deliveryReports) {
        this.context = context;
        this.deliveryReports = deliveryReports;

        this.registerReceivers();
    }

    /**
     * The actions match the intents built in sendSms, which ties each broadcast to its receiver.
     */
    public void registerReceivers() {
        //---when the SMS has been sent---
        IntentFilter sentFilter = new IntentFilter("SMS_SEND_SUCCESS");
        sentFilter.setPriority(1000);

        //---when the SMS has been delivered---
        IntentFilter deliveredFilter = new IntentFilter("SMS_DELIVERED");
        deliveredFilter.setPriority(1000);

        context.registerReceiver(sentReceiver, sentFilter);

        context.registerReceiver(deliveryReceiver, deliveredFilter);
    }

    /**
     * Returns 0 when the message was handed to SmsManager, which does not yet mean it was sent.
     * Returns 1 for a null or empty number or body, or for an exception while sending.
     */
    public int sendSms(String mobileNo, String messageBody) {

        if ((mobileNo == null) || (mobileNo.length() == 0) || ((messageBody == null) || (messageBody
                .length() == 0))) {
            Logger.log((byte) 11, "SMS Sending FAILED: "
                    + "Invalid message Body length");
            return 1;
        }

        // A long body becomes several parts, sent together as one multipart message.
        ArrayList<String> messages = smsManager.divideMessage(messageBody);

        sentIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                "SMS_SEND_SUCCESS"), 0);

        deliveredIntent = PendingIntent.getBroadcast(context, 0,
                new Intent("SMS_DELIVERED"), 0);
        // Without delivery reports the delivered intent is cancelled, and a null list is passed
        // below in its place.
        if (!deliveryReports) {
            deliveredIntent.cancel();
        }

        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<PendingIntent> sIntent = new ArrayList<>();
            sIntent.add(sentIntent);
            ArrayList<PendingIntent> dIntent = null;
            if (deliveryReports) {
                dIntent = new ArrayList<>();
                dIntent.add(deliveredIntent);
            }
            smsManager.sendMultipartTextMessage(mobileNo, null, messages, sIntent,
                    dIntent);
            return 0;
        } catch (Exception e) {
            Logger.log((byte) 11, "=>SMS SENDING FAILED "
                    + e.getMessage());
            Logger.logException(e);
        }
        return 1;
    }
    public void setListener(SmsStatusListener listener) {
        this.listener = listener;
    }

    //---when the SMS has been sent---
    public BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // The result code is read first, and the receivers are then released because no
            // further sent result is expected for this message.
            int result = getResultCode();
            // one SMS a sender: its receivers are released once no more results can come
            context.unregisterReceiver(this);
            // The delivery receiver stays registered only if reports were requested and the send
            // succeeded, since only then can a delivery broadcast follow.
            if (!deliveryReports || result != Activity.RESULT_OK) context.unregisterReceiver(deliveryReceiver);

            // Success maps to 0; generic failure, radio off and null PDU map to 1; and no service
            // maps to 2. Any other code gives no callback.
            switch (result) {
                case Activity.RESULT_OK:
                    Logger.enqueue((byte) 11, "\t\t\t=>SMS SENT SUCCESSFULLY\n");
                    // Without a listener the result is only logged.
                    if(listener==null) return;
                    listener.onStatus((byte) 0);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Logger.enqueue((byte) 11, "=>Generic failure while sending SMS");
                    if(listener==null) return;
                    listener.onStatus((byte) 1);
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Logger.log((byte) 11, "=>SMS ERROR: Radio Off");
                    if(listener==null) return;
                    listener.onStatus((byte) 1);
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Logger.log((byte) 11, "=>SMS Sending ERROR: Null PDU");
                    if(listener==null) return;
                    listener.onStatus((byte) 1);
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Logger.log((byte) 11,
                            "=>SMS Sending failed; No Service : Check SIM Card Regd.");
                    if(listener==null) return;
                    listener.onStatus((byte) 2);
                    break;
            }

        }

    };

    //---when the SMS has been delivered---
    public BroadcastReceiver deliveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            context.unregisterReceiver(this);
            // RESULT_OK maps to 3 and RESULT_CANCELED to 4, and any other code gives no callback.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Logger.enqueue((byte) 11, "=>SMS Delivered Successfully");
                    if(listener==null) return;
                    listener.onStatus((byte) 3);
                    break;
                case Activity.RESULT_CANCELED:
                    Logger.enqueue((byte) 11, "=>SMS Delivery FAILED");
                    if(listener==null) return;
                    listener.onStatus((byte) 4);
                    break;
            }
        }
    };

}
