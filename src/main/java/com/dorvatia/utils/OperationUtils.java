/*
 * Turns an Operation into an OperationWrapper whose strings line up by decimal place and whose
 * maxSize is the widest string. formatOperation first finds the most decimal places among values,
 * subresults and result. It then pads to that count the values of additions and subtractions, and
 * the result of every type, using '#' as fill. Where a value has no decimal point, a '$' marker is
 * added before the fill. Two public helpers measure widths straight from strings.
 */
package com.dorvatia.utils;

import com.dorvatia.entity.Operation;
import com.dorvatia.entity.OperationType;

import java.util.ArrayList;
import java.util.List;

public class OperationUtils {
    /**
     * Appended to a value with no '.' when padding is needed, so its fill follows a separator just
     * as in values that have decimals.
     */
    public static final String DECIMAL_SEPARATOR_INVISIBLE = "$";

    public static OperationWrapper formatOperation(Operation operation){
        int numDecimals = getMaxNumDecimals(operation);
        return formatRubioValues(operation,numDecimals);
    }

    private static int getMaxNumDecimals(Operation op) {
        int numDecimals = 0;
        for(String val : op.getValues()){
            numDecimals = Math.max(numDecimals,getDecimalPlaces(val));
        }
        if(op.getSubresults()!=null){
            for(String val : op.getSubresults()){
                numDecimals = Math.max(numDecimals,getDecimalPlaces(val));
            }
        }
        numDecimals = Math.max(numDecimals,getDecimalPlaces(op.getResult()));
        return numDecimals;
    }

    private static OperationWrapper formatRubioValues(Operation op, int numDecimals){
        if(op==null){
            return null;
        }
        OperationWrapper wrapper = new OperationWrapper();
        wrapper.setContentId(op.getId());
        wrapper.setType(op.getType());

        List<String> formattedValues = new ArrayList<String>();
        int maxSize = 0;
        for (String val : op.getValues()) {
            String formatted = val;
            // Only addition and subtraction values are padded; the result below is padded for
            // every operation type.
            if(OperationType.addition.equals(op.getType()) || OperationType.substraction.equals(op.getType())){
                formatted = fillDecimalPlaces(val,numDecimals);
            }
            maxSize = Math.max(maxSize, formatted.length());
            formattedValues.add(formatted);
        }

        String resultFormatted = op.getResult();
        resultFormatted = fillDecimalPlaces(resultFormatted, numDecimals);
        maxSize = Math.max(maxSize, resultFormatted.length());

        // Subresults are copied without padding but still count toward maxSize.
        if (op.getSubresults() != null) {
            List<String> subresults = new ArrayList<String>();
            for (int i = 0; i < op.getSubresults().length; i++) {
                String subResult = op.getSubresults()[i];
                subresults.add(subResult);

                maxSize = Math.max(maxSize, subResult.length());
            }
            wrapper.setSubresults(subresults);
        }
        // Only for division
        if (OperationType.division.equals(op.getType()) && op.getLeftover() != null) {
            wrapper.setLeftOver(op.getLeftover());
            maxSize = Math.max(maxSize, op.getLeftover().length());
        }

        wrapper.setResult(resultFormatted);
        wrapper.setValues(formattedValues);
        wrapper.setMaxSize(maxSize);

        return wrapper;
    }

    /**
     * Returns the longest string length, or 0 for an empty list.
     */
    public static int getMaxLength(List<String> values){
        int maxSize = 0;
        for (String val : values){
            maxSize = Math.max(maxSize, val.length());
        }
        return maxSize;
    }

    /**
     * Counts the characters after the first '.'. For example, in "12.25" the point is at index 2
     * and the length is 5, giving 5 - 2 - 1 = 2, while "7" gives 0.
     */
    private static int getDecimalPlaces(String value){
        int numDecimals=0;
        int integerPlaces = value.indexOf('.');
        if(integerPlaces!=-1){
            numDecimals = value.length() - integerPlaces - 1;
        }
        return numDecimals;
    }

    /**
     * Example with numDecimals 2: "3.5" has one decimal place and asks padRight for one '#', while
     * "4" first gains '$' and then asks for two. With numDecimals 0 the value comes back
     * unchanged.
     */
    private static String fillDecimalPlaces(String value, int numDecimals){
        if(numDecimals==0){
            return value;
        }else{
            String fill = "#";
            int decimalPlaces = getDecimalPlaces(value);
            if(decimalPlaces==0){
                value+=DECIMAL_SEPARATOR_INVISIBLE;
            }
            return RubioUtils.padRight(value,numDecimals-decimalPlaces,fill);
        }
    }

    /**
     * A division with two values measures the dividend length plus the longer of divisor and
     * result; for example, "144" and "12" with result "12" give 3 + 2 = 5. Other types take the
     * longest of the values and the result. A null operation, null values, or a division with a
     * different number of values gives 0.
     */
    public static int getOperationMaxSize(Operation operation) {
        int maxSize = 0;
        if(operation!=null && operation.getValues() != null){
            if(operation.getType().equals(OperationType.division)){
                if(operation.getValues().length == 2){
                    int sizeDividendo = operation.getValues()[0].length();
                    int sizeDivisor = operation.getValues()[1].length();
                    int sizeResult = operation.getResult().length();
                    int maxLengthRightPart = Math.max(sizeDivisor, sizeResult);
                    maxSize = sizeDividendo + maxLengthRightPart;
                }
            }else {
                for(String value : operation.getValues()){
                    maxSize = Math.max(maxSize,value.length());
                }
                maxSize = Math.max(maxSize,operation.getResult().length());
            }
        }
        return maxSize;
    }
}
