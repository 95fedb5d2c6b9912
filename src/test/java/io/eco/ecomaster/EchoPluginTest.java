/*
 * Drives each of the Echo plugin's four search methods end to end. Every test starts
 * SearchSitesStub, which points the JVM's proxies at a local server, then starts a fresh
 * MainActivity. Each call goes through callEcho, which posts it to the bridge and polls the main
 * looper until the reply with the matching callback id arrives. The assertions check the fields
 * the plugin pulls out of the stub's pages, an empty array when nothing matches, and a rejection
 * once the stub's port is closed.
 */
package io.eco.ecomaster;

import static io.eco.ecomaster.EchoStart.callEcho;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The four searches through MainActivity's bridge, against SearchSitesStub. */
@RunWith(RobolectricTestRunner.class)
public class EchoPluginTest {

    /**
     * Restarted for each test on a new loopback port; its start() rewrites the proxy properties,
     * so no test talks to an earlier test's port.
     */
    private SearchSitesStub sites;
    private MainActivity activity;

    /**
     * A new activity per test gives each call a fresh bridge, while callEcho's callback ids keep
     * counting across tests, so each reply is still matched to its own call.
     */
    @Before
    public void start() throws Exception {
        sites = SearchSitesStub.start();
        activity = MainActivityTest.startMainActivity();
    }

    /**
     * This also runs after anUnreachableSearchSiteRejectsWithTheErrorMessage has already stopped
     * the stub; closing an already closed ServerSocket does nothing, so the second stop is
     * harmless.
     */
    @After
    public void stop() throws Exception {
        sites.stop();
    }

    /**
     * Unwraps a successful reply to its data.value array. A rejected call fails at the assertTrue,
     * with the whole reply as the message, so the error text shows in the test output.
     */
    private JSONArray search(String method, String keyWords, int pn) throws Exception {
        JSONObject reply = callEcho(activity, method, keyWords, pn);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data").getJSONArray("value");
    }

    /**
     * Takes alternating keys and values: for example, "title", "Rooftop solar doubles" checks
     * item.getString("title"). An odd count runs past the array's end and throws. Each key doubles
     * as the failure message.
     */
    private static void assertFields(JSONObject item, String... keysAndValues) throws Exception {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertEquals(keysAndValues[i], keysAndValues[i + 1], item.getString(keysAndValues[i]));
        }
    }

    @Test
    public void newsAndVideoSearchesReadEveryFieldOfTheMatchingItems() throws Exception {
        // Two of the stub's three news titles hold "solar", and pn 0 starts at the first match, so
        // the items come back in the stub's corpus order.
        JSONArray news = search("echoBaiduNews", "solar", 0);
        assertEquals(2, news.length());
        assertFields(news.getJSONObject(0), "title", "Solar farms power the city", "source", "Eco Daily",
                "date", "2024-05-06", "titleUrl", "http://news.example.com/solar-farms",
                "imgUrl", "http://img.example.com/farm.jpg",
                "abstrStr", "New solar farms now cover half of the city's power.",
                "sourceIconUrl", "http://img.example.com/eco-daily.png");
        assertEquals("Rooftop solar doubles", news.getJSONObject(1).getString("title"));

        // Index 1 is the stub's second matching video, the only one with the 02:45 timer.
        JSONArray videos = search("echoBaiduVideo", "solar", 0);
        assertEquals(2, videos.length());
        assertFields(videos.getJSONObject(1), "title", "Cleaning solar panels", "source", "Home Channel",
                "date", "2023-10-08", "titleUrl", "http://video.example.com/cleaning",
                "imgUrl", "http://img.example.com/clean.jpg", "videoTimer", "02:45");
    }

    /**
     * Three of the stub's four article titles hold "solar". The stub writes the title link without
     * a scheme (//xueshu...) and author links as root-relative /s?wd=... paths. The expected http
     * URLs therefore show the plugin adding both the scheme and the host.
     */
    @Test
    public void articleSearchBracketsJournalsAndMakesXueshuLinksAbsolute() throws Exception {
        JSONArray articles = search("echoBaiduArticles", "solar", 0);
        assertEquals(3, articles.length());
        JSONObject first = articles.getJSONObject(0);
        assertFields(first, "title", "Solar cell efficiency limits",
                "titleUrl", "http://xueshu.baidu.com/usercenter/paper/show?paperid=p001",
                "journal", "《Renewable Energy》", "year", "2021", "abst", "Limits of silicon cells.");
        JSONArray authors = first.getJSONArray("authors");
        assertEquals(2, authors.length());
        assertFields(authors.getJSONObject(1), "author", "Chen Bo",
                "authorUrl", "http://xueshu.baidu.com/s?wd=author%3A%28Chen+Bo%29");
        JSONArray sources = first.getJSONArray("sources");
        assertEquals(2, sources.length());
        assertFields(sources.getJSONObject(1), "source", "Wanfang", "sourceUrl", "http://www.wanfang.com/p001");
        // A journal without the opening mark is bracketed; a second span holding 被引量 is no journal.
        assertEquals("《Solar Energy》", articles.getJSONObject(1).getString("journal"));
        assertEquals("", articles.getJSONObject(2).getString("journal"));
    }

    /**
     * pn is 1 here. The stub starts patents at (pages - 1) * 10, so getting the first match back
     * shows that pn 1 reaches it as page one. The second patent's detail is only the two words
     * "ChenBo CN109876543B", so its date and summary come back empty rather than the item being
     * dropped.
     */
    @Test
    public void patentSearchSplitsTheDetailTextByPosition() throws Exception {
        JSONArray patents = search("echoChaoxingPatents", "solar", 1);
        assertEquals(2, patents.length());
        assertFields(patents.getJSONObject(0), "title", "Solar panel cleaning robot",
                "titleUrl", "https://ss.chaoxing.com/detail/1", "author", "WangLi", "pId", "CN112345678A",
                "date", "2021-05-06", "summary", "光伏板清洁机器人");
        // Fields before the missing ones are kept.
        assertFields(patents.getJSONObject(1), "author", "ChenBo", "pId", "CN109876543B", "date", "", "summary", "");
    }

    /**
     * "geothermal" is in no title of any corpus, so every search resolves with zero items instead
     * of rejecting.
     */
    @Test
    public void aKeywordWithNoMatchResolvesWithAnEmptyArray() throws Exception {
        for (String method : new String[] {"echoBaiduNews", "echoBaiduVideo", "echoBaiduArticles", "echoChaoxingPatents"}) {
            assertEquals(method, 0, search(method, "geothermal", 1).length());
        }
    }

    /**
     * stop() closes the port but leaves the proxy properties pointing at it, so the plugin's
     * connection is refused. The bridge then rejects the call with the exception's text, which is
     * only checked for "refused".
     */
    @Test
    public void anUnreachableSearchSiteRejectsWithTheErrorMessage() throws Exception {
        sites.stop();
        JSONObject reply = callEcho(activity, "echoBaiduNews", "solar", 0);
        assertFalse(reply.getBoolean("success"));
        assertTrue(reply.toString(), reply.getJSONObject("error").getString("message").contains("refused"));
    }
}
