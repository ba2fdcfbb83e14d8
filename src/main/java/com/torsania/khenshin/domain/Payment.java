/*
 * Payment data read from a server reply. It adds to ApiReponse's success and error the payment id,
 * payer email, chosen bank id, the bank list, return and cancel URLs, subject, amount, automaton
 * name and merchant details. The fields have getters only, except in Urls, whose setters let the
 * return and cancel addresses be replaced.
 */
package com.torsania.khenshin.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * A payment as the server sends it. Serializable, with every nested object, since it travels as
 * an Intent extra.
 */
public class Payment extends ApiReponse implements Serializable {
    private String paymentId;
    private String email;
    /**
     * Kept as text while Bank.getId is an Integer, so matching a bank needs a conversion.
     */
    private String bankId;
    private List<Bank> banks;
    private Urls urls;
    private String subject;
    /**
     * BigDecimal keeps the amount exact; Util.formatAmount can take it with the merchant's
     * Currency.
     */
    private BigDecimal amount;
    private String automatonName;
    private Merchant merchant;
    /**
     * Address the payment asks to be opened in the browser; null or empty when it should not be.
     */
    private String browserUrl;

    public String getPaymentId() {
        return paymentId;
    }

    public String getEmail() {
        return email;
    }

    public String getBankId() {
        return bankId;
    }

    public List<Bank> getBanks() {
        return banks;
    }

    public Urls getUrls() {
        return urls;
    }

    public String getSubject() {
        return subject;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getAutomatonName() {
        return automatonName;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public String getBrowserUrl() {
        return browserUrl;
    }

    /**
     * The nested classes are static, so they serialize without a hidden reference to an outer
     * Payment.
     */
    public static class Urls implements Serializable {
        /**
         * Java forbids return as a field name, so the field is renamed and this Gson annotation
         * maps it to the JSON key return.
         */
        @SerializedName("return")
        private String returnUrl;
        private String cancel;

        public String getReturn() {
            return returnUrl;
        }

        public void setReturn(String returnUrl) {
            this.returnUrl = returnUrl;
        }

        public String getCancel() {
            return cancel;
        }

        public void setCancel(String cancel) {
            this.cancel = cancel;
        }
    }

    public static class Merchant implements Serializable {
        private String name;
        /**
         * The Currency record that Util.formatAmount takes to render the payment amount.
         */
        private Currency currency;
        private Pictures pictures;

        public String getName() {
            return name;
        }

        public Currency getCurrency() {
            return currency;
        }

        public Pictures getPictures() {
            return pictures;
        }
    }

    public static class Pictures implements Serializable {
        private String big;

        public String getBig() {
            return big;
        }
    }
}
