/*
 * Unit tests of BillingAmount.parse. They cover operator precedence, left-to-right subtraction,
 * brackets, the ×, ÷ and − symbols, and bare leading or trailing decimal points. They check that
 * results round half up to two decimals and that values outside ₹0.01 to ₹999,999,999 are refused.
 * They also pin the exact messages for malformed input, division by zero and input over 120
 * characters.
 */
package in.ralvetix.pro;

import static org.junit.Assert.*;

import org.junit.Test;

public class BillingAmountTest {
    /**
     * Returns the refusal message, or null when parse accepts the input.
     */
    private static String refused(String input) {
        try {
            BillingAmount.parse(input);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    @Test
    public void operatorsFollowPrecedenceAndBrackets() {
        // 10-2-3 groups from the left, (10-2)-3 = 5, not 10-(2-3) = 11.
        assertEquals(5, BillingAmount.parse("10-2-3"), 0);
        assertEquals(14, BillingAmount.parse("2 + 3*4"), 0);
        assertEquals(20, BillingAmount.parse("(2+3) × 4"), 0);
        // 10 ÷ 4 = 2.5 and 6/4 = 1.5, so the sum is exactly 4.
        assertEquals(4, BillingAmount.parse("10 ÷ 4 + 6/4"), 0);
        assertEquals(5.5, BillingAmount.parse(".5 + 5. − 0"), 0);
    }

    @Test
    public void resultsRoundHalfUpToPaise() {
        assertEquals(3.33, BillingAmount.parse("10/3"), 0);
        assertEquals(0.67, BillingAmount.parse("2/3"), 0);
        // 0.005 rounds half up to 0.01, while 0.004 below rounds to 0 and is refused as out of
        // range.
        assertEquals(0.01, BillingAmount.parse("0.005"), 0);
        assertEquals(999999999, BillingAmount.parse("999999999"), 0);
    }

    @Test
    public void badInputIsRefusedWithItsMessage() {
        String invalid = "Enter an amount or a calculation such as 45*3";
        for (String input : new String[]{"", "-5", "12 3", "(1+2", ".", "4x3"}) assertEquals(input, invalid, refused(input));
        assertEquals("Cannot divide by zero", refused("1/(2-2)"));
        String range = "Amount must be between ₹0.01 and ₹999,999,999";
        for (String input : new String[]{"0.004", "5-5", "999999999.001"}) assertEquals(input, range, refused(input));
        // Sixty "1+" pairs plus a final "1" make 121 characters, one over the limit.
        assertEquals("Use at most 120 characters", refused("1+".repeat(60) + "1"));
    }
}
