/*
 * Fetches an image from a URL in the background, decodes it downsampled toward a requested size,
 * passes it to Utils.saveToInternalStorage, then shows and reports it. The stream is opened twice:
 * once to read only the image bounds and once to decode with a sample size derived from them.
 */
package com.obberex.mhc.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obberex.mhc.MHCAsyncTask;
import com.obberex.mhc.widgets.AspectRatioImageView;

import java.io.InputStream;

public class FetchServerSideImage extends MHCAsyncTask {
    private static final String TAG = "FetchServerSideImage";
    String imageURL;
    AspectRatioImageView imgView;
    Bitmap bm;
    /**
     * A positive width wins over height; doInBackground fills in the missing dimension from the
     * image's aspect ratio.
     */
    int reqWidthPx = 0, reqHeightPx = 0;
    AsyncResponse delegate = null;

    public FetchServerSideImage(Context context, String url,
                                AspectRatioImageView imgv, int width, int height,
                                AsyncResponse response) {
        super(context);
        imageURL = url;
        imgView = imgv;
        reqWidthPx = width;
        reqHeightPx = height;
        delegate = response;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            InputStream is = MhcWebService.openInputStreamForImageDownload(imageURL);
            if (is == null)
                return false;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and returns
            // no bitmap, so the consumed stream is closed and reopened for the real decode.
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            int height = options.outHeight;
            int width = options.outWidth;

            // Example: a 2000x1000 image with reqWidthPx 500 gives ratio 4 and reqHeightPx 250;
            // with neither given, the native size is used.
            if (reqWidthPx > 0) {
                float ratio = (float) width / reqWidthPx;
                reqHeightPx = (int) (height / ratio);
            } else if (reqHeightPx > 0) {
                float ratio = (float) height / reqHeightPx;
                reqWidthPx = (int) (width / ratio);
            } else {
                reqHeightPx = height;
                reqWidthPx = width;
            }
            options.inSampleSize = UIHelper.calculateInSampleSize(options, reqWidthPx, reqHeightPx);
            options.inJustDecodeBounds = false;
            is = MhcWebService.openInputStreamForImageDownload(imageURL);
            if (is == null)
                return false;
            bm = BitmapFactory.decodeStream(is, null, options);
            is.close();
            // A null decode still returns true, so onPostExecute may set and report a null bitmap.
            if (bm != null) {
                Utils.saveToInternalStorage(mContext, imageURL, bm);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success) {
            if (imgView != null) {
                imgView.setImageBitmap(bm);
                // The view's layout width is set from the target width in pixels.
                imgView.getLayoutParams().width = reqWidthPx;
                imgView.requestLayout();
            }
            if (delegate != null) {
                delegate.processFinish(true, imageURL, bm);
            }
        } else {
            if (delegate != null) {
                delegate.processFinish(false, imageURL, null);
            }
        }
    }

    public interface AsyncResponse {
        void processFinish(boolean status, String url, Bitmap bm);
    }
}
