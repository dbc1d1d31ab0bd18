/*
 * Decides which button image set to show and refreshes that set in the background. getImageButton
 * builds the paths and server URL from the run mode. It then compares the version recorded in
 * latest_version.json under the app's files directory with the bundled asset version, and returns
 * an ImageButton pointing at the newer set. Next it starts at most one worker thread, which reads
 * the server's latest_version.json; when the server version is newer than the one just chosen, the
 * worker downloads a<version>.zip, checks its SHA-256, unpacks it and records the new version. The
 * returned object reflects only what was on disk before the update, so a new set appears on a
 * later call. Two locks guard the running flag and the local version file, which the caller and
 * the worker share.
 */
package com.lanretix.android.lola.client.button;

import android.content.Context;
import android.os.Build;

import com.lanretix.android.lola.auIdLoginLOLa;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonImage
{
    /**
     * Single shared instance, so every caller shares the paths, versions and running flag below.
     */
    private static final ButtonImage instance = new ButtonImage();

    private       String  mDataRootDir;
    private       String  mDataDownloadDir;
    /**
     * Path of the local version file; the caller's thread reads it and the worker rewrites it,
     * both under latestVersionJsonLock.
     */
    private       String  mDataLatestVersionJson;
    /**
     * Version chosen by the last getLatestButtonImagePath call; the worker compares the server
     * version against it, and writes it back if recording the new version fails.
     */
    private       String  mLocalButtonVersion;
    private       String  mImageButtonServerUrl;
    /**
     * Server version and hash are set by downloadLatestVersionJson and read later by the same
     * worker.
     */
    private       String  mServerButtonVersion;
    private       String  mServerButtonSha256;
    /**
     * True while a worker runs between updateImageButton and finishUpdateButtonImage; it is read
     * and written only under updateRunningLock.
     */
    private       boolean mIsUpdateRunning;

    private final Object  updateRunningLock       = new Object();
    private final Object  latestVersionJsonLock   = new Object();


    public static synchronized ButtonImage getInstance()
    {
        return instance;
    }


    /**
     * Must run before the read and the update, because every path and URL they use is built here.
     * The download dir sits inside the root dir, so clearing it leaves the unpacked sets in place.
     */
    private void prepareEnv(Context context, String runMode)
    {
        LogUtil.methodStart("");
        String filesDir = context.getFilesDir().getAbsolutePath();

        mDataRootDir         = filesDir + "/com_lanretix_android_lola";
        mDataDownloadDir     = filesDir + "/com_lanretix_android_lola/download";
        mDataLatestVersionJson = mDataRootDir + "/latest_version.json";

        // A null lookup for this run mode falls back to a fixed default server URL. File names are
        // appended to this URL directly, so it is expected to end with a slash.
        Object object = Util.getValueFromServerEnv(ButtonImageConstants.IMAGE_BUTTON_SERVER_URL_LIST, runMode);

        if (object == null)
        {
            mImageButtonServerUrl = "https://button-server.example/res/LOLa/resources/Android/";
        }
        else
        {
            mImageButtonServerUrl = String.valueOf(object);
        }

        LogUtil.methodEnd("");
    }

    public auIdLoginLOLa.ImageButton getImageButton(Context context, String runMode)
    {
        LogUtil.methodStart("");

        // Without a context or a valid run mode no paths can be built, so the bundled asset set is
        // returned and no update is started.
        if (context == null || !Util.isStringValid(runMode))
        {
            LogUtil.methodEnd("error");
            return createReturnObject(auIdLoginLOLa.ImageButton.PATH_TYPE_ASSETS, "a" + "000001", "000001");
        }

        prepareEnv(context, runMode);

        // The result is taken before the update starts, so it never reflects files downloaded by
        // this call's worker.
        auIdLoginLOLa.ImageButton imageButton = getLatestButtonImagePath();
        updateImageButton();
        LogUtil.methodEnd("");
        return imageButton;
    }

    /***********************************************************************************************
     * Get latest image button path
     * Step 1
     **********************************************************************************************/
    private auIdLoginLOLa.ImageButton getLatestButtonImagePath()
    {
        LogUtil.methodStart("");
        // Version of the set bundled in assets; the local data version is compared against it as a
        // string.
        String localAssetButtonVersion = "000001";
        String localDataButtonVersion;

        // Locked so the read never sees a rewrite by the worker that is only half done.
        synchronized (latestVersionJsonLock)
        {
            localDataButtonVersion = readButtonVersion();
        }

        // String compareTo orders fixed-width, zero-padded versions numerically. A data version of
        // "000002" beats "000001" and gives the data path a000002. An empty result (no file, bad
        // JSON or a missing key), or a version of "000001" or lower, falls back to assets.
        if(localDataButtonVersion.equals("") || localDataButtonVersion.compareTo(localAssetButtonVersion) <= 0)
        {
            LogUtil.methodEnd("[ASSETS] assets/version:" + localAssetButtonVersion + ", data/version:" + localDataButtonVersion);
            mLocalButtonVersion = localAssetButtonVersion;
            return createReturnObject(auIdLoginLOLa.ImageButton.PATH_TYPE_ASSETS, "a" + mLocalButtonVersion, mLocalButtonVersion);
        }
        else
        {
            LogUtil.methodEnd("[DATA] assets/version:" + localAssetButtonVersion + ", data/version:" + localDataButtonVersion);
            mLocalButtonVersion = localDataButtonVersion;
            return createReturnObject(auIdLoginLOLa.ImageButton.PATH_TYPE_DATA, "a" + mLocalButtonVersion, mLocalButtonVersion);

        }
    }


    /**
     * Returns the button_version recorded in the local version file, or an empty string when the
     * file cannot be opened or parsed or lacks the key; readJson closes the stream once it is
     * handed over.
     */
    private String readButtonVersion()
    {
        LogUtil.methodStart("");
        InputStream inputStream = null;
        JSONObject jsonObject;
        String version = "";

        inputStream = ButtonImageUtil.readFile(mDataLatestVersionJson);

        if(inputStream == null)
        {
            LogUtil.methodEnd("");
            return version;
        }

        jsonObject = ButtonImageUtil.readJson(inputStream);
        if (jsonObject == null)
        {
            LogUtil.methodEnd("");
            return version;
        }

        try
        {
            version = jsonObject.getString("button_version");
        }
        catch (JSONException e)
        {
            LogUtil.printStackTrace(e);
            version = "";
        }
        finally
        {
            ButtonImageUtil.closeQuietly(inputStream);
        }

        LogUtil.methodEnd("version:" + version);
        return version;
    }


    /**
     * path is "com_lanretix_android_lola/" plus the given name, e.g. (2, "a000002", "000002") gives
     * path "com_lanretix_android_lola/a000002" with pathType 2.
     */
    private auIdLoginLOLa.ImageButton createReturnObject(int pathType, String buttonDirName, String buttonImageVersion)
    {
        LogUtil.methodStart("");

        auIdLoginLOLa.ImageButton imageButton = new auIdLoginLOLa.ImageButton();
        imageButton.path        = "com_lanretix_android_lola" + "/" + buttonDirName;
        imageButton.pathType    = pathType;
        imageButton.version     = buttonImageVersion;
        LogUtil.methodEnd("imageButtonPath:" + imageButton.path + ", pathType:" + imageButton.pathType);
        return imageButton;
    }


    /***********************************************************************************************
     * Update image button
     * Step 2
     **********************************************************************************************/
    private void updateImageButton()
    {
        LogUtil.methodStart("");

        // The check and the set happen in one locked block, so two concurrent calls cannot both
        // start a worker; a call made while a worker runs just returns.
        synchronized (updateRunningLock)
        {
            if (mIsUpdateRunning)
            {
                LogUtil.methodEnd("RESULT_ALREADY_STARTED");
                return;
            }
            mIsUpdateRunning = true;
        }

        Thread thread = new Thread(() ->
        {
            // Clears leftovers from an earlier run before anything is downloaded.
            ButtonImageUtil.deleteFiles(mDataDownloadDir);

            // Get latest version json
            if(!downloadLatestVersionJson())
            {
                LogUtil.i("downloadLatestVersionJson failed");
                // Every exit from the worker must call finishUpdateButtonImage, or
                // mIsUpdateRunning stays true and no later update can start.
                finishUpdateButtonImage();
                return;
            }

            // Check whether the serverVersion is later than localVersion
            if(mServerButtonVersion.compareTo(mLocalButtonVersion) <= 0)
            {
                LogUtil.i("localVersion >= serverVersion");
                finishUpdateButtonImage();
                return;
            }

            downloadImageButtonZip();
            finishUpdateButtonImage();
        });
        thread.start();

        LogUtil.methodEnd("");
    }


    /***********************************************************************************************
     * Download latest image version json
     * Step 2-1
     **********************************************************************************************/
    private boolean downloadLatestVersionJson()
    {
        LogUtil.methodStart("");
        // downloadUrl gets 2000 ms connect and read timeouts and three attempts, and throws
        // IOException when all of them fail; that exception is caught below and leaves ret false.
        String strUrl           = mImageButtonServerUrl + "latest_version.json";
        JSONObject jsonObject;
        boolean ret             = false;
        InputStream inputStream = null;

        try
        {
            inputStream = ButtonImageUtil.downloadUrl(strUrl, 2000, 2000, 3);
            if(inputStream == null)
            {
                LogUtil.methodEnd(String.valueOf(ret));
                return ret;
            }

            jsonObject = ButtonImageUtil.readJson(inputStream);
            if(jsonObject == null)
            {
                LogUtil.methodEnd(String.valueOf(ret));
                return ret;
            }

            // Both keys must be present; a missing one throws JSONException, leaves ret false and
            // so stops the update. If only the hash key is missing, the version field has already
            // been overwritten by then.
            mServerButtonVersion = jsonObject.getString("button_version");
            mServerButtonSha256  = jsonObject.getString("button_sha256");
            ret = true;
        }
        catch (IOException | JSONException e)
        {
            LogUtil.printStackTrace(e);
        }
        finally
        {
            ButtonImageUtil.closeQuietly(inputStream);
        }

        LogUtil.methodEnd(String.valueOf(ret));
        return ret;
    }


    /***********************************************************************************************
     * Download latest image button zip file
     * Step 2-2
     **********************************************************************************************/
    private void downloadImageButtonZip()
    {
        LogUtil.methodStart("");
        // For server version 000003 this fetches a000003.zip into the download dir. The archive is
        // unpacked into the root dir, and differenceUnzipDir names the a000003 folder it is
        // expected to create, which is used only for removal on failure.
        String strUrl = mImageButtonServerUrl + "a" + mServerButtonVersion + ".zip";
        String differenceZipFileName = mDataDownloadDir + "/" + "a" + mServerButtonVersion + ".zip";
        String differenceUnzipDir = mDataRootDir + "/" + "a" + mServerButtonVersion;
        InputStream inputStream = null;

        // Pass 0 downloads and verifies the archive. Pass 1 is reached only after a hash mismatch;
        // it closes the stream and returns, so a mismatched archive is never unpacked and is not
        // fetched again in this run.
        for (int tryCount = 0; tryCount < 2; tryCount++)
        {
            if (tryCount < 1)
            {
                try
                {
                    inputStream = ButtonImageUtil.downloadUrl(strUrl, 2000, 2000, 3);

                    // writeFile closes the download stream on every path once it receives it.
                    if (ButtonImageUtil.writeFile(inputStream, differenceZipFileName) == false)
                    {
                        LogUtil.methodEnd(String.valueOf(false));
                        return;
                    }

                    // Verify the downloaded zip file against the server hash
                    String fileHash = ButtonImageUtil.getFileHash(differenceZipFileName);
                    // The hashes are compared with equals, so the server value must match
                    // getFileHash's lowercase 64-digit hex form exactly; a null hash from an
                    // unreadable file counts as a mismatch.
                    if (fileHash == null || !fileHash.equals(mServerButtonSha256))
                    {
                        // hash unmatched
                        LogUtil.methodEnd("hash unmatched: server hash=" + mServerButtonSha256 + ", calc hash=" + fileHash);
                        ButtonImageUtil.deleteFiles(differenceZipFileName);
                        continue;
                    }
                }
                catch (IOException | SecurityException e)
                {
                    // A download that failed on every attempt ends the update without touching the
                    // installed set.
                    LogUtil.printStackTrace(e);
                    LogUtil.methodEnd("");
                    return;
                }
                finally
                {
                    ButtonImageUtil.closeQuietly(inputStream);
                }
            }

            if (tryCount == 1)
            {
                ButtonImageUtil.closeQuietly(inputStream);
                return;
            }

            // The downloaded zip file is verified.
            try
            {
                // Reopens the verified archive from disk for unpacking.
                inputStream = ButtonImageUtil.readFile(differenceZipFileName);

                if (inputStream == null)
                {
                    LogUtil.methodEnd("");
                    return;
                }

                // Unpacks into the root dir; unzipAndStoreFile throws SecurityException for an
                // entry that would land outside that dir, and the exception is caught below.
                if(!ButtonImageUtil.unzipAndStoreFile(inputStream, mDataRootDir))
                {
                    LogUtil.methodEnd("");
                    return;
                }

                boolean writeButtonVersionResult;
                // The version file is rewritten under the same lock the reader uses. If writing
                // the new version fails, the file is removed and the old local version is written
                // back. If that also fails, the file stays deleted, so the next read returns empty
                // and falls back to assets.
                synchronized (latestVersionJsonLock)
                {
                    writeButtonVersionResult = writeButtonVersion(mServerButtonVersion, mDataLatestVersionJson);

                    if(!writeButtonVersionResult)
                    {
                        ButtonImageUtil.deleteFiles(mDataLatestVersionJson);

                        // Roll back to the local version
                        if(!writeButtonVersion(mLocalButtonVersion, mDataLatestVersionJson))
                        {
                            ButtonImageUtil.deleteFiles(mDataLatestVersionJson);
                        }
                    }
                }

                if(!writeButtonVersionResult)
                {
                    // The new version was not recorded, so the unpacked folder is removed to keep
                    // the files on disk consistent with the version file.
                    ButtonImageUtil.deleteFiles(differenceUnzipDir);
                    LogUtil.methodEnd(String.valueOf(false));
                    return;
                }
            }
            catch (IOException | SecurityException e)
            {
                LogUtil.printStackTrace(e);
                LogUtil.methodEnd("");
                return;
            }
            finally
            {
                ButtonImageUtil.closeQuietly(inputStream);
            }

            // Success path; a verified archive is processed once and the loop ends here.
            return;
        }
    }


    /**
     * Writes {"button_version": version} as UTF-8 to the given file, replacing its contents.
     * Returns false on an invalid argument or a failed write.
     */
    private boolean writeButtonVersion(String version, String versionJsonFile)
    {
        LogUtil.methodStart("");
        JSONObject jsonObject;
        InputStream inputStream = null;
        boolean result          = false;

        if(!Util.isStringValid(version) || !Util.isStringValid(versionJsonFile))
        {
            LogUtil.methodEnd(String.valueOf(result));
            return result;
        }

        jsonObject = new JSONObject();

        try
        {
            jsonObject.put("button_version", version);

            // StandardCharsets is used from KitKat on; older levels name the charset as a string,
            // which is why UnsupportedEncodingException is caught.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                inputStream = new ByteArrayInputStream(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                inputStream = new ByteArrayInputStream(jsonObject.toString().getBytes("UTF-8"));
            }
            if(!ButtonImageUtil.writeFile(inputStream, versionJsonFile))
            {
                LogUtil.methodEnd(String.valueOf(result));
                return result;
            }
        }
        catch (JSONException | UnsupportedEncodingException e)
        {
            LogUtil.printStackTrace(e);
            return result;
        }
        finally
        {
            ButtonImageUtil.closeQuietly(inputStream);
        }

        LogUtil.methodEnd("true");
        return true;
    }



    /***********************************************************************************************
     * Update status after image button update finished.
     * Step 3
     **********************************************************************************************/
    private void finishUpdateButtonImage()
    {
        // Runs on every exit from the worker; it deletes the downloaded zip and clears the flag so
        // that the next getImageButton can start a new update.
        LogUtil.methodStart("");
        // Delete download temporary files.
        ButtonImageUtil.deleteFiles(mDataDownloadDir);

        // Update status.
        synchronized (updateRunningLock)
        {
            mIsUpdateRunning = false;
        }
        LogUtil.methodEnd("");
    }

}
