/*
 * Downloads a PDF or PNG in the background, either into a caller-supplied content URI or into a
 * local file, then reports the outcome. doInBackground picks the destination and fetches the
 * bytes. onPostExecute either hands the result to an AsyncResponse delegate or, without one, opens
 * the document or shows a dialog. The file field is written in the background step and read
 * afterwards, so it is null whenever the URI path was taken.
 */
package com.obberex.mhc.helpers;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.MHCAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadFileTask extends MHCAsyncTask {
    public enum Type {PDF, PNG}
    private static final String TAG = "DownloadFileTask";
    Context context;
    String downloadURL;
    String filename;
    int notificationId;
    /**
     * When non-null, the download goes to this content URI and no local file is created.
     */
    Uri uri;
    Type fileType = Type.PDF;
    AsyncResponse delegate = null;
    /**
     * Set only on the local-file path; onPostExecute uses its nullness to tell which destination
     * was used.
     */
    File file;

    public DownloadFileTask(Context ctx, String url, String filePath, int notifyId,
                            Type fType, AsyncResponse delegate, Uri uri) {
        super(ctx);
        context = ctx;
        downloadURL = url;
        filename = filePath;
        notificationId = notifyId;
        fileType = fType;
        this.delegate = delegate;
        this.uri = uri;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        try {
            if (uri != null) {
                ParcelFileDescriptor pfd = context.getContentResolver().
                        openFileDescriptor(uri, "w");

                FileOutputStream fileOutputStream =
                        new FileOutputStream(pfd.getFileDescriptor());
                // The descriptor is opened in write mode; the nested finally blocks close the
                // stream first and the descriptor after it, even if closing the stream throws.
                try {
                    success = MhcWebService.downloadFileToOutputStream(downloadURL, fileOutputStream);
                } finally {
                    try {
                        fileOutputStream.close();
                    } finally {
                        pfd.close();
                    }
                }
            } else {
                File folder = null;

                // Only PDFs try a "Download" subfolder of the shared Downloads directory; success
                // here just records that a folder was chosen and is overwritten later by the
                // download result.
                if (fileType.equals(Type.PDF)) {
                    try {
                        folder = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS), "Download");
                        if (!folder.exists())
                            folder.mkdirs();
                        if (folder != null)
                            success = true;
                    } catch (Exception exp) {
                        success = false;
                    }
                }
                // PNGs, and PDFs whose public folder threw, go to "mhc-downloads" under the app's
                // internal files directory.
                if (!success) {
                    // store these documents to internal storage
                    File internalFolder = context.getFilesDir();
                    folder = new File(internalFolder, "mhc-downloads");
                    if (!folder.exists())
                        folder.mkdir();
                }
                if (folder == null) {
                    return false;
                }

                // create the file
                file = new File(folder, filename);
                // An existing file of the same name is removed so the download starts from an
                // empty file; a failing createNewFile is only logged.
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (fileType.equals(Type.PDF)) {
                    success = Utils.downloadFile(downloadURL, file, "application/pdf");
                    // After a successful PDF download the file is registered with DownloadManager,
                    // scannable by the media scanner and with a completion notification, using its
                    // name as both title and description.
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                    if (success) {
                        dm.addCompletedDownload(file.getName(), file.getName(), true,
                                "application/pdf",
                                file.getAbsolutePath(), file.length(), true);
                    }

                } else {
                    success = Utils.downloadFile(downloadURL, file, "image/png");
                }
            }
        } catch (Exception exp) {
            // Any exception ends as false, including a null fileType or a failing descriptor open.
            success = false;
            Log.e(TAG, "Exception downloading file", exp);
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        String message;
        // With a delegate, only the callback runs: failure passes a null path, and success passes
        // the file's absolute path or else the URI string.
        if (delegate != null) {
            if (!result) {
                delegate.processFinish(false, downloadURL, null);

            } else {
                delegate.processFinish(true, downloadURL,
                        file != null ? file.getAbsolutePath() : uri.toString());
            }
        } else {
            if (!result) {
                // Without a delegate the context is cast to Activity, so this mode needs an
                // Activity context; the failure dialog is skipped while that Activity is
                // finishing.
                if (context != null && !((Activity) context).isFinishing()) {
                    message = context.getResources().getString(R.string.idcard_not_downloaded);
                    UIHelper.showMessageDialog(context,
                            context.getResources().getString(R.string.file_download), message);
                }
            } else {
                try {
                    if (uri != null) {
                        // A URI destination is opened with ACTION_VIEW as a PDF, whatever fileType
                        // was, and the viewer is granted read permission.
                        Intent target = new Intent();
                        target.setAction(Intent.ACTION_VIEW);
                        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        target.setDataAndType(uri, "application/pdf");
                        context.startActivity(target);
                    } else {
                        String filePath = file.getAbsolutePath();
                        UIHelper.showPDF(context, filePath);
                    }

                } catch (Exception exp) {
                    // If no viewer could be started, the user is still told the file was
                    // downloaded.
                    try {
                        // the file could not be opened; show a dialog stating it was downloaded
                        Log.e(TAG, exp.toString());
                        message = context.getResources().getString(R.string.idcard_downloaded);
                        UIHelper.showMessageDialog(context,
                                context.getResources().getString(R.string.file_download), message);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * filePath is an absolute path on success (the content URI string when downloading to a URI)
     * and null on failure.
     */
    public interface AsyncResponse {
        void processFinish(boolean success, String downloadURL, String filePath);
    }

}
