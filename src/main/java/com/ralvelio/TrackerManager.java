/*
 * Holds process-wide reporting state behind one lazily created instance: session time and id
 * fields copied into StatsState, holders for a callback and an uploader, and several Runnable
 * objects that all receive this instance. sendRequest and sendData store their callback or
 * uploader in a field and then start a new thread whose runnable gets only this instance and the
 * context. loadStatsUrl joins device parameters, the user id and a UrlBuilder query onto
 * Config.statsUrl and loads the result in a WebView. Two helpers read a named value out of the
 * brace-delimited JSON object inside a string.
 */
package com.ralvelio;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import org.json.JSONObject;

final class TrackerManager {

    private static TrackerManager instance = null;
    final Handler handler = new UiHandler(this);
    Uploader dataSender;
    Requester requester;
    ResponseHandler responseHandler;
    SessionConfig sessionConfig;
    StatsConfig statsConfig;
    Reporter reporter;
    long lastTime = -1;
    long sessionStart = 0;
    String sessionUrl = "";
    String sessionId = "";
    private final Runnable reportTask = new ReportRunnable(this);
    private final Runnable resumeTask = new ResumeRunnable(this);
    final Runnable showTask = new ShowRunnable(this);
    final Runnable hideTask = new HideRunnable(this);
    final Runnable clearTask = new ClearRunnable(this);
    final Runnable resultTask = new ResultRunnable(this);
    private final Runnable stopTask = new StopRunnable(this);
    private final Runnable retryTask = new RetryRunnable(this);

    private TrackerManager() {
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    static TrackerManager getInstance() {

        if (instance == null) {
            instance = new TrackerManager();
        }
        return instance;

    }

    /**
     * Writes the time both to the shared StatsState copy and to this instance, so the two agree.
     */
    private void setLastTime(long time) {
        StatsState.lastTime = time;
        lastTime = time;
    }

    /**
     * The same id goes to StatsState.sessionId and to this instance's sessionUrl, with the time
     * stored in both places as in setLastTime.
     */
    private void saveSession(long time, String sessionid) {
        StatsState.lastTime = time;
        StatsState.sessionId = sessionid;
        sessionUrl = sessionid;
        lastTime = time;
    }

    /**
     * Returns "-1" for null input or for text lacking either a '{' or a '}'. Otherwise it parses
     * the object and returns getString(name). A missing key or invalid JSON throws before result
     * is assigned, and the catch swallows it, so the result is "". Example: "x{\"a\":\"b\"}y" with
     * name "a" gives "b".
     */
    String extractJsonString(String json, String name) {
        String result = "";
        try {
            if (json == null || json == "" || json.trim() == "") {
                result = "-1";
            }
            else if (json.indexOf("{") != -1 && json.indexOf("}") != -1) {
                // Drops everything before the first '{' and after the last '}', so a wrapped reply
                // such as cb({...}); becomes {...}.
                json = json.substring(json.indexOf("{"), json.lastIndexOf("}") + 1);
                JSONObject obj = new JSONObject(json);
                if (obj != null) {
                    result = obj.getString(name);
                    if (result != null && !"".equals(result)) {
                    }
                }
            }
            else {
                result = "-1";
            }
        }
        catch (Exception e) {
        }
        return result;

    }

    /**
     * Runs SendRunnable on a new thread and returns at once without waiting for it.
     */
    void startBackgroundLoad(final Context context) {
        new Thread(new SendRunnable(this, context)).start();
    }

    /**
     * responseHandler is assigned before the thread starts. Holding this instance's lock means two
     * callers cannot interleave that assignment and the thread start.
     */
    synchronized void sendRequest(final Context context, final int httpsStatus, final ResponseHandler callback) {
        responseHandler = callback;
        new Thread(new RequestRunnable(this, context, httpsStatus)).start();
    }

    synchronized void sendData(final Context context, final Uploader dataSender) {
        this.dataSender = dataSender;
        new Thread(new UploadRunnable(this, context)).start();
    }

    /**
     * The URL is Config.statsUrl, then the device parameters, then &snuid= and the user id. Only
     * that part has spaces turned into %20; the UrlBuilder query appended after '&' is not
     * changed.
     */
    void loadStatsUrl(WebView view, Context context) {
        String url = buildBaseParams(context) + "&snuid=" + StatsState.getUserId(context);
        view.loadUrl((Config.statsUrl + url).replaceAll(" ", "%20") + "&" + UrlBuilder.buildQuery(context));
    }

    String buildBaseParams(Context context) {
        return DeviceInfoProvider.getParams(context);
    }


    /**
     * Same as extractJsonString, but it uses optString, so a missing key gives "" from JSONObject
     * instead of throwing.
     */
    String optJsonString(String json, String name) {
        String result = "";
        try {
            if (json == null || json == "" || json.trim() == "") {
                result = "-1";
            }
            else if (json.indexOf("{") != -1 && json.indexOf("}") != -1) {
                json = json.substring(json.indexOf("{"), json.lastIndexOf("}") + 1);
                JSONObject obj = new JSONObject(json);
                if (obj != null) {
                    result = obj.optString(name);
                    if (result != null && !"".equals(result)) {
                    }
                }
            }
            else {
                result = "-1";
            }
        }
        catch (Exception e) {

        }
        return result;
    }
}
