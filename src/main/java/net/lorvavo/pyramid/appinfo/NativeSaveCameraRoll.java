/*
 * Writes a resized, timestamped PNG copy of an image file next to the original and adds it to the
 * MediaStore image collection so gallery apps can list it. save decodes, scales and writes the
 * copy, then passes the new path to registerAndroidDB; a write failure returns before
 * registration.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NativeSaveCameraRoll
{
    public static void save(String fileName, int aimW)
    {
        Bitmap image = BitmapFactory.decodeFile(fileName);
        Bitmap bitmap = null;

        int w = image.getWidth();
        int h = image.getHeight();

        // Scales both axes by aimW / w to keep the aspect ratio, e.g. a 2048x1536 image with aimW
        // 1024 uses 0.5 and becomes 1024x768.
        if(w != aimW)
        {
            try
            {
                float baseRate = ((float)aimW) / ((float)w);

                Matrix matrix = new Matrix();
                matrix.postScale(baseRate, baseRate);

                bitmap = Bitmap.createBitmap(image, 0, 0, w, h, matrix, false);
            }
            catch (Exception e)
            {
                Log.e("Erorr", "ImageResizeError", e); // エラー
            }
        }
        else
        {
            // Same width, so an unscaled copy is taken.
            bitmap = Bitmap.createBitmap(image);
        }

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Every ".png" becomes ".yyyyMMdd_HHmmss.png". A name without ".png" gets the suffix
        // appended, so the original file is never overwritten.
        String suffix = "." + sf.format(cal.getTime()) + ".png";
        String saveName = fileName.replace(".png", suffix);
        if (saveName.equals(fileName))
        {
            saveName = fileName + suffix;
        }

        try
        {
            File tmpFile = new File(saveName);
            FileOutputStream fos = new FileOutputStream(tmpFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (Exception e)
        {
            Log.e("Erorr", "FileOutputStream", e); // エラー
            return;
        }

        registerAndroidDB(saveName);
    }

    private static void registerAndroidDB(String path)
    {
        Log.d("SaveName", path);
        ContentValues values = new ContentValues();
        Activity activity = UnityPlayer.currentActivity;
        ContentResolver contentResolver = activity.getContentResolver();
        values.put(MediaStore.Images.Media.MIME_TYPE,"image/png");
        // Only MIME type and file path are stored; the DATA column points the entry at the file
        // just written.
        values.put(MediaStore.MediaColumns.DATA, path);
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
