/*
 * Read-only variant of the operation display: the parent's fillData routes to these overrides,
 * which draw the operands and the final result but no subresults or division leftover. Result
 * digits become plain images whose image set follows the answer's ProfileResult state, rather than
 * inflated result cells, so the handler's onResultCellCreated is never called from here.
 */
package com.dorvatia.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvatia.entity.ProfileResult;
import com.dorvatia.utils.OperationWrapper;

public class OperationViewerView extends OperationView {

    public OperationViewerView(Context context) {
        this(context, null);
    }

    public OperationViewerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OperationViewerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
        }
    }

    @Override
    protected void fillRegularOperation(OperationWrapper operationWrapper) {
        for (String value : operationWrapper.getValues()) {
            createValueLayout(this.sumandosLayout, value, operationWrapper.getMaxSize(), false);
        }
        // subresults are not shown here, only the final result
        createResultLayout(this.resultLayout, operationWrapper.getResult(), operationWrapper.getProfileResult(), operationWrapper.getMaxSize(), false);
    }

    @Override
    protected void fillDivision(OperationWrapper operationWrapper) {
        // Divisor and quotient share one width so their columns line up; for divisor "12" and
        // result "345" the width is 3, so the divisor gets one trailing empty cell and the result
        // gets none.
        int rightPartMaxSize = Math.max(operationWrapper.getValues().get(1).length(), operationWrapper.getResult().length());
        if (operationWrapper.getValues().size() == 2) {
            // Passing the dividend's own length as maxSize means no padding cells are added after
            // it.
            createValueLayout(this.divisionLeftContainer, operationWrapper.getValues().get(0), operationWrapper.getValues().get(0).length(), true);
            createValueLayout(this.divisionDividingContainer, operationWrapper.getValues().get(1), rightPartMaxSize, true);
        }
        createResultLayout(this.divisionResultContainer, operationWrapper.getResult(), operationWrapper.getProfileResult(), rightPartMaxSize, true);
    }

    @Override
    protected void createResultCell(LinearLayout lineLayout, ProfileResult profileResult, String result) {
        ImageView imgNum = new ImageView(getContext());
        if (profileResult == null) {
            // without a profile result the cell keeps its space but stays hidden
            imgNum.setVisibility(View.INVISIBLE);
        } else {
            try {
                int resultValue = Integer.parseInt(result);
                // The CORRECT state selects the correct digit images; any other state selects the
                // incorrect set.
                boolean isProfileResultCorrect = ProfileResult.CORRECT == profileResult.getState();
                imgNum.setImageResource(isProfileResultCorrect ? getCorrectNumResourceFromValue(resultValue) : getIncorrectNumResourceFromValue(resultValue));
            } catch (NumberFormatException e) {
                imgNum.setImageResource(getNumResourceFromValue(0));
                imgNum.setVisibility(View.INVISIBLE);
            }
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(numberSize, numberSize > 0 ? numberSize : LayoutParams.MATCH_PARENT);
        params.weight = 1;
        params.gravity = Gravity.RIGHT;
        lineLayout.addView(imgNum, params);

    }
}
