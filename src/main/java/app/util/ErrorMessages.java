package app.util;

/**
 * Text for the negative codes the app's database layer returns (-101 to -107), which the licence
 * server's "status" also answers with. Any other code gets a general message naming it.
 */
public class ErrorMessages {

    public static String getMessage(int code) {
        switch (code) {
            case -101: return "Registration could not be saved (" + code + ")";
            case -102: return "Database operation failed (" + code + ")";
            case -103: return "Database table creation failed (" + code + ")";
            case -104: return "Database table drop failed (" + code + ")";
            case -105: return "Registration refused by the licence server (" + code + ")";
            case -107: return "No registration data given (" + code + ")";
        }
        return "License server error (" + code + ")";
    }
}
