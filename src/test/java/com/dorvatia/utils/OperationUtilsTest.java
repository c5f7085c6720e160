/*
 * Unit tests of OperationUtils.formatOperation, which turns an Operation into an OperationWrapper
 * of display strings. Addition and subtraction operands are padded to the same decimal width,
 * multiplication and division operands are kept, and subresults and leftover are passed through.
 * In every case below getMaxSize equals the length of the longest string among values, result,
 * subresults and leftover.
 */
package com.dorvatia.utils;

import com.dorvatia.entity.Operation;
import com.dorvatia.entity.OperationType;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class OperationUtilsTest {

    /**
     * Operands come last as varargs; the fixed id 7 reappears as the wrapper's content id.
     */
    private static Operation operation(OperationType type, String result, String leftover, String[] subresults, String... values) {
        Operation op = new Operation();
        op.setId(7L);
        op.setType(type);
        op.setValues(values);
        op.setResult(result);
        op.setLeftover(leftover);
        op.setSubresults(subresults);
        return op;
    }

    @Test
    public void padsAdditionsAndSubtractionsToTheSameDecimals() {
        OperationWrapper sum = OperationUtils.formatOperation(operation(OperationType.addition, "15.5", null, null, "12.5", "3"));
        // "3" becomes "3$#", so both operands have two characters after the integer part, as ".5"
        // has.
        assertEquals(Arrays.asList("12.5", "3$#"), sum.getValues());
        assertEquals("15.5", sum.getResult());
        assertEquals(4, sum.getMaxSize());
        assertEquals(Long.valueOf(7), sum.getContentId());

        OperationWrapper sub = OperationUtils.formatOperation(operation(OperationType.substraction, "3.75", null, null, "7.25", "3.5"));
        // "3.5" gains one "#" to match the two decimals of "7.25".
        assertEquals(Arrays.asList("7.25", "3.5#"), sub.getValues());
        assertEquals("3.75", sub.getResult());

        OperationWrapper whole = OperationUtils.formatOperation(operation(OperationType.addition, "162", null, null, "125", "37"));
        // Whole numbers are left unpadded.
        assertEquals(Arrays.asList("125", "37"), whole.getValues());
        assertEquals(3, whole.getMaxSize());
    }

    @Test
    public void keepsMultiplicationAndDivisionOperandsAndCountsSubresultsAndLeftover() {
        OperationWrapper mult = OperationUtils.formatOperation(operation(OperationType.multiplication, "276", "9",
                new String[]{"46", "23#"}, "23", "12"));
        assertEquals(Arrays.asList("23", "12"), mult.getValues());
        assertEquals(Arrays.asList("46", "23#"), mult.getSubresults());
        // only a division carries a leftover
        assertNull(mult.getLeftOver());
        // 3 is the length of "276" and of "23#".
        assertEquals(3, mult.getMaxSize());

        // Multiplication operands keep their own decimals, unpadded.
        OperationWrapper decimals = OperationUtils.formatOperation(operation(OperationType.multiplication, "1.5", null, null, "0.5", "3"));
        assertEquals(Arrays.asList("0.5", "3"), decimals.getValues());
        assertEquals("1.5", decimals.getResult());

        OperationWrapper div = OperationUtils.formatOperation(operation(OperationType.division, "12", "###1",
                new String[]{"#25"}, "145", "12"));
        assertEquals(Arrays.asList("145", "12"), div.getValues());
        assertEquals("12", div.getResult());
        assertEquals(Arrays.asList("#25"), div.getSubresults());
        assertEquals("###1", div.getLeftOver());
        // 4 is the length of the leftover "###1".
        assertEquals(4, div.getMaxSize());
    }
}
