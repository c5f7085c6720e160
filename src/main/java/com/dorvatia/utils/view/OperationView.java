package com.dorvatia.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvatia.R;
import com.dorvatia.entity.OperationType;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.utils.OperationWrapper;
import com.dorvatia.utils.ResultImageView;

import java.util.List;

/**
 * Draws an operation as rows of digit images, either as a regular operation (operands, operator
 * image, subresult and result rows) or as a division (dividend, subresults and leftover on the
 * left; divisor and quotient on the right).
 */
public class OperationView extends FrameLayout {

    /**
     * Marks an empty cell. It fails Integer.parseInt, so the cell is hidden but still takes a
     * digit's width.
     */
    public static final String SPACE_TAG = "#";

    RelativeLayout regularOperationContainer;
    /**
     * Contains the 1 or several cells to put the numbers
     */
    LinearLayout sumandosLayout;
    /**
     * Contains the sumandos operation results and the final one
     */
    LinearLayout resultLayout;

    LinearLayout divisionContainer;
    LinearLayout divisionLeftContainer;
    LinearLayout divisionDividingContainer;
    LinearLayout divisionResultContainer;

    ImageView command;

    /**
     * Cell size for every digit and separator. Above zero it fixes width and height; otherwise the
     * height fills the parent and weight 1 shares the row width.
     */
    int numberSize;

    private OperationViewHandler operationViewHandler;

    public OperationView(Context context) {
        this(context, null);
    }

    public OperationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OperationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor nothing is inflated, so every container field stays null and
        // clearData or fillData would throw there.
        if (!isInEditMode()) {
            // Inflated with a null root, so the root's XML layout params are dropped and params
            // sets them instead.
            View view = LayoutInflater.from(context).inflate(R.layout.operation_view, null);
            recoverViews(view);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            addView(view, params);
        }
    }

    private void recoverViews(View view) {
        regularOperationContainer = (RelativeLayout) view.findViewById(R.id.regular_operation_container);
        command = (ImageView) view.findViewById(R.id.operation_command);

        sumandosLayout = (LinearLayout) view.findViewById(R.id.number_container);
        resultLayout = (LinearLayout) view.findViewById(R.id.operation_result_layout_container);

        divisionContainer = (LinearLayout) view.findViewById(R.id.division_container);
        divisionLeftContainer = (LinearLayout) view.findViewById(R.id.division_left_container);
        divisionDividingContainer = (LinearLayout) view.findViewById(R.id.dividing_container);
        divisionResultContainer = (LinearLayout) view.findViewById(R.id.division_result_container);
    }

    /**
     * The fill methods only append rows, so call this before refilling a reused view or the old
     * rows stay.
     */
    public void clearData() {
        divisionContainer.setVisibility(GONE);
        regularOperationContainer.setVisibility(GONE);

        sumandosLayout.removeAllViewsInLayout();
        resultLayout.removeAllViewsInLayout();

        divisionLeftContainer.removeAllViewsInLayout();
        divisionDividingContainer.removeAllViewsInLayout();
        divisionResultContainer.removeAllViewsInLayout();
    }

    /**
     * A null wrapper leaves the view as it is. numberSize is stored first because every cell
     * created below reads it.
     */
    public void fillData(OperationWrapper operationWrapper, int numberSize) {
        if (operationWrapper != null) {
            this.numberSize = numberSize;
            if (operationWrapper.getType().equals(OperationType.division)) {
                divisionContainer.setVisibility(VISIBLE);
                fillDivision(operationWrapper);
            } else {
                regularOperationContainer.setVisibility(VISIBLE);
                command.setImageResource(getCommandResourceFromType(operationWrapper.getType()));
                if (numberSize > 0) {
                    // This cast holds only while the operator image's parent in operation_view is
                    // a FrameLayout.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.command.getLayoutParams();
                    params.width = numberSize;
                    params.height = numberSize;
                    this.command.setLayoutParams(params);
                }
                fillRegularOperation(operationWrapper);
            }
        }
    }

    /**
     * Each operand becomes a row padded to maxSize. Subresult rows and then the final result are
     * appended to resultLayout in that order, top to bottom.
     */
    protected void fillRegularOperation(OperationWrapper operationWrapper) {

        for (String value : operationWrapper.getValues()) {
            createValueLayout(this.sumandosLayout, value, operationWrapper.getMaxSize(), false);
        }
        if (operationWrapper.getSubresults() != null) {
            createSubresultsLayout(this.resultLayout, operationWrapper, operationWrapper.getMaxSize(), false);
        }
        createResultLayout(this.resultLayout, operationWrapper.getResult(), operationWrapper.getProfileResult(), operationWrapper.getMaxSize(), false);
    }

    /**
     * Divisor and quotient share rightPartMaxSize so they line up. For example, divisor "12" and
     * result "345" give 3, so the divisor gets one trailing empty cell. The two operand rows are
     * drawn only when there are exactly two values.
     */
    protected void fillDivision(OperationWrapper operationWrapper) {
        int rightPartMaxSize = operationWrapper.getResult().length();
        if (operationWrapper.getValues().size() == 2) {
            createValueLayout(this.divisionLeftContainer, operationWrapper.getValues().get(0), operationWrapper.getMaxSize(), true);
            rightPartMaxSize = Math.max(rightPartMaxSize, operationWrapper.getValues().get(1).length());
            createValueLayout(this.divisionDividingContainer, operationWrapper.getValues().get(1), rightPartMaxSize, true);
        }
        if (operationWrapper.getSubresults() != null) {
            createSubresultsLayout(this.divisionLeftContainer, operationWrapper, operationWrapper.getMaxSize(), true);
        }
        if (operationWrapper.getLeftOver() != null) {
            createResultLayout(this.divisionLeftContainer, operationWrapper.getLeftOver(), operationWrapper.getProfileResult(), operationWrapper.getMaxSize(), true);
        }
        createResultLayout(this.divisionResultContainer, operationWrapper.getResult(), operationWrapper.getProfileResult(), rightPartMaxSize, true);
    }

    /**
     * Creates the UI for the given values
     *
     * @param parentLayout Parent LinearLayout where the new LinearLayout with numbers cells will be added
     * @param value        Value to put into the cells
     * @param maxSize      Maximum number of cells for every LinearLayout
     * @param division     True if we are printing a value for the division, so the empty cells go after the value instead of before it
     */
    protected void createValueLayout(LinearLayout parentLayout, String value, int maxSize, boolean division) {
        // Padding counts characters, separators included. For example, "42" with maxSize 4 gives
        // "##42" in a regular row and "42##" in a division row, and "1.5" with maxSize 4 gives one
        // empty cell, then 1, comma, 5.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.RIGHT);
        if (!division) {
            // leading empty cells right-align the value
            for (int i = value.length(); i < maxSize; i++) {
                createValueCell(layout, SPACE_TAG);
            }
        }

        int position;
        for (position = 0; position < value.length(); position++) {
            String text = String.valueOf(value.charAt(position));
            if (text.equals(".") || text.equals("$")) {
                // "." draws a visible comma, "$" keeps an invisible separator slot
                createFloatSeparator(layout, text.equals("."));
            } else {
                createValueCell(layout, text);
            }
        }
        if (division) {
            // trailing empty cells fill the division parts up to maxSize
            for (; position < maxSize; position++) {
                createValueCell(layout, SPACE_TAG);
            }
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.RIGHT;
        // The bottom margin keeps stacked operand rows apart.
        params.setMargins(0, 0, 0, 8);
        parentLayout.addView(layout, params);
    }

    /**
     * Creates the UI for the given value on the given LinearLayout
     *
     * @param layout Has to be a horizontal gravity right LinearLayout
     * @param value  Value to use on the image. If an exception to parse the int value is thrown, the real value will be hidden but keeps the cell width
     */
    protected void createValueCell(LinearLayout layout, String value) {
        // Only 0 to 9 map to a digit image. A multi-digit string parses fine, but the lookup then
        // returns -1.
        ImageView imgNum = new ImageView(getContext());
        try {
            imgNum.setImageResource(getNumResourceFromValue(Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            // The zero image is set before hiding, so the hidden cell keeps a digit's intrinsic
            // size.
            imgNum.setImageResource(getNumResourceFromValue(0));
            imgNum.setVisibility(INVISIBLE);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(numberSize, numberSize > 0 ? numberSize : LayoutParams.MATCH_PARENT);
        params.weight = 1;
        layout.addView(imgNum, params);
    }

    /**
     * Creates the subresult part of an operation. The structure is among several lines.
     *
     * @param parent     Parent LinearLayout where the new LinearLayouts with numbers cells will be added
     * @param operation  Operation to recover the result list from
     * @param maxResults Maximum number of cells for every LinearLayout
     * @param division     True if we are printing a value for the division, so the empty cells go after the value instead of before it
     */
    protected void createSubresultsLayout(LinearLayout parent, OperationWrapper operation, int maxResults, boolean division) {
        // Each subresult is drawn as a result row and uses the operation's profile result.
        List<String> subresults = operation.getSubresults();
        for (String value : subresults) {
            createResultLayout(parent, value, operation.getProfileResult(), maxResults, division);
        }
    }

    /**
     * Creates the result part of an operation. The structure is one LinearLayout containing a cell for every character of the given value
     *
     * @param parent      Parent LinearLayout where the new LinearLayout with numbers cells will be added
     * @param result      String to show on the UI cells
     * @param profileResult Profile result to apply on the result ui
     * @param maxSize  Maximum number of cells for every LinearLayout
     * @param division True if we are printing a value for the division, so the empty cells go after the value instead of before it
     */
    protected void createResultLayout(LinearLayout parent, String result, ProfileResult profileResult, int maxSize, boolean division) {
        // Same padding rules as createValueLayout, but digits go through the overridable
        // createResultCell.
        LinearLayout finalResultLayout = new LinearLayout(getContext());
        finalResultLayout.setOrientation(LinearLayout.HORIZONTAL);
        finalResultLayout.setGravity(Gravity.RIGHT);
        if (!division) {
            // In a regular row the "#" padding also goes through createResultCell, so a handler
            // receives "#" for every empty cell.
            for (int i = result.length(); i < maxSize; i++) {
                createResultCell(finalResultLayout, profileResult, SPACE_TAG);
            }
        }

        int i;
        for (i = 0; i < result.length(); i++) {
            String character = String.valueOf(result.charAt(i));
            if (character.equals(".") || character.equals("$")) {
                createFloatSeparator(finalResultLayout, character.equals("."));
            } else {
                createResultCell(finalResultLayout, profileResult, character);
            }
        }
        if (division) {
            for (; i < maxSize; i++) {
                // Trailing division padding uses plain value cells, so the handler never sees it.
                createValueCell(finalResultLayout, SPACE_TAG);
            }

        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        parent.addView(finalResultLayout, params);
    }

    protected void createFloatSeparator(LinearLayout parent, boolean visible) {
        createFloatSeparator(getContext(), parent, numberSize, visible);
    }

    protected void createResultCell(LinearLayout lineLayout, ProfileResult profileResult, String result) {
        createResultCell(getContext(), lineLayout, result, profileResult, numberSize, operationViewHandler);
    }

    public void setOperationViewHandler(OperationViewHandler operationViewHandler) {
        this.operationViewHandler = operationViewHandler;
    }

    /**
     * Returns -1 for anything outside 0 to 9, as do the two lookups below.
     */
    public static int getNumResourceFromValue(int num) {
        int result = -1;
        switch (num) {
            case 0:
                result = R.mipmap.num_0;
                break;
            case 1:
                result = R.mipmap.num_1;
                break;
            case 2:
                result = R.mipmap.num_2;
                break;
            case 3:
                result = R.mipmap.num_3;
                break;
            case 4:
                result = R.mipmap.num_4;
                break;
            case 5:
                result = R.mipmap.num_5;
                break;
            case 6:
                result = R.mipmap.num_6;
                break;
            case 7:
                result = R.mipmap.num_7;
                break;
            case 8:
                result = R.mipmap.num_8;
                break;
            case 9:
                result = R.mipmap.num_9;
                break;
        }
        return result;
    }

    public static int getCorrectNumResourceFromValue(int num) {
        int result = -1;
        switch (num) {
            case 0:
                result = R.mipmap.num_correct_0;
                break;
            case 1:
                result = R.mipmap.num_correct_1;
                break;
            case 2:
                result = R.mipmap.num_correct_2;
                break;
            case 3:
                result = R.mipmap.num_correct_3;
                break;
            case 4:
                result = R.mipmap.num_correct_4;
                break;
            case 5:
                result = R.mipmap.num_correct_5;
                break;
            case 6:
                result = R.mipmap.num_correct_6;
                break;
            case 7:
                result = R.mipmap.num_correct_7;
                break;
            case 8:
                result = R.mipmap.num_correct_8;
                break;
            case 9:
                result = R.mipmap.num_correct_9;
                break;
        }
        return result;
    }

    public static int getIncorrectNumResourceFromValue(int num) {
        int result = -1;
        switch (num) {
            case 0:
                result = R.mipmap.num_incorrect_0;
                break;
            case 1:
                result = R.mipmap.num_incorrect_1;
                break;
            case 2:
                result = R.mipmap.num_incorrect_2;
                break;
            case 3:
                result = R.mipmap.num_incorrect_3;
                break;
            case 4:
                result = R.mipmap.num_incorrect_4;
                break;
            case 5:
                result = R.mipmap.num_incorrect_5;
                break;
            case 6:
                result = R.mipmap.num_incorrect_6;
                break;
            case 7:
                result = R.mipmap.num_incorrect_7;
                break;
            case 8:
                result = R.mipmap.num_incorrect_8;
                break;
            case 9:
                result = R.mipmap.num_incorrect_9;
                break;
        }
        return result;
    }

    /**
     * Returns -1 for division and for null. fillData calls this only for non-division types.
     */
    public static int getCommandResourceFromType(OperationType type) {
        int result = -1;
        if (type != null) {
            switch (type) {
                case addition:
                    result = (R.mipmap.plus);
                    break;
                case substraction:
                    result = (R.mipmap.minus);
                    break;
                case multiplication:
                    result = (R.mipmap.mult);
                    break;
            }
        }
        return result;
    }

    /**
     * profileResult is not used here. The handler gets the view and its character before the view
     * is added to the parent, so it can set the image first.
     */
    public static void createResultCell(Context context, LinearLayout parent, String result, ProfileResult profileResult, int numberSize, OperationViewHandler handler) {
        ResultImageView rView = (ResultImageView) LayoutInflater.from(context).inflate(R.layout.result, null);
        if (handler != null) handler.onResultCellCreated(rView, result);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(numberSize, numberSize > 0 ? numberSize : LayoutParams.MATCH_PARENT);
        params.weight = 1;
        params.gravity = Gravity.RIGHT;
        params.setMargins(0, 5, 0, 0);
        parent.addView(rView, params);
    }

    /**
     * The comma's width follows its image. An invisible one, written as "$", keeps the same slot
     * so columns stay aligned.
     */
    public static void createFloatSeparator(Context context, LinearLayout parent, int numberSize, boolean visible) {
        ImageView imgComma = new ImageView(context);
        imgComma.setImageResource(R.mipmap.coma);
        imgComma.setAdjustViewBounds(true);
        imgComma.setScaleType(ImageView.ScaleType.FIT_XY);
        imgComma.setVisibility(visible ? VISIBLE : INVISIBLE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, numberSize > 0 ? numberSize : LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.BOTTOM;
        parent.addView(imgComma, params);
    }

    /**
     * Called once for each result cell built by the static createResultCell, with the single
     * character the cell stands for.
     */
    public interface OperationViewHandler {
        public void onResultCellCreated(ResultImageView imageView, String valueRepresented);
    }
}
