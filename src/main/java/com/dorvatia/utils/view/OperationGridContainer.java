/*
 * Lays out a list of operations as rows of equal-width cells inside a vertical LinearLayout.
 * setOperations wraps each operation in its formatted form together with this profile's stored
 * result. It derives the column count and the size per digit from the widest operation and the
 * parent width, then builds rows of at most that many cells and pads short rows with empty views.
 * The wrapper list is also stored in ContentViewUtils.currentOperationWrappers. Tapping a cell
 * shows that operation through ContentViewUtils with the page given to setPage.
 */
package com.dorvatia.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvatia.BaseActivity;
import com.dorvatia.R;
import com.dorvatia.entity.Operation;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.utils.OperationUtils;
import com.dorvatia.utils.OperationWrapper;
import com.dorvatia.utils.RubioUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Es necesario que todos puedan tener varias columnas y de hecho la formula para saber cuando se debe hacer un salto es:
 *      - Numero que se ha introducido == numero max de columnas
 * Clase encargada de meter las operaciones en gridView
 */
public class OperationGridContainer extends LinearLayout {


    private List<OperationWrapper> operations;
    private Page page;

    /**
     * The width passed to setOperations; the column count is derived from it.
     */
    private int parentWidth;

    Profile myProfile;

    public OperationGridContainer(Context context) {
        this(context, null);
    }

    public OperationGridContainer(Context context, AttributeSet attrs) {
        // Uses the platform list view style as the default style attribute.
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public OperationGridContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Orientation, gravity and the profile are set only outside the layout editor.
        if (!isInEditMode()) {
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            myProfile = RubioUtils.getCurrentProfile();
        }
    }

    public void setPage(Page page) {
        this.page = page;
    }

    /**
     *
     * @param ops
     *      La lista de operaciones
     * @param parentW
     *      Ancho del componente padre (level element)
     */
    public void setOperations(List<Operation> ops, int parentW) {
        if (ops != null) {
            this.parentWidth = parentW;
            // Replaces any grid built before; a null list keeps the old grid and the old width.
            removeAllViews();
            //El tamaño mínimo que tiene que haber entre operaciones
            int minHorizontalSpace = getResources().getDimensionPixelSize(R.dimen.operation_min_horizontal_space);
            //Tamaño máximo de números
            int maxSize = 0;
            this.operations = new ArrayList<>();
            for (Operation op : ops) {
                OperationWrapper opW = OperationUtils.formatOperation(op);
                opW.setProfileResult(getProfileResult(op));
                maxSize = Math.max(maxSize, opW.getMaxSize());
                operations.add(opW);
            }
            // A shared static field, so it holds the wrappers of whichever grid was filled last.
            ContentViewUtils.currentOperationWrappers = operations;
            // Cell width from the widest number. For example, maxSize 4 gives (4+2)*35 = 210, so a
            // parent 1080 wide fits 5 columns, and 3 operations reduce that to 3. Then the column
            // size is 1080/3 minus the minimum gap, e.g. 360 - 20 = 340, and the number size is
            // 340/5 = 68.
            int operationSize = (maxSize+2)*35;
            int numColumns = parentWidth / operationSize;
            // Clamps the count to between 1 and the number of operations. The lower bound covers a
            // parent width of 0 and operations wider than the parent; the resource limit is
            // applied after it.
            numColumns = Math.max(Math.min(numColumns, operations.size()), 1);
            numColumns = Math.min(numColumns, getResources().getInteger(R.integer.operations_num_columns));
            int columnSize = (parentWidth/numColumns) - minHorizontalSpace;
            int numberSize = columnSize / (maxSize+1);
            Log.i("Rubio", "numberSize es: "+numberSize);
            printOperations(operations, numColumns, columnSize, numberSize);
        }
    }

    /**
     * Recurses once per row. Each call renders the first numColumns wrappers and passes the rest
     * on as a subList, so 7 operations in 3 columns give rows of 3, 3 and 1.
     */
    private void printOperations(List<OperationWrapper> operations, int numColumns, int columnSize, int numberSize) {
        if (operations != null && operations.size() != 0) {
            int subListEnd = Math.min(operations.size(), numColumns);
            List<OperationWrapper> subList = operations.subList(0, subListEnd);
            createOperationRow(subList, numColumns, columnSize, numberSize);

            printOperations(operations.subList(subListEnd, operations.size()), numColumns, columnSize, numberSize);
        }
    }

    private void createOperationRow(List<OperationWrapper> operationsPerRow, int numColumns, int columnSize, int numberSize) {

        int minHorizontalSpace = getResources().getDimensionPixelSize(R.dimen.operation_min_horizontal_space);

        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(HORIZONTAL);


        LayoutParams params;

        for (final OperationWrapper op : operationsPerRow) {
            // With one column the width is 0 and weight 1, so the cell takes the whole row. With
            // more columns each cell starts at columnSize, and the equal weights share the space
            // left over.
            params = new LayoutParams(numColumns == 1 ? 0 : columnSize, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.weight = 1;
            View newOperation = createOperationView(op, numberSize);
            rowLayout.addView(newOperation, params);
        }


        // Rellena la fila con huecos vacíos para mantener el ancho de las columnas
        if (operationsPerRow.size() < numColumns) {
            for (int i=operationsPerRow.size(); i<numColumns; i++) {
                params = new LayoutParams(numColumns == 1 ? 0 : columnSize, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.weight = 1;
                rowLayout.addView(new View(getContext()), params);
            }
        }

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, 0, 0, 20);

        addView(rowLayout, params);
    }

    private View createOperationView(final OperationWrapper op, int numberSize) {

        OperationView opView = new OperationViewerView(getContext());
        opView.fillData(op, numberSize);


        opView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentViewUtils.showOperation(getContext(), page, op, true);
            }
        });

        return opView;
    }

    /**
     * Returns this profile's stored result for the operation, keyed by profile id and operation id
     * joined by a hyphen. It returns null when there is no such result or the query throws.
     */
    private ProfileResult getProfileResult(Operation op) {
        ProfileResult profileResult = null;
        try {
            Dao<ProfileResult, String> dao = ((BaseActivity) getContext()).getHelper().getProfileResultDao();
            QueryBuilder<ProfileResult, String> builder = dao.queryBuilder();
            builder.where().eq("_id", myProfile.getId() + "-" + op.getId());
            profileResult = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return profileResult;
    }
}
