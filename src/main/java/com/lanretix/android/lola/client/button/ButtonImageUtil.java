/*
 * Static file, network, JSON, hashing and unzip helpers used by the button image update. writeFile
 * and readJson close the streams handed to them, so callers cannot reuse those streams afterwards.
 * Network fetches go through downloadUrl, which repeats the plain GET in download and turns total
 * failure into an IOException. getFileHash and unzipAndStoreFile read files that writeFile
 * produced, and the unzip checks each entry's canonical path with checkZipPathTraversal before
 * writing it.
 */
package com.lanretix.android.lola.client.button;

import android.os.Build;

import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonImageUtil
{
    /**
     * Copies the stream into fileName, creating parent directories as needed, and syncs to storage
     * before reporting success. It returns false without writing when the stream is null, the name
     * is invalid, the path has no parent, or the target is an existing directory. Once copying
     * starts, both streams are closed whatever the outcome.
     */
    static boolean writeFile(InputStream inputStream, String fileName)
    {
        LogUtil.methodStart("");

        boolean ret = false;
        FileOutputStream outputStream = null;

        if (inputStream == null || !Util.isStringValid(fileName))
        {
            LogUtil.methodEnd("false");
            return ret;
        }

        File file = new File(fileName);
        String dir = file.getParent();
        if (dir == null)
        {
            LogUtil.methodEnd("false");
            return ret;
        }

        File directory = new File(dir);
        if (file.isDirectory())
        {
            LogUtil.methodEnd("false");
            return ret;
        }
        if (!directory.exists() && !directory.mkdirs())
        {
            LogUtil.methodEnd("false");
            return ret;
        }

        try
        {
            outputStream = new FileOutputStream(new File(fileName));

            byte[] buff = new byte[1024];
            int length  = 0;

            // read returns -1 at the end of the stream; a zero-length read simply writes nothing.
            while ((length = inputStream.read(buff)) >= 0)
            {
                outputStream.write(buff, 0, length);
            }

            outputStream.flush();
            // getFD().sync forces the bytes to storage, so a version file or an archive is
            // complete on disk when true is returned.
            outputStream.getFD().sync();
            ret = true;
        }
        catch (IOException e)
        {
            LogUtil.printStackTrace(e);
        }
        finally
        {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
        }

        LogUtil.methodEnd(String.valueOf(ret));
        return ret;
    }


    /**
     * Returns null when the name is invalid or the file cannot be opened (FileNotFoundException is
     * an IOException); the caller owns the returned stream and must close it.
     */
    static InputStream readFile(String fileName)
    {
        LogUtil.methodStart("");

        if (!Util.isStringValid(fileName))
        {
            LogUtil.methodEnd("null");
            return null;
        }

        InputStream inputStream = null;

        try
        {
            File file = new File(fileName);
            inputStream = new FileInputStream(file);
        }
        catch (IOException e)
        {
            LogUtil.printStackTrace(e);
        }

        LogUtil.methodEnd("");
        return inputStream;
    }


    /**
     * Removes a file or a whole directory tree. A missing path or an invalid name does nothing,
     * and failed deletes are ignored.
     */
    static void deleteFiles(String filesDir)
    {
        LogUtil.methodStart("");

        if (!Util.isStringValid(filesDir))
        {
            LogUtil.methodEnd("");
            return;
        }
        File directory = new File(filesDir);
        deleteFilesRecursive(directory);
        LogUtil.methodEnd("");
    }

    private static void deleteFilesRecursive(File file)
    {
        LogUtil.methodStart("");

        if (!file.exists())
        {
            LogUtil.methodEnd("");
            return;
        }

        if (file.isFile())
        {
            file.delete();
        }
        else if (file.isDirectory())
        {
            // Children are removed first because File.delete fails on a non-empty directory.
            // listFiles returns null on an I/O error, and in that case the directory delete is
            // still attempted.
            File[] files = file.listFiles();

            if (files != null)
            {
                for (File f : files)
                {
                    deleteFilesRecursive(f);
                }
            }
            file.delete();
        }

        LogUtil.methodEnd("");
    }


    /**
     * Reads the whole stream as UTF-8 text and parses it as a JSON object, returning null on a
     * read or parse failure. A non-null stream is closed here on every path.
     */
    static JSONObject readJson(InputStream inputStream)
    {
        LogUtil.methodStart("");
        InputStreamReader inputStreamReader = null;
        JSONObject jsonObject = null;

        if (inputStream == null)
        {
            LogUtil.methodEnd("null");
            return null;
        }

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            }
            else
            {
                inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            }

            char[] buff = new char[1024];
            StringBuilder builder = new StringBuilder();

            int ret = 0;
            // The loop runs while read returns a positive count; -1 marks the end.
            while ((ret = inputStreamReader.read(buff)) > 0)
            {
                builder.append(buff, 0, ret);
            }

            jsonObject = new JSONObject(builder.toString());
        }
        catch (IOException | JSONException e)
        {
            LogUtil.printStackTrace(e);
        }
        finally
        {
            closeQuietly(inputStream);
            closeQuietly(inputStreamReader);
        }

        LogUtil.methodEnd("jsonObject:" + jsonObject);
        return jsonObject;
    }


    /**
     * Calls download up to retryCnt times and stops at the first stream obtained; with 3, for
     * example, it makes at most three connections. It returns null only for an invalid URL, and
     * throws IOException when every attempt fails or when retryCnt is zero or less.
     */
    static InputStream downloadUrl(String strUrl, int connectionTimeout, int readTimeout, int retryCnt) throws IOException
    {
        LogUtil.methodStart("url:" + strUrl);
        InputStream inputStream = null;

        if (!Util.isStringValid(strUrl))
        {
            LogUtil.methodEnd("null");
            return null;
        }

        for (int i = 0; i < retryCnt; i++)
        {
            inputStream = ButtonImageUtil.download(strUrl, connectionTimeout, readTimeout);

            if (inputStream == null)
            {
                continue;
            }
            else
            {
                break;
            }
        }

        if (inputStream == null)
        {
            throw new IOException();
        }

        LogUtil.methodEnd("");
        return inputStream;
    }


    /**
     * Opens a GET connection with the given millisecond timeouts and returns its body stream. It
     * returns null on any IOException, including an error HTTP status, because getInputStream
     * throws in that case. The connection is disconnected only on failure; on success it stays
     * open under the returned stream.
     */
    private static InputStream download(String strUrl, int connTimeout, int readTimeout)
    {
        LogUtil.methodStart("url:" + strUrl);
        InputStream inputStream = null;
        HttpURLConnection conn = null;

        if (!Util.isStringValid(strUrl))
        {
            LogUtil.methodEnd("null");
            return null;
        }

        try
        {
            URL url = new URL(strUrl);

            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connTimeout);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            inputStream = conn.getInputStream();
        }
        catch (IOException e)
        {
            LogUtil.printStackTrace(e);
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        LogUtil.methodEnd("");
        return inputStream;
    }


    /**
     * Returns the SHA-256 of the file as lowercase hex, or null when the name is invalid, the file
     * cannot be opened, or reading fails.
     */
    static String getFileHash(String fileName)
    {
        LogUtil.methodStart("fileName:" + fileName);
        String hash         = null;
        InputStream inputstream   = null;

        if (!Util.isStringValid(fileName))
        {
            LogUtil.methodEnd("null");
            return null;
        }

        try
        {
            inputstream = readFile(fileName);

            if (inputstream != null)
            {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buff = new byte[8192];
                int len = 0;

                while ((len = inputstream.read(buff)) > 0)
                {
                    digest.update(buff, 0, len);
                }

                byte[] hashByte = digest.digest();
                // BigInteger drops leading zero bytes, so the hex is left-padded with spaces to 64
                // characters and the spaces are turned into zeros. A digest starting with bytes
                // 0x00 0x1f therefore yields "001f..." rather than "1f...".
                hash = String.format("%64s", new BigInteger(1, hashByte).toString(16)).replace(' ', '0');
            }
            else
            {
                LogUtil.methodEnd("null");
                return  null;
            }
        }
        catch (NoSuchAlgorithmException | IOException e)
        {
            LogUtil.e(e.getMessage());
        }
        finally
        {
            closeQuietly(inputstream);
        }

        LogUtil.methodEnd("hash:" + hash);
        return hash;
    }


    /**
     * Streams each entry of the archive into targetDir at the entry's relative path, creating
     * parent directories; directory entries come into being only through the files inside them.
     * Throws SecurityException if an entry resolves outside targetDir, and IOException on read or
     * write errors; files written before the failure remain on disk.
     */
    static boolean unzipAndStoreFile(InputStream zipFileInputStream, String targetDir) throws IOException, SecurityException
    {
        LogUtil.methodStart("targetDir:" + targetDir);
        if (zipFileInputStream == null || !Util.isStringValid(targetDir))
        {
            LogUtil.methodEnd("false");
            return false;
        }

        int size;
        String targetDirCanonicalPath;
        String zipFileEntryCanonicalPath;
        byte[] buffer = new byte[1024];
        ZipInputStream zipInputStream = new ZipInputStream(zipFileInputStream);

        try
        {
            ZipEntry zipFileEntry = null;

            while ((zipFileEntry = zipInputStream.getNextEntry()) != null)
            {
                File fileInTargetDir = new File(targetDir + "/" + zipFileEntry.getName());

                // Canonical paths resolve ".." and symbolic links, so an entry named "../x"
                // resolves to the parent of targetDir and is rejected.
                targetDirCanonicalPath = new File(targetDir).getCanonicalPath();
                zipFileEntryCanonicalPath = fileInTargetDir.getCanonicalPath();

                if(!checkZipPathTraversal(targetDirCanonicalPath, zipFileEntryCanonicalPath))
                {
                    throw new SecurityException();
                }

                if (!zipFileEntry.isDirectory())
                {
                    String dir = fileInTargetDir.getParent();
                    if (dir != null)
                    {
                        File directory = new File(dir);
                        if (!directory.exists() && !directory.mkdirs())
                        {
                            LogUtil.methodEnd("false");
                            return false;
                        }
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(fileInTargetDir);

                    try
                    {
                        // zipInputStream.read returns only the current entry's bytes and -1 at the
                        // entry's end, so each file receives exactly its own content.
                        while ((size = zipInputStream.read(buffer)) != -1)
                        {
                            fileOutputStream.write(buffer, 0, size);
                        }
                    }
                    finally
                    {
                        closeQuietly(fileOutputStream);
                    }

                }
            }
            zipInputStream.closeEntry();
        }
        finally
        {
            closeQuietly(zipInputStream);
        }

        LogUtil.methodEnd("true");
        return true;
    }

    /**
     * Accepts only the target directory itself or paths below it. The separator is appended before
     * the prefix test, so a sibling such as /data/rootX does not pass as inside /data/root.
     */
    static boolean checkZipPathTraversal(String targetDirCanonicalPath, String zipFileEntryCanonicalPath)
    {
        boolean ret = true;

        // The entry must be the target directory itself or lie inside it
        if (!zipFileEntryCanonicalPath.equals(targetDirCanonicalPath)
                && !zipFileEntryCanonicalPath.startsWith(targetDirCanonicalPath + File.separator))
        {
            LogUtil.e("ZipPathTraversal error. targetDirCanonicalPath:" + targetDirCanonicalPath + ", zipFileEntryCanonicalPath:" + zipFileEntryCanonicalPath);
            ret = false;
        }

        return ret;
    }

    /**
     * Closes a resource that may be null and ignores IOException, so it can be called in finally
     * blocks without changing an earlier result.
     */
    static void closeQuietly(Closeable closeable)
    {
        LogUtil.methodStart("");

        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                // Ignore
            }
        }

        LogUtil.methodEnd("");
    }
}
