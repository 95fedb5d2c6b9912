/*
 * Exposes a Capacitor plugin named Echo whose four JavaScript-callable methods fetch one page of
 * search results from Baidu News, Baidu video search, Baidu Xueshu or Chaoxing for a keyword and a
 * page value, then scrape each result with jsoup into a JSON array. Every public method reads
 * keyWords and pn from the call and builds the query URL with encodeQueryValue. It then does the
 * HTTP fetch and parsing on a new thread, so the plugin method returns at once. A private
 * get...Info helper turns one matched element into a JSObject, and the list is resolved as {value:
 * [...]}, while an exception during fetch or parsing rejects the call with its message.
 */
package io.eco.ecomaster;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The name in the annotation is the name the web layer uses to reach these methods; each call is
 * settled from its worker thread, either resolved with the scraped list or rejected in the catch.
 */
@CapacitorPlugin(name = "Echo")
public class EchoPlugin extends Plugin {

    /**
     * Percent-encodes a query value as UTF-8 in form style, so a space becomes '+' and non-ASCII
     * characters become %XX byte escapes, e.g. "solar power" gives "solar+power"; String.valueOf
     * turns a null keyword into the text "null" instead of failing. UTF-8 is a charset every Java
     * platform must support, so the catch is not expected to run; it rethrows unchecked so callers
     * need no throws clause.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @PluginMethod
    public void echoBaiduNews(PluginCall call) {
        String keyWords = call.getString("keyWords");
        // getInt returns an Integer that is unboxed here, so the caller must supply a numeric pn;
        // it is held in an effectively final local so the anonymous Runnable can capture it.
        int pn = call.getInt("pn");
        // The fetch runs on a fresh thread because Android does not allow network I/O on the main
        // thread; the call stays pending until resolve or reject runs on that thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // pn is passed straight through as Baidu's pn parameter and the encoded keyword as
                // word; for example pn=10 and keyWords "solar power" end the URL with
                // &pn=10&word=solar+power.
                String url = "http://www.baidu.com/s?tn=news&rtt=1&bsst=1&cl=2&medium=0&pn=" + pn + "&word=" + encodeQueryValue(keyWords);
                Document document;
                try {
                    // Jsoup's get performs the request and parses the HTML, throwing on a
                    // connection failure, an HTTP error status or the 8-second timeout, all of
                    // which land in the catch below.
                    document = Jsoup.connect(url).timeout(8000).get();
                    List<JSObject> newsList = new ArrayList<>();
                    if (document != null) {
                        // The ^= selector matches elements whose whole class attribute begins with
                        // this exact string, so extra trailing classes are allowed; a page with no
                        // matches gives an empty list, which is still resolved rather than
                        // rejected.
                        Elements newsSet = document.select("[class^=result-op c-container xpath-log new-pmd]");
                        if (newsSet != null) {
                            for (Element newsE : newsSet) {
                                JSObject newsO = getNewsInfo(newsE);
                                newsList.add(newsO);
                            }
                        }
                    }
                    // The list is wrapped in a JSArray under the key value, the same result shape
                    // each method in this class resolves.
                    JSObject ret = new JSObject();
                    ret.put("value", new JSArray(newsList));
                    call.resolve(ret);
                } catch (Exception e) {
                    e.printStackTrace();
                    call.reject(e.getMessage());
                }
            }
        });
        thread.start();

    }


    /**
     * Builds one news item from a result card; jsoup's text() and attr() return empty strings when
     * nothing matches, so a missing field becomes "" rather than an error. Title and link come
     * from the same anchor under the news-title block, and the abstract is read from a span's
     * aria-label attribute rather than its text.
     */
    private static JSObject getNewsInfo(Element newsE) {
        String title = newsE.select("[class^=news-title]").select("a").text();
        String source = newsE.select("[class=c-color-gray]").text();
        String date = newsE.select("[class^=c-color-gray2 c-font-normal c-gap-right-xsmall]").text();
        String titleUrl = newsE.select("[class^=news-title]").select("a").attr("href");
        // select("img") searches the whole card and attr() takes the value from the first matched
        // element that has the attribute, so this is the first image src found anywhere in the
        // card.
        String imgUrl = newsE.select("img").attr("src");
        String abstr = newsE.select("[class^=c-font-normal c-color-text]").select("span").attr("aria-label");
        String sourceIconUrl = newsE.select("[class^=source-img]").select("img").attr("src");
        JSObject newsO = new JSObject();
        newsO.put("title", title);
        newsO.put("source", source);
        newsO.put("date", date);
        newsO.put("titleUrl", titleUrl);
        newsO.put("imgUrl", imgUrl);
        newsO.put("abstrStr", abstr);
        newsO.put("sourceIconUrl", sourceIconUrl);
        return newsO;
    }

    @PluginMethod
    public void echoBaiduVideo(PluginCall call) {
        String keyWords = call.getString("keyWords");
        int pn = call.getInt("pn");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Video search sends the same pn and encoded word, plus a fixed legacy browser
                // User-Agent, Connection: close and a 10-second timeout.
                String url = "http://www.baidu.com/sf/vsearch?pd=video&pn=" + pn + "&word=" + encodeQueryValue(keyWords);
                Document document;
                try {
                    document = Jsoup.connect(url)
                            .userAgent("Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 5.0)")
                            .header("Connection", "close")
                            .timeout(10000)
                            .get();
                    List<JSObject> videoList = new ArrayList<>();
                    if (document != null) {
                        // [class=...] matches only elements whose class attribute is exactly this
                        // string, so a card carrying any additional class is not picked up.
                        Elements videoSet = document.select("[class=video_list video_short]");
                        if (videoSet != null) {
                            for (Element videoE : videoSet) {
                                JSObject videoO = getVideoInfo(videoE);
                                videoList.add(videoO);
                            }
                        }
                    }
                    JSObject ret = new JSObject();
                    ret.put("value", new JSArray(videoList));
                    call.resolve(ret);
                } catch (Exception e) {
                    e.printStackTrace();
                    call.reject(e.getMessage());
                }
            }
        });
        thread.start();

    }

    /**
     * Reads title, link, source and date from the card's first video_small_intro div, and duration
     * and thumbnail from anywhere in the card. Each card must contain that div and an img, since
     * the results of first() are used directly; otherwise the exception reaches echoBaiduVideo's
     * catch and the whole call is rejected.
     */
    private static JSObject getVideoInfo(Element videoE) {
        Element videoIntro = videoE.select("div[class=video_small_intro]").first();
        String title = videoIntro.select("[class^=video-title]").select("a").text();
        String titleUrl = videoIntro.select("[class^=video-title]").select("a").attr("href");
        String source = videoIntro.select("[class^=wetSource c-font-normal]").select("span").text();
        String date = videoIntro.select("[class^=c-font-normal]").select("span").text();
        String videoTimer = videoE.select("[class=video_play_timer]").select("span").text();
        String imgUrl = videoE.select("img").first().attr("src");
        JSObject videoO = new JSObject();
        videoO.put("title", title);
        videoO.put("source", source);
        videoO.put("date", date);
        videoO.put("titleUrl", titleUrl);
        videoO.put("imgUrl", imgUrl);
        videoO.put("videoTimer", videoTimer);
        return videoO;
    }

    @PluginMethod
    public void echoBaiduArticles(PluginCall call) {
        String keyWords = call.getString("keyWords");
        int pn = call.getInt("pn");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Xueshu takes the encoded keyword as wd and pn as its pn parameter, with results
                // sorted by sort=sc_time; %3D, %7B and %7D in the fixed part are the
                // percent-encoded '=', '{' and '}'.
                String url = "http://xueshu.baidu.com/s?wd=" + encodeQueryValue(keyWords) + "&pn=" + pn + "&tn=SE_baiduxueshu_c1gjeupa&sc_f_para=sc_tasktype%3D%7BfirstSimpleSearch%7D&sc_hit=1&ie=utf-8&sort=sc_time";
                Document document;
                try {
                    document = Jsoup.connect(url)
                            .userAgent("Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 5.0)")
                            .header("Connection", "close")
                            .timeout(8000)
                            .get();
                    List<JSObject> articleList = new ArrayList<>();
                    if (document != null) {
                        // Each div whose class is exactly sc_content is treated as one article.
                        Elements articleSet = document.select("div[class=sc_content]");
                        if (articleSet != null) {
                            for (Element articleE : articleSet) {
                                JSObject articleO = getArticleInfo(articleE);
                                articleList.add(articleO);
                            }
                        }
                    }
                    JSObject ret = new JSObject();
                    ret.put("value", new JSArray(articleList));
                    call.resolve(ret);
                } catch (Exception e) {
                    e.printStackTrace();
                    call.reject(e.getMessage());
                }
            }
        });
        thread.start();
    }

    private static String modifyXueshuUrl(String tempStr) {
        String url = tempStr.trim();
        if (url.startsWith("//")) url = "http:" + url;
        return url.startsWith("/s?wd=") ? "http://xueshu.baidu.com" + url : url;
    }

    /**
     * Turns one sc_content block into an article object. The spans under sc_info are read by
     * position, the first giving the author links and the second the journal, while every v_source
     * element becomes an entry in the source list; missing spans leave authors empty and journal
     * as "".
     */
    private static JSObject getArticleInfo(Element articleE) {
        String title = articleE.select("h3[class=t c_font]").select("a").text().trim();
        String titleUrl = modifyXueshuUrl(articleE.select("h3[class=t c_font]").select("a").attr("href"));
        Elements infoE = articleE.select("[class=sc_info]").select("span");
        List<JSObject> tempList = new ArrayList<>();
        // Only anchors inside the first span count as authors, each keeping its name and a
        // normalised link, so an author name that is plain text without a link is not listed.
        if (infoE.size() > 0) {
            Element authorE = infoE.get(0);
            Elements authorSet = authorE.select("a");
            for (Element eachA : authorSet) {
                JSObject authorO = new JSObject();
                authorO.put("author", eachA.text());
                authorO.put("authorUrl", modifyXueshuUrl(eachA.attr("href").trim()));
                tempList.add(authorO);
            }
        }
        JSArray authors = new JSArray(tempList);
        String journal = "";
        if (infoE.size() > 1) {
            Element journalE = infoE.get(1);
            String journalText = journalE.text().trim();
            // A second span holding the citation-count label (被引量) is not taken as a journal, so
            // journal stays ""; otherwise the name is wrapped in 《》 title marks unless it already
            // opens with one, e.g. Ecology becomes 《Ecology》.
            if (!journalText.contains("被引量")) {
                journal = journalText;
                if (!journal.startsWith("《")) {
                    journal = "《" + journal + "》";
                }
            }
        }
        String year = articleE.select("[class=sc_time]").text().trim();
        String abst = articleE.select("[class=c_abstract]").text();
        // getElementsByClass matches any element that has v_source among its classes, unlike the
        // exact-attribute selectors above; each match gives its title attribute as the source name
        // and its normalised href as the link.
        Elements sourceSet = articleE.getElementsByClass("v_source");
        tempList = new ArrayList<>();
        for (Element eachSource : sourceSet) {
            String source = eachSource.attr("title").trim();
            String sourceUrl = modifyXueshuUrl(eachSource.attr("href")).trim();
            JSObject sourceO = new JSObject();
            sourceO.put("source", source);
            sourceO.put("sourceUrl", sourceUrl);
            tempList.add(sourceO);
        }
        JSArray sources = new JSArray(tempList);
        JSObject articleO = new JSObject();
        articleO.put("title", title);
        articleO.put("titleUrl", titleUrl);
        articleO.put("authors", authors);
        articleO.put("journal", journal);
        articleO.put("year", year);
        articleO.put("abst", abst);
        articleO.put("sources", sources);
        return articleO;
    }

    @PluginMethod
    public void echoChaoxingPatents(PluginCall call) {
        String keyWords = call.getString("keyWords");
        int pn = call.getInt("pn");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Here pn is sent as Chaoxing's pages parameter and the keyword as sw, over HTTPS
                // with the same User-Agent, Connection: close and 8-second timeout as the Xueshu
                // request.
                String url = "https://ss.chaoxing.com/ncs?sw=" + encodeQueryValue(keyWords) + "&pages=" + pn + "&strchannel=10&isort=3";
                Document document;
                try {
                    document = Jsoup.connect(url)
                            .userAgent("Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 5.0)")
                            .header("Connection", "close")
                            .timeout(8000)
                            .get();
                    List<JSObject> patentList = new ArrayList<>();
                    if (document != null) {
                        // Titles and details are selected as two separate lists and paired by
                        // index, so the i-th title is matched with the i-th zpa_tt block in
                        // document order; the loop count comes from titleSet.
                        Elements titleSet = document.select("[class=zdi_blue zpal_f15 zpal_vm]");
                        Elements detailSet = document.select("[class=zpa_tt]");
                        for (int i = 0; i < titleSet.size(); i++) {
                            JSObject pO = getPatentInfo(titleSet.get(i), detailSet.get(i));
                            patentList.add(pO);
                        }
                    }
                    JSObject ret = new JSObject();
                    ret.put("value", new JSArray(patentList));
                    call.resolve(ret);
                } catch (Exception e) {
                    e.printStackTrace();
                    call.reject(e.getMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Splits the detail text on single spaces and takes tokens by position: author, patent id,
     * date, then summary. With fewer than four tokens the array access throws, the catch logs it,
     * and the fields not yet assigned keep their initial value, e.g. "A B" gives author A, pId B
     * and empty date and summary.
     */
    private static JSObject getPatentInfo(Element titleE, Element detailE) {
        String title = titleE.text();
        String titleUrl = titleE.select("a").attr("href");
        String[] detail = detailE.text().split(" ");
        String author, pId, summary, date;
        // The chained assignment sets all four fields to "", so positions that were never read are
        // empty strings rather than null in the result.
        author = pId = summary = date = "";
        try {
            author = detail[0];
            pId = detail[1];
            date = detail[2];
            summary = detail[3];
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSObject pO = new JSObject();
        pO.put("title", title);
        pO.put("titleUrl", titleUrl);
        pO.put("author", author);
        pO.put("pId", pId);
        pO.put("date", date);
        pO.put("summary", summary);
        return pO;
    }
}
