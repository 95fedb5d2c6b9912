/*
 * Holds one cached news, patent or article entry and converts it to and from a single text line
 * whose slots are joined by "###", with array items joined by "@@". toString(label) writes all 22
 * slots in a fixed order, saving any bitmaps as JPEG files under external storage and storing
 * their paths. parse splits such a line, picks a constructor from the first slot and reloads the
 * images through FileUtils. compareTo orders entries by their date strings, newest first.
 */
package io.eco.ecomaster;

import android.graphics.Bitmap;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GeneralContent implements Comparable<GeneralContent>{

    /**
     * Milliseconds per minute, so compareTo reports whole minutes: dates five minutes apart differ
     * by 300000 ms, and 300000 / 60000 = 5.
     */
    long minConverter = 1 * 60 * 1000; //时间换算，若为分则为 1*60*1000,秒则为 1*1000
    /**
     * Date strings must match this pattern exactly; otherwise compareTo cannot parse them and
     * treats the pair as equal.
     */
    SimpleDateFormat myDateFormat = new SimpleDateFormat( "yyyy年MM月dd日 HH:mm" );

    /**
     * Number of "###" slots in a serialized line; toString writes exactly this many and parse
     * rejects any other count.
     */
    static final int VAR_COUNTS = 22;

    /**
     * The title with path-unsafe characters removed; it names the folder that toString saves this
     * entry's images into.
     */
    private String legalTitle;

    private String contentType;
    public String getContentType() {    return contentType;}
    
    private String count;
    public String getCount() {    return count;}


    private String title;
    public String getTitle() {    return title;}
    private String titleUrl;
    public String getTitleUrl() {    return titleUrl;}
    private String date;
    public String getDate() {    return date;}
    private String summary;
    public String getSummary() {return summary;}
    private String newsSource;
    public String getNewsSource() {return newsSource;}
    private String newsSourceIconUrl;
    public String getNewsSourceIconUrl() {  return newsSourceIconUrl;}

    private Bitmap newsSourceImg;
    public Bitmap getNewsSourceImg() {return newsSourceImg;}

    private String[] newsImgUrl;
    public String[] getNewsImgUrl() {return newsImgUrl;}
    private List<Bitmap> newsImg;
    public List<Bitmap> getNewsImgs() {return newsImg;}

    private String newsVideoTimer;
    public String getNewsVideoTimer() {    return newsVideoTimer;}
    private String newsVideoUrl;
    public String getNewsVideoUrl() {    return newsVideoUrl;}

    private String[] articleKeywords;
    public String[] getArticleKeywords() {return articleKeywords;}
    private String[] articleAuthors;
    public String[] getArticleAuthors() {return articleAuthors;}
    private String[] articleAuthorsUrl;
    public String[] getArticleAuthorsUrl() {return articleAuthorsUrl;}
    private String articleJorunal;
    public String getArticleJorunal() {return articleJorunal;}
    private String[] articleSources;
    public String[] getArticleSources() {return articleSources;}
    private String[] articleSourcesUrl;
    public String[] getArticleSourcesUrl() {return articleSourcesUrl;}

    private String patentAuthor;
    public String getPatentAuthor() {return patentAuthor; }

    private String patentPId;
    public String getPatentPId() {return patentPId;    }

    /**
     * Only field with a setter; it is written as the last slot of the line.
     */
    private String visitDate;
    public String getVisitDate() {return visitDate;  }
    public void setVisitDate(String  visitDate) { this.visitDate = visitDate;  }

    public String getLegalTitle() { return legalTitle; }

    /**
     * Builds a news entry; count, summary, patent and article fields stay null and are written as
     * empty slots. The title must be non-null because toLegalName calls replace on it.
     */
    public GeneralContent(String contentType, String title, String titleUrl, String newsSource, String newsSourceIconUrl, Bitmap newsSourceImg, String date, String[] newsImgUrl, List<Bitmap> newsImg, String newsVideoTimer, String newsVideoUrl, String visitDate){
        this.legalTitle = toLegalName(title);//在文件路径中不能出现特殊字符

        this.contentType = contentType;
        this.title = title;
        this.titleUrl = titleUrl;
        this.date = date;

        this.newsSource = newsSource;
        this.newsSourceIconUrl = newsSourceIconUrl;
        this.newsSourceImg = newsSourceImg;

        this.newsImgUrl = newsImgUrl;
        this.newsImg = newsImg;
        this.newsVideoTimer = newsVideoTimer;
        this.newsVideoUrl = newsVideoUrl;

        this.visitDate = visitDate;
    }

    /**
     * Builds a patent entry; news and article fields stay null, so toString saves no images for
     * it.
     */
    public GeneralContent(String contentType, String count, String title, String titleUrl, String patentAuthor, String patentPId, String date, String summary, String visitDate){
        this.legalTitle = toLegalName(title);//在文件路径中不能出现特殊字符

        this.contentType = contentType;
        this.count = count;
        this.title = title;
        this.titleUrl = titleUrl;
        this.date = date;
        this.summary = summary;
        this.patentAuthor = patentAuthor;
        this.patentPId = patentPId;

        this.visitDate = visitDate;
    }

    /**
     * Builds an article entry; news and patent fields stay null.
     */
    public GeneralContent(String contentType, String count, String title, String titleUrl, String summary, String[] articleKeywords, String[] articleAuthors,String[] articleAuthorsUrl,String articleJorunal , String date, String[] articleSources, String[] articleSourcesUrl, String visitDate){
        this.legalTitle = toLegalName(title);//在文件路径中不能出现特殊字符

        this.contentType = contentType;
        this.count = count;
        this.title = title;
        this.titleUrl = titleUrl;
        this.date = date;
        this.summary = summary;

        this.articleKeywords = articleKeywords;
        this.articleAuthors = articleAuthors;
        this.articleAuthorsUrl = articleAuthorsUrl;
        this.articleJorunal = articleJorunal;

        this.articleSources = articleSources;
        this.articleSourcesUrl = articleSourcesUrl;

        this.visitDate = visitDate;
    }


    @Override
    public int compareTo(GeneralContent other) {
        // Stays 0 when either date is null or fails to parse, so such entries compare as equal.
        int x =0;
        try {
            Date thisDate = myDateFormat.parse(this.date);
            Date otherDate = myDateFormat.parse(other.getDate());
            // Other minus this, so a newer entry gets a negative value and sorts first: if this is
            // ten minutes later, -600000 / 60000 = -10.
            x = (int) ((otherDate.getTime() - thisDate.getTime()) / minConverter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x;
    }

    public static GeneralContent parse(String strLine) {
        GeneralContent content = null;

        // Null or empty input gives null, the same result as an unknown type.
        if(strLine == null || strLine.equals("")) return content;
        // split drops trailing empty strings, so a line whose last slot (visitDate) is empty
        // yields fewer than 22 parts and is rejected.
        String[] vars = strLine.split("###");
        if(vars.length!= VAR_COUNTS ) return null;

        // A type other than these three leaves content null.
        switch(vars[0]) {
            case "news":
                // Slot 1 (count) is skipped for news; slot 8 holds a saved image path and slot 10
                // holds "@@"-joined paths, which are read back as bitmaps.
                content = new GeneralContent(vars[0], vars[2], vars[3], vars[6], vars[7],
                        FileUtils.readLocalImage(vars[8]), vars[4], vars[9].split("@@"),
                        FileUtils.readLocalImages(vars[10].split("@@")), vars[11], vars[12],vars[21]);
                break;
            case "patent":
                // Patent fields come from slots 19 and 20 and the summary from slot 5.
                content = new GeneralContent( vars[0], vars[1], vars[2], vars[3], vars[19], vars[20], vars[4], vars[5],vars[21]);
                break;
            case "article":
                // Article arrays come from slots 13 to 18, each split on "@@".
                content = new GeneralContent(vars[0], vars[1], vars[2], vars[3], vars[5], vars[13].split("@@"), vars[14].split("@@"), vars[15].split("@@"),vars[16], vars[4], vars[17].split("@@"), vars[18].split("@@"), vars[21]);
                break;
        }

        return content;
    }

    /**
     * 处理内容转换为文件夹名称
     */
    private String toLegalName(String str) {
        // Each listed character is removed with nothing put in its place, for example "A/B: C?"
        // becomes "AB C"; spaces are kept.
        String name = str;

        name = name.replace("：","");
        name = name.replace("《","");
        name = name.replace("》","");
        name = name.replace("，","");
        name = name.replace("——","");
        name = name.replace("；","");
        name = name.replace("<","");
        name = name.replace(">","");
        name = name.replace("/","");
        name = name.replace("\\","");
        name = name.replace("、","");
        name = name.replace("丨","");
        name = name.replace(".","");
        name = name.replace("|","");
        name = name.replace(":","");
        name = name.replace("\"","");
        name = name.replace("*","");
        name = name.replace("?","");

        return name;
    }

    /**
     * The label becomes the folder under ecomaster_temp for this entry's images. Slots follow the
     * order parse reads, and no value may contain "###" or "@@", or parse will mis-split the line.
     */
    public String toString(final String label) {
        String str = varToString(this.contentType)+ "###";

        str += varToString(this.count) + "###";
        str += varToString(this.title )+ "###";
        str += varToString(this.titleUrl )+ "###";
        str += varToString(this.date )+ "###";
        str += varToString(this.summary )+ "###";

        str += varToString(this.newsSource )+ "###";
        str += varToString(this.newsSourceIconUrl )+ "###";
        // Saved as newsSourceImg.jpg; the slot holds its full path, which parse hands to
        // FileUtils.readLocalImage.
        str += varToString(this.newsSourceImg, label, "newsSourceImg") + "###";
        str += varToString(this.newsImgUrl )+ "###";
        // Saved as newsImg0.jpg, newsImg1.jpg and so on, with the paths joined by "@@".
        str += varToString(this.newsImg, label, "newsImg") + "###";
        str += varToString(this.newsVideoTimer )+ "###";
        str += varToString(this.newsVideoUrl) + "###";

        str += varToString(this.articleKeywords )+ "###";
        str += varToString(this.articleAuthors )+ "###";
        str += varToString(this.articleAuthorsUrl )+ "###";
        str += varToString(this.articleJorunal )+ "###";
        str += varToString(this.articleSources )+ "###";
        str += varToString(this.articleSourcesUrl )+ "###";

        str += varToString(this.patentAuthor )+ "###";
        str += varToString(this.patentPId) + "###";

        str += varToString(this.visitDate);

        return str;
    }

    private String varToString(String str){
        // Null and empty both become an empty slot.
        return (str == null || str.equals("")) ? "":str;
    }

    /**
     * Joins items with "@@"; a null or empty array gives "".
     */
    private String varToString(String[] strs){
        String var = "";
        if(strs == null || strs.length == 0) {
            return var;
        }
        for (String str : strs) {
            var += str + "@@";
        }
        // Drops the trailing "@@", so {"a","b"} goes from "a@@b@@" to "a@@b".
        var = var.substring(0, var.length() - 2);
        return var;
    }

    private String varToString(Bitmap bitmap, final String folderType, final String fileName){
        String fullName = "";
        if(bitmap != null) {
            // Path is externalStorage/ecomaster_temp/<folderType>/<legalTitle>/<fileName>.jpg; it
            // is empty when there is no bitmap.
            fullName =  Environment.getExternalStorageDirectory() + "/ecomaster_temp/"
                    + folderType + "/" + this.legalTitle + "/" + fileName + ".jpg";
        }

        try {
            // Any exception from saving is printed and swallowed, so the returned path is kept
            // whether or not the file was written.
            FileUtils.saveImage(Environment.getExternalStorageDirectory() + "/ecomaster_temp/" + folderType + "/" + this.legalTitle + "/",
                    fileName + ".jpg", bitmap, false);
        }catch(Exception e){
            e.printStackTrace();
        }

        return fullName;
    }

    private String varToString(List<Bitmap> bitmap, final String folderType, final String fileName){
        String var = "";
        if(bitmap == null || bitmap.size() == 0) {
            return var;
        }
        for (int i=0; i< bitmap.size(); i++) {
            // Appending the index gives each bitmap its own file name.
            var +=  varToString(bitmap.get(i),folderType, fileName + i) + "@@";
        }

        // Removes the final "@@" added by the loop.
        var = var.substring(0, var.length() - 2);

        return var;
    }

}
