/*
 * Answers the four search sites over a local proxy with a fixed corpus of three or four items per
 * site, unlike the live sites. It matches the keyword only as a case-insensitive substring of
 * titles and pages results by ten. It reads one request per connection and ignores the headers;
 * every reply closes the connection, and any other host or path gets a 404 page. start() changes
 * JVM-wide state that stop() leaves in place: the four proxy properties and the default
 * HttpsURLConnection socket factory, which then trusts only the certificate keytool made.
 */
package io.eco.ecomaster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the outside search sites that EchoPlugin reads (www.baidu.com news and video,
 * xueshu.baidu.com articles, ss.chaoxing.com patents), which can't be reached here. It is an HTTP
 * proxy on 127.0.0.1: start() points the JVM's http and https proxy settings at it, answers CONNECT
 * for the https site with TLS on a certificate that keytool makes at run time, and has the JVM
 * trust that certificate. Each site searches a small corpus of its own by the keyword in the URL,
 * ten items a page, and writes the result page in the markup that EchoPlugin's selectors read.
 */
public class SearchSitesStub implements Runnable {

    // title, source, date, titleUrl, imgUrl, abstract, sourceIconUrl
    private static final String[][] NEWS = {
            {"Solar farms power the city", "Eco Daily", "2024-05-06", "http://news.example.com/solar-farms", "http://img.example.com/farm.jpg", "New solar farms now cover half of the city's power.", "http://img.example.com/eco-daily.png"},
            {"Rooftop solar doubles", "Green Times", "2024-04-02", "http://news.example.com/rooftop", "http://img.example.com/roof.jpg", "Homes with rooftop panels doubled this year.", "http://img.example.com/green-times.png"},
            {"Wind turbines go offshore", "Sea News", "2024-03-01", "http://news.example.com/offshore", "http://img.example.com/wind.jpg", "The first offshore wind park opens.", "http://img.example.com/sea-news.png"},
    };
    // title, source, date, titleUrl, imgUrl, videoTimer
    private static final String[][] VIDEOS = {
            {"How solar cells work", "Science TV", "2023-11-20", "http://video.example.com/solar-cells", "http://img.example.com/cells.jpg", "04:12"},
            {"Cleaning solar panels", "Home Channel", "2023-10-08", "http://video.example.com/cleaning", "http://img.example.com/clean.jpg", "02:45"},
            {"Wind power explained", "Science TV", "2023-09-15", "http://video.example.com/wind", "http://img.example.com/wind-video.jpg", "06:30"},
    };
    // title, paperId, authors joined by "|", journal ("" for none), year, abstract, cited, sources as name|url|name|url
    private static final String[][] ARTICLES = {
            {"Solar cell efficiency limits", "p001", "Wang Li|Chen Bo", "《Renewable Energy》", "2021", "Limits of silicon cells.", "12", "CNKI|http://www.cnki.net/p001|Wanfang|http://www.wanfang.com/p001"},
            {"Solar tracking systems", "p002", "Zhao Min", "Solar Energy", "2020", "Single and dual axis tracking.", "5", "CNKI|http://www.cnki.net/p002"},
            {"Solar drying of grain", "p003", "Liu Yang|Sun Hao", "", "2019", "Drying grain with sunlight.", "3", "Wanfang|http://www.wanfang.com/p003"},
            {"Wind load on towers", "p004", "Zhou Jie", "《Wind Engineering》", "2018", "Loads on tall towers.", "8", "CNKI|http://www.cnki.net/p004"},
    };
    // title, titleUrl, detail: author, pId, date and summary joined by single spaces
    private static final String[][] PATENTS = {
            {"Solar panel cleaning robot", "https://ss.chaoxing.com/detail/1", "WangLi CN112345678A 2021-05-06 光伏板清洁机器人"},
            {"Solar water heater", "https://ss.chaoxing.com/detail/2", "ChenBo CN109876543B"},
            {"Wind blade de-icing", "https://ss.chaoxing.com/detail/3", "ZhouJie CN111222333A 2020-01-02 风机叶片除冰"},
    };

    private static final char[] PASSWORD = "stubstore".toCharArray();

    private final ServerSocket server;
    private final SSLContext serverTls;

    private SearchSitesStub(SSLContext serverTls) throws IOException {
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        this.serverTls = serverTls;
    }

    /** Starts the stand-in and points this JVM's proxy settings and default TLS trust at it. */
    public static SearchSitesStub start() throws Exception {
        File dir = Files.createTempDirectory("search-sites").toFile();
        File store = new File(dir, "ss.chaoxing.com.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "site", "-keyalg", "RSA", "-dname", "CN=ss.chaoxing.com", "-ext", "SAN=dns:ss.chaoxing.com",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(keys.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());

        SearchSitesStub stub = new SearchSitesStub(serverTls);
        String port = String.valueOf(stub.server.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        Thread thread = new Thread(stub, "search-sites-stub");
        thread.setDaemon(true);
        thread.start();
        return stub;
    }

    /** Closes the port; the proxy settings stay, so the sites are then unreachable. */
    public void stop() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                serve(socket);
            } catch (Exception e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = readRequest(in);
        if (request[0].equals("CONNECT")) {
            String host = request[1].substring(0, request[1].indexOf(':'));
            socket.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
            tls.setUseClientMode(false);
            request = readRequest(new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.ISO_8859_1)));
            respond(tls.getOutputStream(), URI.create("https://" + host + request[1]));
            tls.close();
        } else {
            respond(socket.getOutputStream(), URI.create(request[1]));
        }
    }

    /** Reads the request line and skips the headers; returns the method and the target. */
    private static String[] readRequest(BufferedReader in) throws IOException {
        String[] line = in.readLine().split(" ");
        String header;
        while ((header = in.readLine()) != null && !header.isEmpty()) {
            // headers are not needed
        }
        return line;
    }

    private static void respond(OutputStream out, URI uri) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        String site = uri.getHost() + uri.getPath();
        String page;
        if (site.equals("www.baidu.com/s")) {
            page = newsPage(find(NEWS, query.get("word"), Integer.parseInt(query.get("pn"))));
        } else if (site.equals("www.baidu.com/sf/vsearch")) {
            page = videoPage(find(VIDEOS, query.get("word"), Integer.parseInt(query.get("pn"))));
        } else if (site.equals("xueshu.baidu.com/s")) {
            page = articlePage(find(ARTICLES, query.get("wd"), Integer.parseInt(query.get("pn"))));
        } else if (site.equals("ss.chaoxing.com/ncs")) {
            // Unlike the other three sites, this one is paged by a 1-based pages parameter: pages
            // 1 gives offset 0 and pages 2 gives offset 10.
            page = patentPage(find(PATENTS, query.get("sw"), (Integer.parseInt(query.get("pages")) - 1) * 10));
        } else {
            page = null;
        }
        byte[] body = (page == null ? "<html><body>Not found</body></html>" : page).getBytes(StandardCharsets.UTF_8);
        String head = (page == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** The items whose title holds the keyword, ignoring case, ten from the offset on. */
    private static List<String[]> find(String[][] corpus, String keyWord, int offset) {
        List<String[]> found = new ArrayList<>();
        for (String[] item : corpus) {
            if (keyWord != null && item[0].toLowerCase().contains(keyWord.toLowerCase())) {
                found.add(item);
            }
        }
        // An offset past the matches gives an empty page rather than an error. For example, offset
        // 10 with two matches yields the range from 2 to 2.
        int from = Math.min(Math.max(0, offset), found.size());
        return found.subList(from, Math.min(from + 10, found.size()));
    }

    private static String newsPage(List<String[]> items) {
        StringBuilder page = new StringBuilder("<html><body><div id=\"content_left\">");
        for (String[] n : items) {
            page.append("<div class=\"result-op c-container xpath-log new-pmd\">")
                    .append("<h3 class=\"news-title_1YtI1\"><a href=\"").append(n[3]).append("\">").append(n[0]).append("</a></h3>")
                    .append("<img src=\"").append(n[4]).append("\">")
                    .append("<div class=\"c-font-normal c-color-text\"><span aria-label=\"").append(n[5]).append("\">").append(n[5]).append("</span></div>")
                    .append("<span class=\"source-img\"><img src=\"").append(n[6]).append("\"></span>")
                    .append("<span class=\"c-color-gray\">").append(n[1]).append("</span>")
                    .append("<span class=\"c-color-gray2 c-font-normal c-gap-right-xsmall\">").append(n[2]).append("</span></div>");
        }
        return page.append("</div></body></html>").toString();
    }

    private static String videoPage(List<String[]> items) {
        StringBuilder page = new StringBuilder("<html><body>");
        for (String[] v : items) {
            page.append("<div class=\"video_list video_short\">")
                    .append("<img src=\"").append(v[4]).append("\">")
                    .append("<div class=\"video_play_timer\"><span>").append(v[5]).append("</span></div>")
                    .append("<div class=\"video_small_intro\"><h3 class=\"video-title\"><a href=\"").append(v[3]).append("\">").append(v[0]).append("</a></h3>")
                    .append("<div class=\"wetSource c-font-normal\"><span>").append(v[1]).append("</span></div>")
                    .append("<div class=\"c-font-normal\"><span>").append(v[2]).append("</span></div></div></div>");
        }
        return page.append("</body></html>").toString();
    }

    private static String articlePage(List<String[]> items) throws IOException {
        StringBuilder page = new StringBuilder("<html><body>");
        for (String[] a : items) {
            page.append("<div class=\"sc_content\"><h3 class=\"t c_font\"><a href=\"//xueshu.baidu.com/usercenter/paper/show?paperid=")
                    .append(a[1]).append("\">").append(a[0]).append("</a></h3><div class=\"sc_info\"><span>");
            for (String author : a[2].split("\\|")) {
                page.append("<a href=\"/s?wd=").append(URLEncoder.encode("author:(" + author + ")", "UTF-8")).append("\">")
                        .append(author).append("</a> ");
            }
            page.append("</span>");
            if (!a[3].isEmpty()) {
                page.append("<span><a>").append(a[3]).append("</a></span>");
            }
            page.append("<span>被引量: ").append(a[6]).append("</span><span class=\"sc_time\">").append(a[4]).append("</span></div>")
                    .append("<div class=\"c_abstract\">").append(a[5]).append("</div><div>");
            String[] sources = a[7].split("\\|");
            for (int i = 0; i < sources.length; i += 2) {
                page.append("<a class=\"v_source\" title=\"").append(sources[i]).append("\" href=\"").append(sources[i + 1])
                        .append("\">").append(sources[i]).append("</a>");
            }
            page.append("</div></div>");
        }
        return page.append("</body></html>").toString();
    }

    private static String patentPage(List<String[]> items) {
        StringBuilder page = new StringBuilder("<html><body>");
        for (String[] p : items) {
            page.append("<div><a class=\"zdi_blue zpal_f15 zpal_vm\" href=\"").append(p[1]).append("\">").append(p[0]).append("</a>")
                    .append("<p class=\"zpa_tt\">").append(p[2]).append("</p></div>");
        }
        return page.append("</body></html>").toString();
    }
}
