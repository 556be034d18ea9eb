/*
 * Assembles plain-text customer messages from amounts the caller has already formatted as strings,
 * so nothing here rounds or parses numbers apart from the minus-sign check on a payment's new
 * balance. The credit builders use a StringBuilder and pick one of two body shapes from the
 * numeric balance. The payment builders return a single concatenation, chosen by whether the new
 * balance carries a minus sign. The class holds no fields, so its methods share no state and need
 * no particular call order, and AppConfig.appName is read afresh on each call.
 */
package com.zalveren.creditbook;

/**
 * Builds plain-text customer messages. Every message ends with sender, AppConfig.appName, the
 * share link, a blank line and date, in that order.
 */
public class ReceiptMessageBuilder {
    /**
     * A null name prints as "Dear null" through string concatenation. description is read only when
     * includeDescription is true, and then it must not be null.
     */
    public String buildCreditSummary(final double balance, final boolean includeDescription,
            final String description, final String name, final String newBalance,
            final String creditAmount, final String sender, final String date) {
        // Four branches combine two choices: whether the Credit Amount line appears, chosen by
        // balance, and whether the description line appears, chosen by the flag and the
        // description's length. Every branch then falls through to the shared footer at the
        // return.
        final StringBuilder sb = new StringBuilder();
        // balance is only compared, never printed. Exactly zero, including -0.0, drops the Credit
        // Amount line and ignores creditAmount, while a tiny nonzero value such as 0.001 still
        // keeps that line.
        if (balance == 0) {
            // The description line is added only when both conditions hold, so an empty description
            // never leaves a blank line.
            if (includeDescription && description.length() > 0) {
                // With name X, newBalance "0.00" and description "Paid in full", the body reads
                // "Dear X,\nNew Balance: 0.00\nPaid in full" before the footer is appended.
                sb.append("Dear " + name).append(",").append("\n").append("New Balance: ")
                        .append(newBalance).append("\n").append(description);
            } else {
                sb.append("Dear " + name).append(",").append("\n").append("New Balance: ")
                        .append(newBalance);
            }
        } else {
            // The && short-circuits, so description is only dereferenced when includeDescription
            // is true, and a null description is harmless when the flag is false.
            if (includeDescription && description.length() > 0) {
                // With a nonzero balance and a description, the lines are the greeting, Credit
                // Amount, New Balance and then the description, each on its own line.
                sb.append("Dear " + name).append(",").append("\n")
                        .append("Credit").append(" Amount: ")
                        .append(creditAmount).append("\n").append("New Balance: ")
                        .append(newBalance).append("\n").append(description);
            } else {
                sb.append("Dear " + name).append(",").append("\n")
                        .append("Credit").append(" Amount: ")
                        .append(creditAmount).append("\n").append("New Balance: ")
                        .append(newBalance);
            }
        }
        // The leading newline separates the last body line from sender, and "\n\n" leaves the
        // blank line before date. Nothing follows date, so the text has no trailing newline.
        return sb.append("\n").append(sender).append("\n").append(AppConfig.appName)
                .append("\n").append("https://share.example/app").append("\n\n").append(date)
                .toString();
    }

    /**
     * Any "-" in newBalance changes the last amount line from "New Balance" to "Prepaid Amount" and
     * strips every "-", so "-150.00" prints as "150.00". newBalance must not be null.
     */
    public String buildPaymentMessage(final boolean includeDescription,
            final String description, final String name, final String oldBalance,
            final String paymentAmount, final String newBalance, final String sender,
            final String date) {
        // contains matches a minus anywhere in the string, not just at the start. The check
        // decides only the label and the stripping, and oldBalance and paymentAmount are printed
        // exactly as given.
        if(newBalance.contains("-")) {
            // The description line goes between the amount line and sender, only when the flag is set
            // and description is non-empty.
            if (includeDescription && description.length() > 0) {
                // For oldBalance "100.00", paymentAmount "250.00" and newBalance "-150.00", the
                // lines read Old Credit: 100.00, Payment: 250.00, Prepaid Amount: 150.00, and then
                // the description.
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + oldBalance +
                        "\n" + "Payment" + ": " + paymentAmount +
                        "\nPrepaid Amount: " + newBalance.replace("-", "") + "\n" + description + "\n" + sender + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + date;
            } else {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + oldBalance +
                        "\n" + "Payment" + ": " + paymentAmount +
                        "\nPrepaid Amount: " + newBalance.replace("-", "") + "\n" + sender + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + date;
            }
        } else {
            // Without a minus sign, newBalance is printed unchanged under the New Balance label.
            if (includeDescription && description.length() > 0) {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + oldBalance +
                        "\n" + "Payment" + ": " + paymentAmount +
                        "\nNew Balance: " + newBalance + "\n" + description + "\n" + sender + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + date;
            } else {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + oldBalance +
                        "\n" + "Payment" + ": " + paymentAmount +
                        "\nNew Balance: " + newBalance + "\n" + sender + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + date;
            }
        }
    }
    
    /**
     * Produces the same text as buildCreditSummary for the same arguments, with the same
     * zero-balance and description rules.
     */
    public String buildCreditNotice(final double balance, final boolean includeDescription,
            final String description, final String name, final String newBalance,
            final String creditAmount, final String sender, final String date) {
        final StringBuilder sb = new StringBuilder();
        if (balance == 0) {
            if (includeDescription && description.length() > 0) {
                sb.append("Dear " + name).append(",").append("\n").append("New Balance: ")
                        .append(newBalance).append("\n").append(description);
            } else {
                sb.append("Dear " + name).append(",").append("\n").append("New Balance: ")
                        .append(newBalance);
            }
        } else {
            if (includeDescription && description.length() > 0) {
                sb.append("Dear " + name).append(",").append("\n")
                        .append("Credit").append(" Amount: ")
                        .append(creditAmount).append("\n").append("New Balance: ")
                        .append(newBalance).append("\n").append(description);
            } else {
                sb.append("Dear " + name).append(",").append("\n")
                        .append("Credit").append(" Amount: ")
                        .append(creditAmount).append("\n").append("New Balance: ")
                        .append(newBalance);
            }
        }
        return sb.append("\n").append(sender).append("\n").append(AppConfig.appName)
                .append("\n").append("https://share.example/app").append("\n\n").append(date)
                .toString();
    }

    /**
     * Produces the same text as buildPaymentMessage for the same arguments, including the "-"
     * handling of newBalance.
     */
    public String buildPaymentNotice(final boolean includeDescription,
            final String description, final String name, final String oldBalance,
            final String paymentAmount, final String newBalance, final String sender,
            final String date) {
        if(newBalance.contains("-")) {
            if (includeDescription && description.length() > 0) {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + oldBalance +
                        "\n" + "Payment" + ": " + paymentAmount +
                        "\nPrepaid Amount: " + newBalance.replace("-", "") + "\n" + description + "\n" + sender + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + date;
            } else {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + oldBalance +
                        "\n" + "Payment" + ": " + paymentAmount +
                        "\nPrepaid Amount: " + newBalance.replace("-", "") + "\n" + sender + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + date;
            }
        } else {
            if (includeDescription && description.length() > 0) {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + oldBalance +
                        "\n" + "Payment" + ": " + paymentAmount +
                        "\nNew Balance: " + newBalance + "\n" + description + "\n" + sender + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + date;
            } else {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + oldBalance +
                        "\n" + "Payment" + ": " + paymentAmount +
                        "\nNew Balance: " + newBalance + "\n" + sender + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + date;
            }
        }
    }
}
