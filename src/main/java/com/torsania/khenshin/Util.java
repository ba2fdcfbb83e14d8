/*
 * Stateless static helpers: a null-or-empty text test, a SHA-1 hex digest, whole-stream reading,
 * amount and number formatting, number parsing and a view screenshot. formatNumber, parse and
 * getDecimalSeparator each build their own NumberFormat or symbols from the default locale at call
 * time, so all three agree on the decimal separator. getScreenshot renders a View into a PNG held
 * in memory and returns it as Base64 text.
 */
package com.torsania.khenshin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import com.torsania.khenshin.domain.Currency;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Scanner;

/**
 * Static helpers for text, hashing, number formatting in the default locale and screenshots.
 */
public class Util {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Lowercase hex SHA-1, 40 characters.
     */
    public static String sha1(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                // Masking with 0xff turns the signed byte into 0..255, so -1 prints as ff instead
                // of a sign-extended value; %02x pads 10 to 0a, keeping two characters per byte.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a required algorithm on every Java platform, so this is treated as a broken
            // runtime, not a recoverable error.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text; an empty stream gives "".
     */
    public static String convertStreamToString(InputStream is) {
        // The \\A delimiter matches only the start of input, so the single token runs to the end
        // of the stream.
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Amount with the currency's decimal places and grouping, between its left and right symbols.
     * For example 1500 in a currency with "$" on the left and 0 places gives "$1,500" in English.
     * Empty when there is no amount or currency (the empty task before any is read).
     */
    public static CharSequence formatAmount(BigDecimal amount, Currency currency) {
        if (amount == null || currency == null) return "";
        // A new format is made on each call, so grouping and the decimal separator follow the
        // device locale at call time.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(currency.getDecimalPlaces());
        format.setMaximumFractionDigits(currency.getDecimalPlaces());
        // A null symbol adds nothing, so 12.5 with 2 places and only a right symbol R gives 12.50R
        // in English.
        return (currency.getSymbolLeft() != null ? currency.getSymbolLeft() : "")
                + format.format(amount)
                + (currency.getSymbolRight() != null ? currency.getSymbolRight() : "");
    }

    /**
     * Number with exactly decimalPlaces decimals (truncated) and no grouping, so that parse reads
     * it back.
     */
    public static CharSequence formatNumber(BigDecimal number, int decimalPlaces) {
        NumberFormat format = NumberFormat.getNumberInstance();
        // With grouping off, the text has no separator apart from the decimal one, e.g. 1500.75 at
        // 2 places gives 1500.75 in English.
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(decimalPlaces);
        format.setMaximumFractionDigits(decimalPlaces);
        // DOWN cuts toward zero: 2.789 at 2 places gives 2.78 and -2.789 gives -2.78, never 2.79.
        format.setRoundingMode(RoundingMode.DOWN);
        return format.format(number);
    }

    /**
     * Reads the leading number of text, written with the locale's decimal separator. The result is
     * exact (so roundingMode finds nothing to round); text with no leading number counts as zero.
     */
    public static BigDecimal parse(String text, int roundingMode) {
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance();
        // Without this the parser returns a Long or Double and the cast below fails; a BigDecimal
        // also keeps every digit that was entered.
        format.setParseBigDecimal(true);
        // Parsing starts at index 0 and stops at the first character that cannot belong to a
        // number, so "12.5abc" reads as 12.5 in English; text with no match at the start yields
        // null.
        BigDecimal value = (BigDecimal) format.parse(text, new ParsePosition(0));
        return value != null ? value : BigDecimal.ZERO;
    }

    public static char getDecimalSeparator() {
        // Read on each call from the default locale, the same source formatNumber and parse use.
        return DecimalFormatSymbols.getInstance().getDecimalSeparator();
    }

    /**
     * Draws the view at its current size into a bitmap and returns it as Base64 PNG.
     */
    public static String getScreenshot(View view) {
        // Each side is at least 1 because createBitmap rejects a zero size, which a view that has
        // not been laid out yet would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The pixel memory is freed as soon as the PNG bytes are in out, which is all the rest of
        // the method needs.
        bitmap.recycle();
        // NO_WRAP leaves out line breaks, so the result is one continuous string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
