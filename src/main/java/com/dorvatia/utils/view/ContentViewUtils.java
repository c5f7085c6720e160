package com.dorvatia.utils.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import com.dorvatia.BaseActivity;
import com.dorvatia.R;
import com.dorvatia.content.DrawFragment;
import com.dorvatia.content.OperationFragment;
import com.dorvatia.content.ProblemFragment;
import com.dorvatia.dialogs.InfoDialogFragment;
import com.dorvatia.entity.Content;
import com.dorvatia.entity.Draw;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.PageContent;
import com.dorvatia.entity.PageContentType;
import com.dorvatia.entity.Problem;
import com.dorvatia.events.NavigableHandler;
import com.dorvatia.utils.MutableFinalObject;
import com.dorvatia.utils.OperationWrapper;
import com.dorvatia.utils.RubioUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens an operation, problem or draw of a page in place of the screen's content (R.id.container),
 * with previous/next navigation over the same kind of element. The Context must be the
 * BaseActivity showing the page.
 */
public class ContentViewUtils {

    private static final String FRAGMENT_TAG = "fgmOp";

    /**
     * Wrappers of the operation grid built most recently; OperationGridContainer overwrites it on
     * every build. showOperation navigates over it.
     */
    public static List<OperationWrapper> currentOperationWrappers;

    /**
     * @param addToBackStack
     *      true to let back return to the page
     */
    public static void showOperation(Context context, Page page, OperationWrapper operation, boolean addToBackStack) {
        // The list is taken now, so navigation keeps working if another grid is built meanwhile.
        // An operation that is not in it (its grid was not the last built) is shown on its own.
        final List<OperationWrapper> operations = new ArrayList<OperationWrapper>();
        if (currentOperationWrappers != null && currentOperationWrappers.contains(operation)) {
            operations.addAll(currentOperationWrappers);
        } else {
            operations.add(operation);
        }
        final MutableFinalObject<Integer> position = new MutableFinalObject<>();
        position.value = operations.indexOf(operation);

        final OperationFragment f = OperationFragment.create();
        f.setPage(page);
        f.setOperation(operation, position.value > 0, position.value < operations.size() - 1);
        f.setNavigableHandler(new NavigableHandler() {
            @Override
            public void next() {
                move(1);
            }

            @Override
            public void previous() {
                move(-1);
            }

            private void move(int step) {
                int target = position.value + step;
                if (target >= 0 && target < operations.size()) {
                    position.value = target;
                    f.setOperation(operations.get(target), target > 0, target < operations.size() - 1);
                }
            }
        });
        showFragment(context, f, addToBackStack);
    }

    /**
     * A secret problem opens only when the current profile may see secrets; otherwise the user is
     * told why. Navigation runs over all the problems of the page and refuses secret ones the same
     * way.
     */
    public static void changeProblemFragment(final Context context, Problem problem, Page page, boolean addToBackStack) {
        if (problem.getSecret() && !canViewSecrets(context)) {
            showSecretInfo(context);
            return;
        }
        final List<Problem> problems = sameKind(page, PageContentType.problem, problem);
        int index = problems.indexOf(problem);
        final MutableFinalObject<Integer> position = new MutableFinalObject<>();
        position.value = index;

        final ProblemFragment f = new ProblemFragment();
        f.setProblem(problem, index > 0, index < problems.size() - 1);
        f.setPage(page);
        f.setNavigableHandler(new NavigableHandler() {
            @Override
            public void next() {
                move(1);
            }

            @Override
            public void previous() {
                move(-1);
            }

            private void move(int step) {
                int target = position.value + step;
                if (target < 0 || target >= problems.size()) {
                    return;
                }
                Problem next = problems.get(target);
                if (next.getSecret() && !canViewSecrets(context)) {
                    // The index is left on the problem still on screen.
                    showSecretInfo(context);
                } else {
                    position.value = target;
                    f.setProblem(next, target > 0, target < problems.size() - 1);
                }
            }
        });
        showFragment(context, f, addToBackStack);
    }

    /**
     * Navigation runs over all the draws of the page.
     */
    public static void changeDrawFragment(Context context, Draw draw, final Page page, boolean addToBackStack) {
        final List<Draw> draws = sameKind(page, PageContentType.draw, draw);
        int index = draws.indexOf(draw);
        final MutableFinalObject<Integer> position = new MutableFinalObject<>();
        position.value = index;
        final Long notebookId = page.getNotebook().getId();

        final DrawFragment f = new DrawFragment();
        // The page goes first: setDraw's fillData reads it.
        f.setPage(page);
        f.setDraw(draw, notebookId, index > 0, index < draws.size() - 1);
        f.setNavigableHandler(new NavigableHandler() {
            @Override
            public void next() {
                move(1);
            }

            @Override
            public void previous() {
                move(-1);
            }

            private void move(int step) {
                int target = position.value + step;
                if (target >= 0 && target < draws.size()) {
                    position.value = target;
                    f.setDraw(draws.get(target), notebookId, target > 0, target < draws.size() - 1);
                }
            }
        });
        showFragment(context, f, addToBackStack);
    }

    /**
     * The page's elements of this type, with the tapped one in its place; just the tapped one when
     * it is not among them. Matched by id: the page's elements are read again from the database,
     * so they are not the same objects as the one tapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Content> List<T> sameKind(Page page, PageContentType type, T tapped) {
        List<T> elements = new ArrayList<T>();
        boolean found = false;
        if (page != null && page.getElements() != null) {
            for (PageContent element : page.getElements()) {
                T content = (T) (type == PageContentType.problem ? element.getProblem() : element.getDraw());
                if (type.equals(element.getType()) && content != null) {
                    boolean isTapped = !found && content.getId() != null && content.getId().equals(tapped.getId());
                    found |= isTapped;
                    elements.add(isTapped ? tapped : content);
                }
            }
        }
        if (!found) {
            elements.clear();
            elements.add(tapped);
        }
        return elements;
    }

    private static boolean canViewSecrets(Context context) {
        return RubioUtils.canViewSecrets(RubioUtils.getCurrentProfile(), ((BaseActivity) context).getHelper());
    }

    private static void showSecretInfo(Context context) {
        InfoDialogFragment dialog = InfoDialogFragment.newInstance();
        dialog.setInfo(null, context.getResources().getString(R.string.is_secret_problem_complete_other));
        dialog.show(((Activity) context).getFragmentManager(), "diag");
    }

    private static void showFragment(Context context, Fragment f, boolean addToBackStack) {
        FragmentManager cfm = ((Activity) context).getFragmentManager();

        FragmentTransaction ft = cfm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left_fragment, R.anim.slide_left_out_fragment);
        if (addToBackStack) {
            ft.addToBackStack(FRAGMENT_TAG);
        }
        ft.replace(R.id.container, f, FRAGMENT_TAG);
        ft.commit();
    }
}
