/*
 * Robolectric tests for the store suggestions shown when a query matches no installed app. A
 * PlayStoreSearchServer is created before each test and stopped after it, before the process is
 * ended. suggestions sets the query, waits for the other_search card, idles 1.6 s, then waits up
 * to 10 s for the progress view to be GONE before returning the result layout. The tests check
 * that suggestions are ordered with installed apps marked and launchable, that an unknown query
 * ends in a no-results row, and that the store and web links send their intents.
 */
package com.raldero.appfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.raldero.appfinder.Host;
import com.raldero.appfinder.R;
import com.raldero.appfinder.host.PlayStoreSearchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreSuggestTest {

    /**
     * A new server is made for every test by startStore.
     */
    private PlayStoreSearchServer store;

    @Before
    public void startStore() throws Exception {
        store = new PlayStoreSearchServer();
    }

    @After
    public void endProcess() throws Exception {
        // The server is stopped before Host.endProcess.
        store.stop();
        Host.endProcess();
    }

    /** Types a query that no installed app matches and waits for the suggestion card to fill. */
    private ViewGroup suggestions(final MainActivity activity, String query) throws Exception {
        activity.mSearchText.setText(query);
        final ViewGroup results = (ViewGroup) activity.findViewById(R.id.playstore_result_layout);
        Host.idleUntil(() -> activity.findViewById(R.id.other_search).isShown(), 5000);
        // Idles 1600 ms before the progress check, then allows up to 10 s for the progress view to
        // reach GONE.
        Host.idle(1600);
        Host.idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE, 10000);
        return results;
    }

    @Test
    public void unmatchedQueryShowsStoreSuggestionsMarkingInstalledApps() throws Exception {
        MainActivity activity = Host.start(MainActivity.class);

        ViewGroup results = suggestions(activity, "inbox");

        List<String> titles = Host.titles(results);
        assertEquals(2, titles.size());
        // Inbox Mail is the installed com.example.mail. It comes first, its update_date shows the
        // installed label, and tapping it launches the installed package.
        assertEquals("Inbox Mail", titles.get(0));
        assertTrue(titles.contains("Inbox Zero"));
        assertEquals(activity.getString(R.string.item_installed),
                ((android.widget.TextView) results.getChildAt(0).findViewById(R.id.update_date)).getText().toString());

        results.getChildAt(0).performClick();
        assertEquals("com.example.mail", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void queryTheStoreDoesNotKnowShowsNoResults() throws Exception {
        MainActivity activity = Host.start(MainActivity.class);

        ViewGroup results = suggestions(activity, "zzzz");

        // The no-results text is the last child of the result layout.
        assertEquals(activity.getString(R.string.no_results),
                ((android.widget.TextView) results.getChildAt(results.getChildCount() - 1)).getText().toString());
    }

    @Test
    public void otherSearchLinksSendStoreAndWebSearches() throws Exception {
        MainActivity activity = Host.start(MainActivity.class);
        activity.mSearchText.setText("zzzz");
        // The test waits until the adapter holds zzzz, so both links carry that query.
        Host.idleUntil(() -> "zzzz".equals(activity.adapter.getQuery()), 5000);

        activity.mSearchGooglePlay.performClick();
        assertEquals(Uri.parse("market://search?q=zzzz"), shadowOf(activity).getNextStartedActivity().getData());
        activity.mSearchWeb.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("zzzz", web.getStringExtra(SearchManager.QUERY));

        // With checkActivities on, a web search that nothing resolves fails, and a toast beginning
        // with Error is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.mSearchWeb.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
    }
}
