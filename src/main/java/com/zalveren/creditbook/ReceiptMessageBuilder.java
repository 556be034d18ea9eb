package com.zalveren.creditbook;

/**
 * Builds plain-text customer messages. Every message ends with thanks, AppConfig.appName, the
 * share link, a blank line and thanksMsg, in that order.
 */
public class ReceiptMessageBuilder {
    /**
     * A null name prints as "Dear null" through string concatenation. description is read only when
     * includeDescription is true, and then it must not be null.
     */
    public String buildCreditSummary(final double balance, final boolean includeDescription,
            final String description, final String name, final String newCredit,
            final String total, final String thanks, final String thanksMsg) {
        final StringBuilder sb = new StringBuilder();
        // This is an exact double comparison, so only a balance of exactly 0 drops the "Credit
        // Amount" line. A residue such as 1e-9 still prints it.
        if (balance == 0) {
            // The description line is added only when both conditions hold, so an empty description
            // never leaves a blank line.
            if (includeDescription && description.length() > 0) {
                sb.append("Dear " + name).append(",").append("\n").append("New Balance: ")
                        .append(newCredit).append("\n").append(description);
            } else {
                sb.append("Dear " + name).append(",").append("\n").append("New Balance: ")
                        .append(newCredit);
            }
        } else {
            if (includeDescription && description.length() > 0) {
                sb.append("Dear " + name).append(",").append("\n")
                        .append("Credit").append(" Amount: ")
                        .append(total).append("\n").append("New Balance: ")
                        .append(newCredit).append("\n").append(description);
            } else {
                sb.append("Dear " + name).append(",").append("\n")
                        .append("Credit").append(" Amount: ")
                        .append(total).append("\n").append("New Balance: ")
                        .append(newCredit);
            }
        }
        return sb.append("\n").append(thanks).append("\n").append(AppConfig.appName)
                .append("\n").append("https://share.example/app").append("\n\n").append(thanksMsg)
                .toString();
    }

    /**
     * Any "-" in subTotal changes the last amount line from "New Balance" to "Prepaid Amount" and
     * strips every "-", so "-150.00" prints as "150.00". subTotal must not be null.
     */
    public String buildPaymentMessage(final boolean includeDescription,
            final String description, final String name, final String total,
            final String discount, final String subTotal, final String thanks,
            final String thanksMsg) {
        if(subTotal.contains("-")) {
            // The description line goes between the amount line and thanks, only when the flag is set
            // and description is non-empty.
            if (includeDescription && description.length() > 0) {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + total +
                        "\n" + "Payment" + ": " + discount +
                        "\nPrepaid Amount: " + subTotal.replace("-", "") + "\n" + description + "\n" + thanks + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + thanksMsg;
            } else {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + total +
                        "\n" + "Payment" + ": " + discount +
                        "\nPrepaid Amount: " + subTotal.replace("-", "") + "\n" + thanks + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + thanksMsg;
            }
        } else {
            if (includeDescription && description.length() > 0) {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + total +
                        "\n" + "Payment" + ": " + discount +
                        "\nNew Balance: " + subTotal + "\n" + description + "\n" + thanks + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + thanksMsg;
            } else {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + total +
                        "\n" + "Payment" + ": " + discount +
                        "\nNew Balance: " + subTotal + "\n" + thanks + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + thanksMsg;
            }
        }
    }
    
    /**
     * Produces exactly the same text as buildCreditSummary for the same arguments. A layout change
     * made in one does not reach the other.
     */
    public String buildCreditNotice(final double balance, final boolean includeDescription,
            final String description, final String name, final String newCredit,
            final String total, final String thanks, final String thanksMsg) {
        final StringBuilder sb = new StringBuilder();
        if (balance == 0) {
            if (includeDescription && description.length() > 0) {
                sb.append("Dear " + name).append(",").append("\n").append("New Balance: ")
                        .append(newCredit).append("\n").append(description);
            } else {
                sb.append("Dear " + name).append(",").append("\n").append("New Balance: ")
                        .append(newCredit);
            }
        } else {
            if (includeDescription && description.length() > 0) {
                sb.append("Dear " + name).append(",").append("\n")
                        .append("Credit").append(" Amount: ")
                        .append(total).append("\n").append("New Balance: ")
                        .append(newCredit).append("\n").append(description);
            } else {
                sb.append("Dear " + name).append(",").append("\n")
                        .append("Credit").append(" Amount: ")
                        .append(total).append("\n").append("New Balance: ")
                        .append(newCredit);
            }
        }
        return sb.append("\n").append(thanks).append("\n").append(AppConfig.appName)
                .append("\n").append("https://share.example/app").append("\n\n").append(thanksMsg)
                .toString();
    }

    /**
     * Produces the same text as buildPaymentMessage for the same arguments, including the "-"
     * handling of subTotal.
     */
    public String buildPaymentNotice(final boolean includeDescription,
            final String description, final String name, final String total,
            final String discount, final String subTotal, final String thanks,
            final String thanksMsg) {
        if(subTotal.contains("-")) {
            if (includeDescription && description.length() > 0) {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + total +
                        "\n" + "Payment" + ": " + discount +
                        "\nPrepaid Amount: " + subTotal.replace("-", "") + "\n" + description + "\n" + thanks + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + thanksMsg;
            } else {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + total +
                        "\n" + "Payment" + ": " + discount +
                        "\nPrepaid Amount: " + subTotal.replace("-", "") + "\n" + thanks + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + thanksMsg;
            }
        } else {
            if (includeDescription && description.length() > 0) {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + total +
                        "\n" + "Payment" + ": " + discount +
                        "\nNew Balance: " + subTotal + "\n" + description + "\n" + thanks + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + thanksMsg;
            } else {
                return "Dear " + name + "," +
                        "\nOld " + "Credit" + ": " + total +
                        "\n" + "Payment" + ": " + discount +
                        "\nNew Balance: " + subTotal + "\n" + thanks + "\n" +
                        AppConfig.appName + "\n" + "https://share.example/app" + "\n\n" + thanksMsg;
            }
        }
    }
}
