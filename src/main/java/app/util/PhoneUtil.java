package app.util;

/**
 * Phone numbers as stored and sent. A number keeps its digits and a leading '+'; spaces, dashes,
 * dots and brackets that contacts and the call log add are dropped.
 */
public class PhoneUtil {

    /**
     * For storing a number picked from contacts or the call log, e.g. "+91 98765-43210" gives
     * "+919876543210". Null gives "".
     */
    public static String normalizePhone(String number) {
        if (number == null) {
            return "";
        }
        String trimmed = number.trim();
        String digits = trimmed.replaceAll("[^0-9]", "");
        return trimmed.startsWith("+") ? "+" + digits : digits;
    }

    /**
     * For a WhatsApp chat link, which takes digits only: "+91 98765 43210" gives "919876543210".
     */
    public static String formatNumber(String number) {
        if (number == null) {
            return "";
        }
        return number.replaceAll("[^0-9]", "");
    }

    /**
     * 10 to 15 digits, optionally after a '+', with no other characters (spaces around are
     * allowed).
     */
    public static boolean isValidPhoneNumber(String number) {
        return number != null && number.trim().matches("\\+?[0-9]{10,15}");
    }
}
