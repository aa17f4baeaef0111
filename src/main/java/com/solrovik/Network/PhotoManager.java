package com.solrovik.Network;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageButton;

import com.solrovik.SolroVik;

import java.io.File;
import java.io.FileInputStream;

/**
 * Photo lookup in three tiers: an in-memory LRU, then a file in the app's own external pictures
 * folder, then a DownloadManager download into that folder.
 */
public class PhotoManager{

  private static PhotoManager instance;
  /**
   * This is the same folder that downloadFile targets. The app may download into it and read it
   * back without storage permissions.
   */
  public File direct = SolroVik.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

  private PhotoManager(){
    if (!direct.exists()) {
      direct.mkdirs();
    }
    // Sizes are counted in KB. For example, a 64 MB heap gives 65536 KB and a 4096 KB cache.
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 16;
    mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache size will be measured in kilobytes rather than
            // number of items.
            return bitmap.getByteCount() / 1024;
        }
    };
  }

  /**
   * The instance is created lazily on the first call, with no locking.
   */
  public static PhotoManager getManager(){
    if (instance == null)
      instance = new PhotoManager();
    return instance;
  }
  private LruCache<String, Bitmap> mMemoryCache;

  public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
    // The first bitmap stored for a key is kept; later puts for that key are ignored.
    if (getBitmapFromMemCache(key) == null) {
      mMemoryCache.put(key, bitmap);
    }
  }

  public Bitmap getBitmapFromMemCache(String key) {
    return mMemoryCache.get(key);
  }

  /**
   * A cache hit is shown at once. A miss decodes or downloads the photo on a background task.
   */
  public void loadBitmap(String photoUrl, ImageButton imageButton) {
    final Bitmap bm = getBitmapFromMemCache(photoUrl);
    if (bm != null) {
      imageButton.setImageBitmap(bm);
    } else {
      final BitmapWorkerTask task = new BitmapWorkerTask();
      task.execute(new Data(imageButton, photoUrl));
    }
  }

  /**
   * Example: a 1000x800 image with 200x200 requested gives ratios 4 and 5, so 4 is used, giving
   * 250x200. The decoder rounds other values down to a power of two.
   */
  public static int calculateInSampleSize(
        BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

      // Calculate ratios of height and width to requested height and
      // width
      final int heightRatio = Math.round((float) height / (float) reqHeight);
      final int widthRatio = Math.round((float) width / (float) reqWidth);

      // Choose the smallest ratio as inSampleSize value, this will guarantee
      // a final image with both dimensions larger than or equal to the
      // requested height and width.
      inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    }
    return inSampleSize;
  }

  /**
   * The last path segment is the filename, so URLs ending in the same segment share one file.
   */
  private String getPhotoName(String url){
    String[] split = url.split("/");
    return split[split.length-1];
  }

  private void downloadFile(String photoUrl) {
    if (photoUrl != null) {
      DownloadManager mgr = (DownloadManager) SolroVik.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
      Uri downloadUri = Uri.parse(photoUrl);
      DownloadManager.Request request = new DownloadManager.Request(
          downloadUri);
      // Downloads run over Wi-Fi or mobile data, but not while roaming.
      request.setAllowedNetworkTypes(
          DownloadManager.Request.NETWORK_WIFI
              | DownloadManager.Request.NETWORK_MOBILE)
          .setAllowedOverRoaming(false)
          .setDestinationUri(Uri.fromFile(new File(direct, getPhotoName(photoUrl))));
      mgr.enqueue(request);
    }
  }

  class Data{
    public ImageButton imageButton;
    public String photoUrl;
    public Data(ImageButton imageButton, String photoUrl){
      this.imageButton = imageButton;
      this.photoUrl = photoUrl;
    }
  }

  private Bitmap getImage(String photoUrl){
    Bitmap bm = null;
    File file = new File(direct.getPath() + "/" + getPhotoName(photoUrl));
    boolean exists = file.exists();
    if (exists) {

      FileInputStream fis = null;
      try {
        String filename = file.getAbsolutePath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        options.inSampleSize = calculateInSampleSize(options, 200, 200);
        options.inJustDecodeBounds = false;

        // Returns null for a file that is still incomplete or cannot be decoded, so the polling
        // loop tries again.
        bm = BitmapFactory.decodeFile(filename, options);
      } catch (Exception e) {
        Log.wtf("SolroVik",e);
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (Exception e) {

          }
        }
      }
    }
    return bm;
  }

  class BitmapWorkerTask extends AsyncTask<Data, Void, Bitmap> {
    private ImageButton imageButton;

    @Override
    protected Bitmap doInBackground(Data... params) {
      Data data = params[0];
      String photoUrl = data.photoUrl;
      imageButton = data.imageButton;

      Bitmap bm = getImage(photoUrl);
      if(bm == null){
        downloadFile(photoUrl);
      }
      int count = 0;
      // Polls every 500 ms, up to 100 times (about 50 s), for the download to land. After that the
      // result stays null.
      while (bm == null && count < 100){
        try {
          Thread.sleep(500);
        }
        catch (Exception e){
          //do nothing;
        }
        bm = getImage(photoUrl);
        count++;
      }
      if(bm != null){
        addBitmapToMemoryCache(photoUrl, bm);
      }
      return bm;
    }
    @Override
    protected void onPostExecute(Bitmap result) {
      // result may be null after the timeout, which clears the button's image.
      imageButton.setImageBitmap(result);
    }
  }
}
