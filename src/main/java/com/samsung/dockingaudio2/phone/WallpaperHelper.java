/*
 * Loads an image file downsampled to roughly the screen size, and saves or reloads bitmaps as PNG
 * files. prepareWallpaper reads the display size, and getPreview decodes only the image bounds
 * first, then picks a sample size from getResizeCoefficient and decodes the pixels. saveToTempFile
 * and getSavedBitmap write and read back a bitmap at a given path, such as one built by
 * getFullSavedPath.
 */
package com.samsung.dockingaudio2.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.samsung.dockingaudio2.phone.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class WallpaperHelper {
    public static String SCALED_WALLPAPER = "scaledForWallpaper.png";
    public static String SCALED_BACKGROUND = "scaledForBackground.png";

	public static Bitmap prepareWallpaper(Context context, String new_wallpaper_path){

		Bitmap image = null;
		if(context == null){
			return null;
		}

		// This exact path is treated as having no file to decode, so no bitmap is returned.
		if (new_wallpaper_path.equals("drawable/bg")) {
			return null;
		}

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenHeight = display.getHeight();
		int screenWidth = display.getWidth();
		image = getPreview(new_wallpaper_path, screenHeight, screenWidth);

		// A failed or zero-sized decode is reported as null, so callers handle a single failure
		// value.
		if ( null == image || image.getWidth()<=0 || image.getHeight()<=0) {
			return null;
		}

		return image;
	}

    public static String getFullSavedPath(String filename){
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		String dir = extStorageDirectory + "/Android/data/com.samsung.dockingaudio/";
		dir = dir +filename ;
		return dir;
	}

    /**
     * Returns 1, meaning no downsampling, when the image is smaller than the screen in either
     * dimension; otherwise it divides the larger image side by the matching screen side. Example:
     * a 3000x2000 image (height x width) on a 1280x720 screen gives 3000 / 1280 = 2. A negative
     * size gives 0, which the decoder treats as 1.
     */
    private static int getResizeCoefficient(int imgHeight, int imgWidth, int scrHeight, int scrWidth){

        if(imgHeight<0 || imgWidth<0 || scrHeight<0 || scrWidth<0){
            return 0;

        }else if(imgHeight<scrHeight || imgWidth<scrWidth ){
            return 1;
        }else{
            if(imgHeight>imgWidth){
                return imgHeight / scrHeight;
            }else{
                return imgWidth / scrWidth;
            }
        }
    }

    private static Bitmap getPreview(String filePath, int newHeight, int newWidth){
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; they stay
        // -1 when the file cannot be read as an image.
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, dbo);

        if(dbo.outWidth == -1 || dbo.outHeight==-1){
            return null;
        }
        int coef = getResizeCoefficient(dbo.outHeight, dbo.outWidth, newHeight, newWidth);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = coef;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, opt);
        return bitmap;
    }

    public static boolean saveToTempFile(Bitmap imgBitmap, String file_path){

        boolean result = false;

        if(file_path==null || file_path.isEmpty()){
            return false;
        }

        try {
            // A path with no slash makes substring throw, and the generic catch turns that into
            // false.
            int index = file_path.lastIndexOf("/");
            String dir_path = file_path.substring(0,index);

            File dir = new File(dir_path);
            dir.mkdirs();

            File file = new File(file_path);
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
                imgBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/,  bos);
                bos.flush();
            } finally {
                // Closed even when writing throws, so the file descriptor is not left open.
                bos.close();
                fos.close();
            }

            result = true;

        } catch (FileNotFoundException e) {
            Log.e(e.toString());
        } catch (Exception e) {
            Log.e(e.toString());
        }

        return result;
    }

    public static Bitmap getSavedBitmap(String fullPath) {
        Bitmap b = null;
        try {
            // decodeFile gives null for an unreadable file, so null covers both that case and a
            // caught exception.
            b = BitmapFactory.decodeFile(fullPath);
        } catch(Exception e) {
            Log.d(e.getMessage());
        }
        return b;
    }

}
