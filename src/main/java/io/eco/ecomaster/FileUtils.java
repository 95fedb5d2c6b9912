/*
 * Static helpers for files on Android external storage: creating and deleting directories and
 * files, measuring a directory, reading text from assets or files as UTF-8, GB2312 or the default
 * charset, decoding and saving bitmaps, and persisting a user's footprint list. Paths are built by
 * string concatenation from the external storage root, either through SDPATH or through the
 * ecomaster_cache, ecomaster_temp and ecomaster_webcache folders that checkUsedDirs creates.
 * Footprints round-trip through saveUserFootprints and readUserFootprints, one GeneralContent per
 * line in ecomaster_temp/<userName>/userfootprint.txt. Many methods catch and log I/O errors and
 * return "", null, a partial list or nothing instead of throwing.
 */
package io.eco.ecomaster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    /**
     * Root of external storage with a trailing slash, computed once when the class loads;
     * createSDDir, createSDFile and isFileExist append their relative name to it, so "a/b.txt"
     * resolves to <root>/a/b.txt.
     */
    private static String SDPATH = Environment.getExternalStorageDirectory() + "/";

    /**
     * Makes sure the three working folders exist under the external storage root; mkdirs also
     * creates missing parents, and its boolean result is not checked.
     */
    public static void checkUsedDirs() {
        File cacheDir = new File(Environment.getExternalStorageDirectory() + "/ecomaster_cache/");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File tempDir = new File(Environment.getExternalStorageDirectory() + "/ecomaster_temp/");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        File webCacheDir = new File(Environment.getExternalStorageDirectory() + "/ecomaster_webcache/");
        if (!webCacheDir.exists()) {
            webCacheDir.mkdirs();
        }
    }

    /**
     * 在SD卡上创建目录
     */
    public static File createSDDir(String dirName) {
        // dirName is relative to SDPATH; mkdirs returns false when the directory already exists,
        // and the File is returned either way.
        File dir = new File(SDPATH + dirName);
        dir.mkdirs();
        return dir;
    }

    /**
     * 在SD卡上创建文件
     *
     * @throws IOException
     */
    public static File createSDFile(String fileName) throws IOException {
        // createNewFile leaves an existing file untouched and throws IOException when the parent
        // directory is missing, which is why writeSDFromInput calls createSDDir first.
        File file = new File(SDPATH + fileName);
        file.createNewFile();
        return file;
    }


    /* 删除dir中的所有文件 */
    public static void deleteAllFiles(File dir) {
        // Empties dir depth first, deleting each subdirectory only after its contents, since
        // File.delete cannot remove a non-empty directory; dir itself is kept. listFiles returns
        // null for a plain file or an unreadable path, so the recursive call on a plain file
        // returns immediately.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteAllFiles(file);  //递规的方式删除文件夹
                    try {
                        file.delete();   //目录此时为空，可以删除
                    } catch (Exception e) {
                    }
                } else {
                    if (file.exists()) {
                        deleteAllFiles(file);
                        try {
                            file.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }


    /**
     * Sums the lengths of the direct children only, without descending into subdirectories, and
     * converts to whole mebibytes by integer division, e.g. 5,500,000 bytes gives 5. A missing or
     * non-directory path yields 0.
     */
    public static int getDirSize(String srcDir) {
        File[] files = new File(srcDir).listFiles();
        long size = 0;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                size += getFileLength(files[i]);
            }
            size = size / (1024 * 1024);
        }
        return (int) size;
    }

    public static long getFileLength(File file) {
        if (file == null)
            return 0;
        return file.length();
    }

    /**
     * Takes a full path, unlike isFileExist which is relative to SDPATH, and checks only that
     * something exists there, not that it is an image.
     */
    public static boolean isBitmapExist(String url) {
        File file = new File(url);
        return file.exists();
    }

    /**
     * 判断文件是否存在
     */
    public static boolean isFileExist(String fileName) {
        File file = new File(SDPATH + fileName);
        return file.exists();
    }

    /**
     * File.delete removes only a file or an empty directory, so a directory with contents stays in
     * place unless deleteAllFiles has emptied it first.
     */
    public static void deleteDir(String url) {
        File imageDir = new File(url);
        if (imageDir.exists()) {
            imageDir.delete();
        }
    }

    /**
     * 读文本文件
     */
    public static String readAssetsFile(Context context, String filePath) {
        // Copies the asset into memory in 4 KB chunks and converts it with the platform default
        // charset; on an IOException such as a missing asset it logs and returns whatever was read
        // so far, which is "" if opening failed.
        ByteArrayOutputStream bArrayOutputStream = new ByteArrayOutputStream();
        BufferedInputStream bfInputStream = null;

        try {
            bfInputStream = new BufferedInputStream(context.getAssets().open(filePath));
            byte[] buffer = new byte[4096];
            int length = 0;
            while ((length = bfInputStream.read(buffer)) > 0) {
                bArrayOutputStream.write(buffer, 0, length);
            }
        } catch (IOException ioe) {
            Log.e("", " IOException :" + ioe.getMessage());
        } finally {
            if (null != bfInputStream) {
                try {
                    bfInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bArrayOutputStream.toString();
    }

    /**
     * Sizes the buffer by available(), reads once and decodes as UTF-8; on any error it logs and
     * returns "".
     */
    public static String readFileData(File file) {
        String result = "";
        try (FileInputStream fis = new FileInputStream(file)) {
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);
            // 将byte数组转换成指定格式的字符串
            result = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null for a missing path, as opposed to "" when reading fails, and decodes the bytes
     * as GB2312 rather than UTF-8 as readFileData does.
     */
    public static String readFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        String result = "";
        try (FileInputStream fis = new FileInputStream(file)) {
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);
            // 将byte数组转换成指定格式的字符串
            result = new String(buffer, "GB2312");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //读取存储在本地的文件
    public static String readLocalFile(String FileName) {
        // Works like readFile, but the name is resolved inside ecomaster_temp under the external
        // storage root.
        File file = new File(Environment.getExternalStorageDirectory() + "/ecomaster_temp/" + FileName);
        if (!file.exists()) {
            return null;
        }
        String result = "";
        try (FileInputStream fis = new FileInputStream(file)) {
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);
            // 将byte数组转换成指定格式的字符串
            result = new String(buffer, "GB2312");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so a
     * null result covers both cases.
     */
    public static Bitmap readLocalImage(String fileName) {
        Bitmap result = null;
        try {
            result = BitmapFactory.decodeFile(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static List<Bitmap> readLocalImages(String fileNames[]) {
        List<Bitmap> result = new ArrayList<>();
        for (String fileName : fileNames) {
            Bitmap img = readLocalImage(fileName);
            if (img != null) {
                result.add(img);
            }
        }
        // Paths that fail to decode are skipped, and an input with no decodable image gives null
        // instead of an empty list, so callers must check for null.
        return result.size() == 0 ? null : result;
    }

    /**
     * Reads the footprint file line by line, keeping each line that GeneralContent.parse turns
     * into a non-null entry and dropping the rest; a missing file gives an empty list and a read
     * error returns the entries parsed so far.
     */
    public static List<GeneralContent> readUserFootprints(String userName) {
        List<GeneralContent> list = new ArrayList<>();
        String filename = Environment.getExternalStorageDirectory() + "/ecomaster_temp/" + userName + "/userfootprint.txt";
        File file = new File(filename);
        if (file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(filename));
                String readLine = null;
                while ((readLine = br.readLine()) != null) {
                    GeneralContent gc = GeneralContent.parse(readLine);
                    if (gc != null) {
                        list.add(gc);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Writes the bitmap as JPEG at quality 70 to url + name, so url needs its own trailing
     * separator. A null bitmap does nothing; an existing file is replaced only when cover is true,
     * otherwise it is kept and the method returns. IOExceptions are caught and logged inside, so
     * the declared IOException is not thrown from this body.
     */
    public static void saveImage(String url, String name, Bitmap bitmap, boolean cover) throws IOException {
        if (bitmap == null) {
            return;
        }
        try {
            File fl = new File(url + name);
            if (fl.exists()) {
                if (cover) {
                    fl.delete();
                } else {
                    return;
                }
            }
            File file = new File(url);
            if (!file.exists()) {
                file.mkdirs();
            }

            file = new File(url + name);
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
                bos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialises each entry with toString(userName) and joins them with newlines, dropping the
     * final newline so readUserFootprints sees no empty last line; for a null or empty list the
     * text is "", and writeFile then deletes the file without writing a new one.
     */
    public static void saveUserFootprints(String userName, List<GeneralContent> condition) {
        String toStoreInTxt = "";
        if (condition != null && condition.size() != 0) {
            for (GeneralContent gc : condition) {
                toStoreInTxt += gc.toString(userName) + "\n";
            }
            toStoreInTxt = toStoreInTxt.substring(0, toStoreInTxt.length() - 1);
        }
        writeFile(Environment.getExternalStorageDirectory() + "/ecomaster_temp/" + userName + "/", "userfootprint.txt", toStoreInTxt);
    }

    /**
     * 通过filepath将内容写入text中
     */

    public static void writeFile(String filepath, String filename, String value) {
        // An existing file is deleted first, so a null or empty value clears it. Only the last
        // directory level is created with mkdir, so the parent of filepath must already exist,
        // e.g. ecomaster_temp must be present before writing ecomaster_temp/<user>/; getBytes uses
        // the platform default charset.
        File file = new File(filepath + filename);

        if (file.exists()) {
            file.delete();
        }

        if (value == null || value.equals("")) {
            return;
        }

        File fileDir = new File(filepath);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filepath + filename);
            outputStream.write(value.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates path under SDPATH, then the file path + fileName inside it, and streams input into
     * it in 4 KB chunks until end of stream; path needs a trailing separator. The input stream is
     * left open for the caller, and on failure the error is logged and the possibly partial file,
     * or null, is returned.
     */
    public static File writeSDFromInput(String path, String fileName,
                                        InputStream input) {
        File file = null;
        OutputStream output = null;
        try {
            createSDDir(path);
            file = createSDFile(path + fileName);
            output = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                output.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return file;
    }

    /**
     * 将assets里的文件转储到本地
     */
    public static void writeAssetsFileToLocal(Context context, String assetsPath) {
        // Reads the whole asset into a buffer sized by available() and writes it to ecomaster_temp
        // under the same relative path, replacing any existing copy; parent directories of that
        // target must already exist, since only createNewFile is called.
        InputStream myInput = null;
        FileOutputStream myOutput = null;
        try {
            myInput = context.getAssets().open(assetsPath);
            byte[] buffer = new byte[myInput.available()];
            myInput.read(buffer);

            File localFile = new File(Environment.getExternalStorageDirectory() + "/ecomaster_temp/" + assetsPath);
            if (localFile.exists()) {
                localFile.delete();
            }
            localFile.createNewFile();
            myOutput = new FileOutputStream(localFile);
            myOutput.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (myInput != null) {
                    myInput.close();
                }
                if (myOutput != null) {
                    myOutput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
