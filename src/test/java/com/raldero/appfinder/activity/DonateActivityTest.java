/*
 * Robolectric tests for the donation screen, run against a BillingService that start binds before
 * it builds the activity. The product rows appear only after setup, so start waits up to 10 s for
 * the items container to exist and hold at least one row. One test checks that there is exactly
 * one row per product, matched by title. The other checks that tapping a product ends in a toast
 * beginning with Billing Error.
 */
package com.raldero.appfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldero.appfinder.Host;
import com.raldero.appfinder.R;
import com.raldero.appfinder.host.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

    @After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    private DonateActivity start() throws Exception {
        // Binding comes first, before the activity exists.
        BillingService.bind();
        final DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
        // Both conditions are needed: when setup returns, the container may be missing or still
        // empty.
        Host.idleUntil(() -> activity.findViewById(R.id.items) != null
                && ((android.view.ViewGroup) activity.findViewById(R.id.items)).getChildCount() > 0, 10000);
        return activity;
    }

    @Test
    public void listsOneRowPerProduct() throws Exception {
        DonateActivity activity = start();

        android.view.ViewGroup items = (android.view.ViewGroup) activity.findViewById(R.id.items);
        assertEquals(3, items.getChildCount());
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            // Each row's title is the first child of its item_container. The titles are collected
            // into a set, so the check ignores row order.
            android.view.ViewGroup row = (android.view.ViewGroup) items.getChildAt(i).findViewById(R.id.item_container);
            titles.add(((android.widget.TextView) row.getChildAt(0)).getText().toString());
        }
        assertEquals(new java.util.HashSet<>(Arrays.asList("A coffee", "A hamburger", "A pizza")), titles);
    }

    @Test
    public void tappedProductIsAnsweredUnpaid() throws Exception {
        DonateActivity activity = start();

        ((android.view.ViewGroup) activity.findViewById(R.id.items)).getChildAt(1).performClick();
        Host.idle(100);

        // Only the prefix is checked, so the rest of the error text may vary.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Billing Error"));
    }
}
