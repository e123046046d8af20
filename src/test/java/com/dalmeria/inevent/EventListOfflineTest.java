package com.dalmeria.inevent;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The events tab when the API server can't be reached. */
public class EventListOfflineTest extends InEventTestBase {

    /** Runs after the base's setup of the class and before the app starts, which makes its services. */
    @BeforeClass
    public static void noServer() throws Exception {
        pointAtNoServer();
    }

    @Test
    public void eventsTabReportsANetworkError() throws Exception {
        final MainActivity main = openMain();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return visibleTexts(main).contains(main.getString(R.string.snackbar_text_network_error));
            }
        });
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.pullToRefreshLayout)).isRefreshing());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
