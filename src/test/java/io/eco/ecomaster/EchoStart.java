package io.eco.ecomaster;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: MainActivity under Robolectric, Android's host here, with
 * SearchSitesStub standing in for the search sites. It calls one Echo method the way the web
 * page's native-bridge.js does and prints the reply:
 * mvn test -Dtest=EchoStart -Decho.method=echoBaiduNews -Decho.keyWords=solar -Decho.pn=0
 */
@RunWith(RobolectricTestRunner.class)
public class EchoStart {

    private static final String REPLY = "window.Capacitor.fromNative(";
    private static int callbackId;

    /**
     * Posts {callbackId, pluginId, methodName, options} to the bridge's androidBridge interface and
     * returns the reply that the bridge hands back to the page, once the main looper has run it.
     */
    static JSONObject callEcho(MainActivity activity, String method, String keyWords, int pn) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String id = String.valueOf(++callbackId);
        JSONObject options = new JSONObject().put("keyWords", keyWords).put("pn", pn);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "Echo")
                .put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        for (int i = 0; i < 300; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(REPLY)) {
                JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
                if (reply.getString("callbackId").equals(id)) {
                    return reply;
                }
            }
        }
        throw new AssertionError("no reply to " + method);
    }

    @Test
    public void start() throws Exception {
        SearchSitesStub sites = SearchSitesStub.start();
        try {
            MainActivity activity = MainActivityTest.startMainActivity();
            JSONObject reply = callEcho(activity, System.getProperty("echo.method"),
                    System.getProperty("echo.keyWords"), Integer.getInteger("echo.pn", 0));
            System.out.println(reply.optBoolean("success") ? reply.getJSONObject("data").toString(2)
                    : "rejected: " + reply.getJSONObject("error").optString("message"));
        } finally {
            sites.stop();
        }
    }
}
