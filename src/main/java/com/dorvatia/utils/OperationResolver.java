/*
 * Links the result cells of an arithmetic operation to an on-screen keyboard and checks the values
 * typed into them. OperationView reports each result cell through the handler built in init.
 * Numeric cells become selectable and are stored with their expected value, while the others are
 * hidden. A key press writes its value into the selected cell, and the done key resets the
 * highlight, validates every stored cell and hides the keyboard. setKeyboard must be called before
 * any cell is tapped, and clear drops the stored cells before a new operation is laid out.
 */
package com.dorvatia.utils;

import android.util.Pair;
import android.view.View;

import com.dorvatia.R;
import com.dorvatia.utils.view.Keyboard;
import com.dorvatia.utils.view.OperationView;

import java.util.ArrayList;
import java.util.List;

public class OperationResolver {
    private ResultImageView selectedResultView;
    private Keyboard keyboard;
    private ValidationHandler validationHandler;

    private List<Pair<ResultImageView,Integer>> resultList = new ArrayList<Pair<ResultImageView,Integer>>();
    private OperationView.OperationViewHandler operationViewHandler;

    public OperationResolver() {
        init();
    }

    private void init(){
        operationViewHandler = new OperationView.OperationViewHandler() {
            @Override
            public void onResultCellCreated(final ResultImageView resultCell, String result) {
                try{
                    // Example: "7" becomes 7 and the cell is kept, while a string that parseInt
                    // rejects hides the cell and leaves it out of validation.
                    final int numResult = Integer.parseInt(result);
                    resultCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            keyboard.show();
                            // Only one cell is highlighted at a time; the previous selection goes
                            // back to the plain border.
                            if(selectedResultView!=null){
                                selectedResultView.setBackgroundResource(R.drawable.operation_result_border);
                            }
                            selectedResultView=resultCell;
                            selectedResultView.setBackgroundResource(R.drawable.operation_result_selected_border);
                        }
                    });
                    resultList.add(new Pair<ResultImageView, Integer>(resultCell,numResult));
                }catch (NumberFormatException e){
                    resultCell.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    public void setKeyboard(Keyboard keyboard){
        if(keyboard!=null){
            this.keyboard = keyboard;
            this.keyboard.setKeyboardHandler(new Keyboard.KeyboardHandler() {
                @Override
                public void onKeyPress(int value) {
                    // Key presses made while no cell is selected are dropped.
                    if(selectedResultView!=null){
                        selectedResultView.setImageResource(OperationView.getCorrectNumResourceFromValue(value));
                        selectedResultView.setValue(value);
                    }
                }

                @Override
                public void onDoneKeyPress() {
                    if(selectedResultView!=null){
                        selectedResultView.setBackgroundResource(R.drawable.operation_result_border);
                    }
                    validateResult();
                    OperationResolver.this.keyboard.hide();
                }
            });
        }
    }

    public void setValidationHandler(ValidationHandler validationHandler) {
        this.validationHandler = validationHandler;
    }

    public OperationView.OperationViewHandler getOperationViewHandler(){
        return operationViewHandler;
    }

    /**
     * A value of -1 counts as unanswered: the result becomes false but the cell image is left as
     * is. Any other value is compared with the expected one; for example, expected 12 and typed 21
     * shows the incorrect image for 21. With no stored cells the result is true, and the handler,
     * if set, gets the same boolean that is returned.
     */
    public boolean validateResult(){
        boolean correct = true;

        for(Pair<ResultImageView,Integer> pair : resultList){
            String introducedValue = String.valueOf(pair.first.getValue());
            if(introducedValue==null || introducedValue.isEmpty() || introducedValue.equals("-1")){
                correct = false;
            }else{
                if(pair.second!=Integer.parseInt(introducedValue)){
                    correct = false;
                    pair.first.setImageResource(OperationView.getIncorrectNumResourceFromValue(pair.first.getValue()));
                }else{
                    pair.first.setImageResource(OperationView.getCorrectNumResourceFromValue(pair.first.getValue()));
                }
            }
        }

        if(validationHandler!=null){
            validationHandler.isCorrect(correct);
        }
        return correct;
    }

    public void clear() {
        selectedResultView = null;
        // A new list is assigned, so pairs from the previous operation are dropped while the
        // keyboard and handlers stay.
        resultList = new ArrayList<Pair<ResultImageView, Integer>>();
    }

    public static interface ValidationHandler{
        public void isCorrect(boolean correct);
    }
}
