/*
 * Decides at startup whether the app may run by checking that the main expansion file for the
 * installed version code exists and carries a valid RSA signature. If the check fails, it starts
 * ObbDownloaderService and opens ObbDownloaderActivity, which later reports back through
 * onObbDownloaded or onObbDownloadCanceled. The handler given to start is kept in a field so those
 * callbacks can reach it, and the static instance is how the activity finds this runner, so start
 * must run before either callback.
 */
package com.raltevik.crt.ext.obb;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.raltevik.crt.ext.AppDialog;
import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.AppRunner;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

public class ObbAppRunner implements AppRunner
{
    /**
     * Holds the most recently constructed runner; ObbDownloaderActivity checks it for null and
     * calls the download callbacks on it.
     */
    public  static ObbAppRunner instance = null;

    private final AppGlue       _activity;
    /**
     * Assigned only in start; both download callbacks dereference it, so they must not be called
     * before start.
     */
    private AppRunner.Handler   _handler;

    public ObbAppRunner(AppGlue activity)
    {
        _activity = activity;
        instance  = this;
    }

    // Call this function from ObbDownloaderActivity to notify the result of obb download.
    void onObbDownloaded()      { _handler.onAllow(); }
    void onObbDownloadCanceled(){ _handler.onVeto(); }

    /**
     * Expects the file to be signed data followed by a signature exactly as long as the key
     * modulus in bytes; the signed content is that data followed by the file name. Returns false
     * when the file is too short, and throws on key or read errors.
     */
    private boolean _verifyObbSignature(File obbFile) throws Exception
    {
        // Retrieve obb signature public key and convert it to bytes for further verification.
        String obbSignerPublicKeyBase64 = AppDialog.getResourceString("obb_signer_public_key");
        byte[] encodedPublicKey = Base64.decode( obbSignerPublicKeyBase64, Base64.DEFAULT);

        KeyFactory        keyFactory    = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
        RSAPublicKey       publicKey     = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);

        // Determine 'n' value of RSA algorithm, it'll be used to calculate signature's size.
        int signatureSize = publicKey.getModulus().bitLength() / 8;

        // For example, a 2048-bit modulus gives a 256-byte signature, so a 10,000,000-byte file
        // has 9,999,744 bytes of signed data; the file length is cast to int here.
        int dataLenToSign = (int)obbFile.length() - signatureSize;
        // A file shorter than the signature cannot hold one, so it is rejected without reading.
        if( dataLenToSign < 0 ) return false;

        Signature signature = Signature.getInstance( "SHA1withRSA" );
        signature.initVerify(publicKey);

        // Data is fed to the verifier in 1 MiB chunks so the whole file is never held in memory.
        byte[] buffer = new byte[1048576];
        // Let's read the signature from the end of the obb file.
        byte[] sigBytes = new byte[signatureSize];

        RandomAccessFile raFile = new RandomAccessFile(obbFile, "r");
        try {
            while( dataLenToSign > 0 ){
                // Capping each read at the remaining data length makes the loop stop exactly where
                // the signature begins.
                int toRead = Math.min(dataLenToSign, buffer.length);
                int read = raFile.read(buffer, 0, toRead);
                if( read == -1 ) throw new Exception("File cannot be read!");

                signature.update(buffer, 0, read);
                dataLenToSign -= read;
            }

            // Continues from the position the loop left, so this reads the trailing signatureSize
            // bytes.
            int read = raFile.read(sigBytes);
            if( read == -1) throw new Exception("File cannot be read!");

        } finally {
            raFile.close();
        }

        // The file name is appended after the data, so the same bytes under another name fail
        // verification; getBytes uses the platform default charset.
        byte[] fileName = obbFile.getName().getBytes();
        signature.update(fileName);
        return signature.verify(sigBytes);
    }

    /**
     * Builds the expected path from the package's version code through Helpers. A missing file
     * yields false, while a verification exception is rethrown unchecked rather than treated as
     * invalid.
     */
    private boolean _isObbFileValid(boolean mainFile)
    {
        int versionCode;
        try {
            PackageManager pm = _activity.getPackageManager();
            PackageInfo    pi = pm.getPackageInfo(_activity.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        String obbName = Helpers.getExpansionAPKFileName(_activity, mainFile, versionCode);
        String obbPath = Helpers.generateSaveFileName(_activity, obbName);

        boolean verifySuccess = false;
        File    obbFile = new File(obbPath);

        if( obbFile.exists() ) {
            try {
                verifySuccess = _verifyObbSignature(obbFile);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return verifySuccess;
    }

    @Override
    public void start(AppRunner.Handler handler)
    {
        _handler = handler;
        // A valid main file skips any download and allows the app straight away.
        if (!_isObbFileValid(true)) {
            Intent intentDownload = new Intent(_activity, ObbDownloaderActivity.class);
            intentDownload.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This pending intent lets the download service reopen the downloader activity, for
            // example from its notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(_activity, 0, intentDownload, PendingIntent.FLAG_UPDATE_CURRENT);

            int startResult;
            try {
                startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                    _activity, pendingIntent, ObbDownloaderService.class);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }

            // When the library reports no download is needed, the file in place failed
            // verification, so the app is vetoed below.
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                Intent intent = new Intent(_activity, ObbDownloaderActivity.class);
                _activity.startActivity(intent);
                
                // Now we have passed the ownership of '_handler' to ObbDownloaderActivity. 
                // We'll get the result of downloading from that activity by calling 
                // either 'onObbDownloaded' or 'onObbDownloadCanceled' function.
                return;
            }
            handler.onVeto();
            return;
        }
        handler.onAllow();
    }
}
