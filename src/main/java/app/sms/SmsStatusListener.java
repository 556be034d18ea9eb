package app.sms;

public interface SmsStatusListener {

    /**
     * Callback for SMS Sent Status
     *
     * @param status byte Status
     *               0 -- Success
     *               1 -- Error : Generic failure/Radio off/Null PDU
     *               2 -- Error : No Service
     *               3 -- Success : Delivered
     *               4 -- Error : Not Delivered (Delivered = false)
     *
     */
    public void onStatus(byte status);
}
