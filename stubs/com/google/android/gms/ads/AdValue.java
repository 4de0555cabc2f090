/*
 * Holds the precision, currency and micros passed in.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's paid value.
 */
public class AdValue {
    private final long mValueMicros;
    private final String mCurrencyCode;
    private final int mPrecisionType;

    public AdValue(int precisionType, String currencyCode, long valueMicros) {
        mPrecisionType = precisionType;
        mCurrencyCode = currencyCode;
        mValueMicros = valueMicros;
    }

    public long getValueMicros() {
        return mValueMicros;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public int getPrecisionType() {
        return mPrecisionType;
    }
}
