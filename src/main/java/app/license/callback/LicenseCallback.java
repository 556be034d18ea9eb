/*
 * Receives LicenseHandler's outcomes: status messages, a fetched registration, or errors.
 */
package app.license.callback;

import com.zalveren.creditbook.model.Registration;

public interface LicenseCallback {
    void showMessage(String message, int action);
    void onLicenseSaved(Registration license);
    void showError(String error, int action);
}
