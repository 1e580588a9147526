/*
 * Parses a typed amount expression with +, −, ×, ÷ and parentheses, using recursive descent with
 * standard precedence. Evaluation is exact in BigDecimal, and the result is rounded half-up to two
 * decimals and range-checked. All parsing methods share one cursor, position, which moves forward
 * through the input.
 */
package in.ralvetix.pro;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/** Safely evaluates a small arithmetic expression for a final paise amount. */
final class BillingAmount {
    private static final String INVALID = "Enter an amount or a calculation such as 45*3";
    private static final int MAX_LENGTH = 120;
    private static final BigDecimal MAX_AMOUNT = BigDecimal.valueOf(999999999);
    private final String input;
    /**
     * Index of the next unread character; only moves forward.
     */
    private int position;

    private BillingAmount(String input) { this.input = input; }
    /**
     * Example: "45*3" gives 135.00, and "10/3" gives 3.333… rounded to 3.33; "0.004" rounds to
     * 0.00 and is rejected as non-positive. The upper bound is checked on the unrounded value.
     */
    static double parse(String value) {
        if (value.length() > MAX_LENGTH) throw new IllegalArgumentException("Use at most 120 characters");
        BillingAmount parser = new BillingAmount(value);
        BigDecimal amount = parser.expression();
        parser.skipSpaces();
        // Catches leftover input such as "12 3", where parsing stops after 12.
        if (parser.position != value.length()) throw new IllegalArgumentException(INVALID);
        BigDecimal paise = amount.setScale(2, RoundingMode.HALF_UP);
        if (paise.signum() <= 0 || amount.compareTo(MAX_AMOUNT) > 0) {
            throw new IllegalArgumentException("Amount must be between ₹0.01 and ₹999,999,999");
        }
        return paise.doubleValue();
    }
    /**
     * Lowest precedence, folded left to right, so "10-2-3" is 5.
     */
    private BigDecimal expression() {
        BigDecimal value = term();
        while (true) {
            if (take('+')) value = value.add(term());
            else if (take('-') || take('−')) value = value.subtract(term());
            else return value;
        }
    }
    private BigDecimal term() {
        BigDecimal value = operand();
        while (true) {
            if (take('*') || take('×')) value = value.multiply(operand());
            else if (take('/') || take('÷')) {
                BigDecimal divisor = operand();
                if (divisor.signum() == 0) throw new IllegalArgumentException("Cannot divide by zero");
                // DECIMAL128 bounds the precision, so 1/3 does not throw for a non-terminating
                // expansion.
                value = value.divide(divisor, MathContext.DECIMAL128);
            } else return value;
        }
    }
    /**
     * There is no unary minus, so "-5" fails here. ".5" and "5." are both accepted because count
     * totals the digits on both sides, while a lone "." is rejected. take has already skipped
     * leading spaces.
     */
    private BigDecimal operand() {
        if (take('(')) {
            BigDecimal value = expression();
            if (!take(')')) throw new IllegalArgumentException(INVALID);
            return value;
        }
        int start = position;
        int count = readDigits();
        if (position < input.length() && input.charAt(position) == '.') { position++; count += readDigits(); }
        if (count == 0) throw new IllegalArgumentException(INVALID);
        return new BigDecimal(input.substring(start, position));
    }
    private int readDigits() {
        int start = position;
        while (position < input.length()) {
            char c = input.charAt(position);
            if (c < '0' || c > '9') break;
            position++;
        }
        return position - start;
    }
    /**
     * Skips whitespace first, so spaces are allowed around every operator and parenthesis.
     */
    private boolean take(char c) {
        skipSpaces();
        if (position == input.length() || input.charAt(position) != c) return false;
        position++;
        return true;
    }
    private void skipSpaces() {
        while (position < input.length() && Character.isWhitespace(input.charAt(position))) position++;
    }
}
