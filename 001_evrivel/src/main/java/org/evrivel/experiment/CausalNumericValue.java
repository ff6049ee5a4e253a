/*
 * Represents a causal number as either a finite double or one of three non-finite kinds, and
 * converts it to and from a text form. Non-finite kinds must carry exactly positive zero as
 * payload, so two values of the same kind always compare equal as records.
 */
package org.evrivel.experiment;

/** Distinguishes finite values from unavailable or infinite evidence. */
public record CausalNumericValue(CausalNumericValue.Kind kind, double finiteValue) {
    public enum Kind {
        FINITE,
        UNAVAILABLE,
        POSITIVE_INFINITY,
        NEGATIVE_INFINITY
    }

    public CausalNumericValue {
        if (kind == null) {
            throw new IllegalArgumentException("numeric kind is required");
        }
        if (kind == Kind.FINITE) {
            if (!Double.isFinite(finiteValue)) {
                throw new IllegalArgumentException("FINITE causal number must be finite");
            }
        } else if (Double.doubleToLongBits(finiteValue) != Double.doubleToLongBits(0.0d)) {
            throw new IllegalArgumentException(
                    "non-finite causal number must use zero payload");
        }
    }

    public static CausalNumericValue finite(double value) {
        return new CausalNumericValue(Kind.FINITE, value);
    }

    public static CausalNumericValue unavailable() {
        return new CausalNumericValue(Kind.UNAVAILABLE, 0.0d);
    }

    /**
     * Accepts both Java's infinity spellings and the kind names, so it reads back what
     * canonicalValue writes; NaN throws here, and other malformed text throws
     * NumberFormatException from Double.parseDouble.
     */
    static CausalNumericValue parse(String value) {
        if (value == null || value.isEmpty() || "UNAVAILABLE".equals(value)) {
            return unavailable();
        }
        if ("Infinity".equals(value) || "POSITIVE_INFINITY".equals(value)) {
            return new CausalNumericValue(Kind.POSITIVE_INFINITY, 0.0d);
        }
        if ("-Infinity".equals(value) || "NEGATIVE_INFINITY".equals(value)) {
            return new CausalNumericValue(Kind.NEGATIVE_INFINITY, 0.0d);
        }
        if ("NaN".equals(value)) {
            throw new IllegalArgumentException("NaN causal number is invalid");
        }
        return finite(Double.parseDouble(value));
    }

    /**
     * Finite values use Double.toString, so 1.5 gives "1.5"; other kinds write their enum name,
     * such as POSITIVE_INFINITY.
     */
    String canonicalValue() {
        return kind == Kind.FINITE ? Double.toString(finiteValue) : kind.name();
    }
}
