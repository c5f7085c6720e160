/*
 * Tests OperationResolver's checking of result cells. Each cell is registered through the
 * operation view handler with its expected value, the test sets values and calls validateResult,
 * then reads the outcomes the validation handler collected and the image resource each cell shows.
 */
package com.dorvatia.utils;

import android.view.View;

import com.dorvatia.R;
import com.dorvatia.utils.view.OperationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OperationResolverTest {

    /**
     * Every boolean the resolver reports, in call order; compared as a whole at the end.
     */
    private final List<Boolean> outcomes = new ArrayList<Boolean>();

    private ResultImageView cell(OperationResolver resolver, String expected) {
        ResultImageView cell = new ResultImageView(RuntimeEnvironment.getApplication(), null);
        // Registers the cell with the resolver together with the value it must hold.
        resolver.getOperationViewHandler().onResultCellCreated(cell, expected);
        return cell;
    }

    private OperationResolver resolver() {
        OperationResolver resolver = new OperationResolver();
        resolver.setValidationHandler(new OperationResolver.ValidationHandler() {
            public void isCorrect(boolean correct) {
                outcomes.add(correct);
            }
        });
        return resolver;
    }

    private static int image(ResultImageView cell) {
        // The resource the cell's drawable came from tells a correct image from an incorrect one.
        return shadowOf(cell.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void validatesRightWrongAndEmptyCells() {
        OperationResolver resolver = resolver();
        ResultImageView one = cell(resolver, "1");
        // "#" marks a spacer cell.
        ResultImageView spacer = cell(resolver, "#");
        ResultImageView two = cell(resolver, "2");
        // a spacer is hidden and never checked
        assertEquals(View.INVISIBLE, spacer.getVisibility());

        one.setValue(1);
        two.setValue(2);
        assertTrue(resolver.validateResult());
        assertEquals(R.mipmap.num_correct_1, image(one));

        two.setValue(7);
        assertFalse(resolver.validateResult());
        assertEquals(R.mipmap.num_incorrect_7, image(two));
        assertEquals(R.mipmap.num_correct_1, image(one));

        // -1 stands for an empty cell, which fails validation.
        two.setValue(-1);
        assertFalse(resolver.validateResult());

        // a new operation drops the cells of the last one
        resolver.clear();
        ResultImageView zero = cell(resolver, "0");
        zero.setValue(0);
        assertTrue(resolver.validateResult());

        // One outcome per validateResult call: true, then false for 7, false for the empty cell,
        // and true after clear.
        assertEquals("[true, false, false, true]", outcomes.toString());
    }
}
