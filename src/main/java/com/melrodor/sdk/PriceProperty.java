/*
 * A plain holder for one product's store price, filled through setters. success and message tell
 * whether the store gave a price and, if not, why; the other fields carry what the store reported.
 * toString shows every field, for logs.
 */
package com.melrodor.sdk;

/**
 * A product's price as the store reported it, or why it is not known.
 */
public class PriceProperty {
    private boolean success;
    private String message;
    private String title;
    private String description;
    /**
     * Whole millionths of the currency unit held as a long, which avoids the rounding that
     * floating point would bring.
     */
    private long priceAmountMicros;
    private String priceCurrencyCode;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * In micros: 990000 is 0.99 in the currency.
     */
    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    @Override
    public String toString() {
        // Prints the amount in raw micros with the currency after it, e.g. price:990000 USD rather
        // than 0.99.
        return String.format("PriceProperty(success:%s message:%s title:%s description:%s price:%d %s)", success, message, title,
                description, priceAmountMicros, priceCurrencyCode);
    }
}
