/*
 * Exercises FileUtils' storage of user footprints and plain files under an external storage root
 * that Robolectric's ShadowEnvironment points at a temporary folder. Footprints go out through
 * saveUserFootprints as GeneralContent items of the news, patent and article kinds. They come back
 * through readUserFootprints and are compared by their toString text and by images read back from
 * disk. GeneralContent.parse and its date ordering are checked on their own. The remaining tests
 * write and read text in two encodings, copy an app asset, measure sizes and delete directories,
 * all on paths under root.
 */
package io.eco.ecomaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** FileUtils and GeneralContent on Android's external storage. */
@RunWith(RobolectricTestRunner.class)
public class FootprintsTest {

    /** A device keeps one external storage for the process; FileUtils reads its path once. */
    private static File storage;
    /**
     * The external storage path with a trailing slash, so tests can append ecomaster_cache/ or
     * ecomaster_temp/ paths directly.
     */
    private String root;

    /**
     * Reapplied before every test so that Environment reports the same folder FileUtils already
     * holds.
     */
    @Before
    public void makeDirs() throws Exception {
        if (storage == null) {
            storage = Files.createTempDirectory("sdcard").toFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        root = Environment.getExternalStorageDirectory() + "/";
        // The tests below write straight into ecomaster_cache and ecomaster_temp under root. The
        // plain Files.write into ecomaster_temp needs that folder to exist already.
        FileUtils.checkUsedDirs();
    }

    /**
     * Every image is 8 pixels high; its width is what marks it. For example, widths 6 and 10 for
     * the two news pictures let the read-back test tell which bitmap came back where.
     */
    private static Bitmap image(int width, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void footprintsOfEachKindRoundTripWithTheirImages() {
        // Each kind uses its own constructor: twelve arguments for news, nine for patents and
        // thirteen for articles. The news title holds a full-width colon, which getLegalTitle
        // drops, and that legal title names the item's image folder.
        GeneralContent news = new GeneralContent("news", "光伏：新闻", "http://n/1", "Eco Daily", "http://i/icon.png",
                image(4, 0xFF2E7D32), "2024年05月06日 10:30", new String[] {"http://i/a.jpg", "http://i/b.jpg"},
                Arrays.asList(image(6, 0xFFFFFFFF), image(10, 0xFF000000)), "03:21", "http://v/1", "2024年06月01日 08:00");
        GeneralContent patent = new GeneralContent("patent", "2", "Solar robot", "https://p/1", "WangLi", "CN112345678A",
                "2021年05月06日 00:00", "清洁机器人", "2024年06月02日 08:00");
        GeneralContent article = new GeneralContent("article", "3", "Solar limits", "http://a/1", "Abstract",
                new String[] {"solar", "cells"}, new String[] {"Wang Li", "Chen Bo"}, new String[] {"http://x/w", "http://x/c"},
                "《Renewable Energy》", "2021年01月01日 00:00", new String[] {"CNKI"}, new String[] {"http://cnki/1"},
                "2024年06月03日 08:00");
        FileUtils.saveUserFootprints("alice", Arrays.asList(news, patent, article));

        // Items come back in the order they were saved (news, patent, article), so they are
        // compared by index.
        List<GeneralContent> read = FileUtils.readUserFootprints("alice");
        assertEquals(3, read.size());
        GeneralContent n = read.get(0);
        // toString with the user name is the serialized line, so equal strings mean every text
        // field survived. The bitmaps are checked separately below by their widths.
        assertEquals(news.toString("alice"), n.toString("alice"));
        assertEquals("光伏新闻", n.getLegalTitle());
        // Pictures are stored under ecomaster_temp/<user>/<legal title>/, here
        // ecomaster_temp/alice/光伏新闻/newsImg1.jpg.
        assertTrue(FileUtils.isBitmapExist(root + "ecomaster_temp/alice/光伏新闻/newsImg1.jpg"));
        assertEquals(4, n.getNewsSourceImg().getWidth());
        assertEquals(2, n.getNewsImgs().size());
        assertEquals(10, n.getNewsImgs().get(1).getWidth());
        assertArrayEquals(news.getNewsImgUrl(), n.getNewsImgUrl());
        assertEquals(patent.toString("alice"), read.get(1).toString("alice"));
        assertEquals("CN112345678A", read.get(1).getPatentPId());
        assertEquals(article.toString("alice"), read.get(2).toString("alice"));
        assertArrayEquals(article.getArticleAuthorsUrl(), read.get(2).getArticleAuthorsUrl());
    }

    @Test
    public void parseRejectsAWrongFieldCountAndAnUnknownType() {
        // A patent serialized with single-letter fields, so parse can be checked field by field.
        // The null cases below drop the last character, give only three ###-separated fields, or
        // swap the type word patent for video.
        String patent = new GeneralContent("patent", "1", "T", "U", "A", "P", "D", "S", "V").toString("bob");
        assertEquals("P", GeneralContent.parse(patent).getPatentPId());
        assertNull(GeneralContent.parse(patent.substring(0, patent.length() - 1)));
        assertNull(GeneralContent.parse("news###only###three"));
        assertNull(GeneralContent.parse("video" + patent.substring("patent".length())));
    }

    @Test
    public void sortingPutsTheNewestDateFirst() {
        List<GeneralContent> list = new ArrayList<>();
        // Two of the dates share a day and differ only by time, and one falls in the year before.
        // The expected order shows that sorting compares the full date and time, newest first.
        for (String date : new String[] {"2023年12月31日 23:59", "2024年01月01日 01:30", "2024年01月01日 00:00"}) {
            list.add(new GeneralContent("patent", "1", date, "U", "A", "P", date, "S", "V"));
        }
        Collections.sort(list);
        assertEquals("2024年01月01日 01:30", list.get(0).getDate());
        assertEquals("2024年01月01日 00:00", list.get(1).getDate());
        assertEquals("2023年12月31日 23:59", list.get(2).getDate());
    }

    @Test
    public void textIsReadAsUtf8OrGb2312AndAssetsAreCopied() throws Exception {
        // readFileData returns UTF-8 text, while readFile and readLocalFile decode GB2312 bytes.
        // readLocalFile takes a bare name inside ecomaster_temp and gives null for a file that
        // isn't there.
        FileUtils.writeFile(root + "ecomaster_cache/", "utf8.txt", "光伏");
        assertEquals("光伏", FileUtils.readFileData(new File(root + "ecomaster_cache/utf8.txt")));
        Files.write(new File(root + "ecomaster_temp/gb.txt").toPath(), "风电".getBytes("GB2312"));
        assertEquals("风电", FileUtils.readFile(root + "ecomaster_temp/gb.txt"));
        assertEquals("风电", FileUtils.readLocalFile("gb.txt"));
        assertNull(FileUtils.readLocalFile("missing.txt"));

        // capacitor.config.json comes from the app's assets. writeAssetsFileToLocal copies it
        // under the same bare name, so readLocalFile reads back the same text.
        Context context = RuntimeEnvironment.getApplication();
        String config = FileUtils.readAssetsFile(context, "capacitor.config.json");
        assertTrue(config.contains("\"appId\": \"io.eco.ecomaster\""));
        FileUtils.writeAssetsFileToLocal(context, "capacitor.config.json");
        assertEquals(config, FileUtils.readLocalFile("capacitor.config.json"));
    }

    @Test
    public void sizesAndDeletion() throws Exception {
        // createSDDir and createSDFile take paths relative to root and return the File under it.
        File dir = FileUtils.createSDDir("ecomaster_cache/sizes/");
        Files.write(new File(dir, "big.bin").toPath(), new byte[3000000]);
        assertEquals(3000000, FileUtils.getFileLength(new File(dir, "big.bin")));
        FileUtils.createSDDir("ecomaster_cache/sizes/sub/");
        File inner = FileUtils.createSDFile("ecomaster_cache/sizes/sub/inner.txt");
        // big.bin is 3000000 bytes, and 3000000 / 1048576 ≈ 2.86, rounded down to 2. Counting the
        // 1048576-byte inner.txt in sub as well would give 3.
        Files.write(inner.toPath(), new byte[1048576]);
        // Only direct children count, in whole megabytes rounded down.
        assertEquals(2, FileUtils.getDirSize(dir.getPath()));

        // deleteDir leaves a folder that still holds files. deleteAllFiles empties it, sub
        // included, but keeps the folder itself, and only then does deleteDir remove it.
        FileUtils.deleteDir(dir.getPath());
        assertTrue(dir.exists());
        FileUtils.deleteAllFiles(dir);
        assertTrue(dir.exists());
        assertEquals(0, dir.listFiles().length);
        FileUtils.deleteDir(dir.getPath());
        assertFalse(dir.exists());

        // writeFile takes the full directory, while isFileExist takes a path relative to root.
        // After an empty write, isFileExist reports false for the same name.
        FileUtils.writeFile(root + "ecomaster_cache/", "note.txt", "x");
        assertTrue(FileUtils.isFileExist("ecomaster_cache/note.txt"));
        FileUtils.writeFile(root + "ecomaster_cache/", "note.txt", "");
        assertFalse(FileUtils.isFileExist("ecomaster_cache/note.txt"));
    }

    @Test
    public void writeSDFromInputWritesIntoTheGivenPath() {
        // The folder argument is relative to root and is created here, since nothing made
        // ecomaster_cache/in/ before. The returned File points at the written copy.
        File file = FileUtils.writeSDFromInput("ecomaster_cache/in/", "copy.txt", new ByteArrayInputStream("abc".getBytes()));
        assertEquals(new File(root + "ecomaster_cache/in/copy.txt"), file);
        assertEquals("abc", FileUtils.readFileData(file));
    }
}
