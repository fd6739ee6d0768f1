/*
 * Checks three parts of the tracker manager under Robolectric: the two JSON string readers and
 * their fallback values, the stats page URL that loadStatsUrl hands a WebView, and the service
 * calls that keep the handler or uploader they are given and start their tasks. ServiceCall tasks
 * report back by posting a message of their kind to the manager's handler, and the last test waits
 * for those messages.
 */
package com.ralvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerManagerTest {
    private final TrackerManager tracker = TrackerManager.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void jsonStringsFollowTheirRules() {
        // Input that is null, empty or holds no brace pair gives "-1" from both readers. JSON
        // without the key gives "" instead, as does text between braces that is not valid JSON.
        for (String missing : new String[] {null, "", "no braces"}) {
            assertEquals("-1", tracker.extractJsonString(missing, "a"));
            assertEquals("-1", tracker.optJsonString(missing, "a"));
        }
        // Text outside the braces is ignored, so the object inside still yields its value.
        assertEquals("b", tracker.extractJsonString("noise {\"a\":\"b\"} noise", "a"));
        assertEquals("b", tracker.optJsonString("noise {\"a\":\"b\"} noise", "a"));
        assertEquals("", tracker.extractJsonString("{\"c\":\"d\"}", "a"));
        assertEquals("", tracker.optJsonString("{\"c\":\"d\"}", "a"));
        assertEquals("", tracker.extractJsonString("{not json}", "a"));
        assertEquals("", tracker.optJsonString("{not json}", "a"));
    }

    @Test
    public void statsPageIsLoadedWithTheUserAndTheQuery() {
        // The space in this ANDROID_ID shows the encoding: the URL must carry it as user%207, just
        // as the spaces of the app label appear as %20.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "user 7");
        WebView view = new WebView(context);
        tracker.loadStatsUrl(view, context);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith(Config.statsUrl + "?package=com.woo.nightvisoncamera&app=Night%20Vision%20Camera&"));
        assertTrue(url, url.endsWith("&snuid=user%207&" + UrlBuilder.buildQuery(context)));
    }

    @Test
    public void serviceCallsKeepWhatTheyAreHandedAndStart() throws Exception {
        ResponseHandler callback = new ResponseHandler() {};
        Uploader uploader = new Uploader() {};
        tracker.startBackgroundLoad(context);
        tracker.sendRequest(context, 1, callback);
        tracker.sendData(context, uploader);
        assertSame(callback, tracker.responseHandler);
        assertSame(uploader, tracker.dataSender);
        // Waits up to 500 rounds of 10 ms for all three message kinds, because the tasks post them
        // from their own threads.
        for (int i = 0; i < 500 && !(tracker.handler.hasMessages(UiHandler.SEND)
                && tracker.handler.hasMessages(UiHandler.REQUEST) && tracker.handler.hasMessages(UiHandler.UPLOAD)); i++) {
            Thread.sleep(10);
        }
        assertTrue(tracker.handler.hasMessages(UiHandler.SEND));
        assertTrue(tracker.handler.hasMessages(UiHandler.REQUEST));
        assertTrue(tracker.handler.hasMessages(UiHandler.UPLOAD));
    }
}
