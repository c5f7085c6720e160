/*
 * Walks the downloaded content from CollectionsActivity to a level page, checking each screen's
 * extras, texts and adapter rows, then checks how a level's rows group its contents. setUp starts
 * the backend, syncs and stores the notebooks through NotebookCreation, and makes a local profile
 * current. Each test therefore starts with collection 1 and notebook 11 stored. Every activity is
 * built from the intent the previous screen started, so it gets the same extras the app passes.
 * The second test inserts page contents straight into the database before opening PageActivity.
 */
package com.dorvatia.collections;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatia.AppTestSupport;
import com.dorvatia.R;
import com.dorvatia.entity.PageContent;
import com.dorvatia.entity.PageContentType;
import com.dorvatia.shop.ShopActivity;
import com.dorvatia.utils.RubioUtils;
import com.dorvatia.utils.view.LevelElement;
import com.dorvatia.utils.view.OperationGridContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseNotebooksTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.downloadNotebooks();
        AppTestSupport.newCurrentProfile("Ana");
    }

    /**
     * Runs the main-looper tasks due now without advancing the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void collectionsToNotebooksToLevelsToPage() throws Exception {
        CollectionsActivity collections = Robolectric.buildActivity(CollectionsActivity.class).setup().get();
        idle();
        GridView collectionGrid = (GridView) collections.findViewById(R.id.collection_grid);
        // The grid's spacer header fills a row: the first collection comes after it.
        int first = 0;
        // Assumes some item is a Collection; otherwise getItem runs past the end of the adapter.
        while (!(collectionGrid.getAdapter().getItem(first) instanceof com.dorvatia.entity.Collection)) {
            first++;
        }
        // getView builds a fresh row. Its image is set after getView returns, so await polls until
        // a drawable appears.
        final android.widget.ImageView image = (android.widget.ImageView) collectionGrid.getAdapter()
                .getView(first, null, collectionGrid).findViewById(R.id.collection_image);
        AppTestSupport.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        // The click passes the grid position; the started intent must carry collection id 1.
        collectionGrid.performItemClick(null, first, 0);
        Intent toCollection = shadowOf(collections).getNextStartedActivity();
        assertEquals(1L, toCollection.getLongExtra("intentCollection", -1));

        CollectionCuadernosActivity cuadernos = Robolectric.buildActivity(CollectionCuadernosActivity.class, toCollection).setup().get();
        idle();
        assertEquals("Operations", ((TextView) cuadernos.findViewById(R.id.collection_title)).getText().toString());
        GridView notebookGrid = (GridView) cuadernos.findViewById(R.id.collection_grid);
        // The stored collection holds a single notebook.
        assertEquals(1, notebookGrid.getAdapter().getCount());
        final android.widget.ImageView cover = (android.widget.ImageView) notebookGrid.getAdapter()
                .getView(0, null, notebookGrid).findViewById(R.id.cuaderno_item_cover);
        AppTestSupport.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return cover.getDrawable() != null;
            }
        });
        // The buy button is checked before the grid click, so the two started intents come back
        // from getNextStartedActivity in that order.
        cuadernos.findViewById(R.id.collection_buy_button).performClick();
        assertEquals(ShopActivity.class.getName(), shadowOf(cuadernos).getNextStartedActivity().getComponent().getClassName());
        // Unlike the collection grid, this click passes the adapter's item id; the intent must
        // carry notebook 11.
        notebookGrid.performItemClick(null, 0, notebookGrid.getAdapter().getItemId(0));
        Intent toNotebook = shadowOf(cuadernos).getNextStartedActivity();
        assertEquals(11L, toNotebook.getLongExtra("intentNotebook", -1));

        CuadernoActivity cuaderno = Robolectric.buildActivity(CuadernoActivity.class, toNotebook).setup().get();
        idle();
        // The progress text starts at zero for the fresh profile.
        assertEquals("0/8", ((TextView) cuaderno.findViewById(R.id.cuaderno_progress)).getText().toString());
        GridView levelGrid = (GridView) cuaderno.findViewById(R.id.cuaderno_grid);
        assertEquals(2, levelGrid.getAdapter().getCount());
        levelGrid.performItemClick(null, 0, 0);
        Intent toPage = shadowOf(cuaderno).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), toPage.getComponent().getClassName());
        // The chosen level goes through the static RubioUtils.currentNumPage rather than the
        // intent; the second test sets it the same way before opening the page.
        assertEquals(0, RubioUtils.currentNumPage);

        PageActivity page = Robolectric.buildActivity(PageActivity.class, toPage).setup().get();
        idle();
        assertEquals("Level 1", ((TextView) page.findViewById(R.id.level_title)).getText().toString());
        // The left arrow is hidden on the first level.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.level_arrow_left).getVisibility());
        assertEquals("0%", ((TextView) page.findViewById(R.id.level_progress_text)).getText().toString());
        ListView rows = (ListView) page.findViewById(R.id.level_listview);
        // header + one grid of five operations
        assertEquals(2, rows.getAdapter().getCount());
        // Row 1, built through getView, must be an OperationGridContainer holding views.
        OperationGridContainer grid = (OperationGridContainer) rows.getAdapter().getView(1, null, rows);
        assertTrue(grid.getChildCount() > 0);

        // The right arrow switches to level 2 in the same activity; rows is the same ListView, and
        // its adapter is read again afterwards.
        page.findViewById(R.id.level_arrow_right).performClick();
        idle();
        assertEquals("Level 2", ((TextView) page.findViewById(R.id.level_title)).getText().toString());
        // header + problem + secret problem + draw
        assertEquals(4, rows.getAdapter().getCount());
        View problem = rows.getAdapter().getView(1, null, rows);
        // Only checks that the problem title contains "5".
        assertTrue(((TextView) problem.findViewById(R.id.problem_title)).getText().toString().contains("5"));
        View secret = rows.getAdapter().getView(2, null, rows);
        // A secret problem shows its secret view and keeps its content hidden.
        assertEquals(View.VISIBLE, secret.findViewById(R.id.problem_secret).getVisibility());
        assertEquals(View.GONE, secret.findViewById(R.id.problem_container).getVisibility());
        View draw = rows.getAdapter().getView(3, null, rows);
        assertEquals(View.VISIBLE, draw.findViewById(R.id.draw_image).getVisibility());
    }

    @Test
    public void operationsAfterADrawStartANewGrid() throws Exception {
        // Level 1 becomes five operations, a draw and one more operation.
        com.dorvatia.database.DataBaseHelper helper = com.dorvatia.RubioApplication.createDatabaseHelper();
        // Ids belong to the downloaded notebook: page 1101 is level 1, and draw 110203 and
        // operation 110101 are already stored.
        com.dorvatia.entity.Page level1 = helper.getPageDao().queryForId(1101L);
        PageContent draw = new PageContent();
        draw.setId(110106L);
        draw.setType(PageContentType.draw);
        draw.setDraw(helper.getDrawDao().queryForId(110203L));
        draw.setPage(level1);
        // This uses create rather than createOrUpdate, so ids 110106 and 110107 must not already
        // exist.
        helper.getPageContentDao().create(draw);
        PageContent operation = new PageContent();
        operation.setId(110107L);
        operation.setType(PageContentType.operation);
        operation.setOperation(helper.getOperationDao().queryForId(110101L));
        operation.setPage(level1);
        helper.getPageContentDao().create(operation);
        // Closed before the activity opens its own helper.
        helper.close();

        // Index 0 is level 1.
        RubioUtils.currentNumPage = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("intentNotebook", 11L);
        PageActivity page = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        idle();
        ListAdapter rows = ((ListView) page.findViewById(R.id.level_listview)).getAdapter();
        // The five operations fill one grid row, the draw gets its own row, and the trailing
        // operation starts a new grid, so header + 3 = 4 rows.
        assertEquals(4, rows.getCount());
        assertEquals(5, ((LevelElement) rows.getItem(1)).getOperations().size());
        assertEquals(LevelElement.DRAW_TYPE, ((LevelElement) rows.getItem(2)).getType());
        assertEquals(1, ((LevelElement) rows.getItem(3)).getOperations().size());
    }
}
