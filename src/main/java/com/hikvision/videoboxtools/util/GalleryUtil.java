package com.hikvision.videoboxtools.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;

import com.hikvision.base.util.BaseCommonUtils;

import java.io.File;
import java.util.Calendar;

/**
 * @Description 相册工具类
 */
public class GalleryUtil {

    /**
     * yyyy-MM-dd HH:mm:ss日期格式
     */
    public static final String DATE_FORMAT_YYYYMMDD_HHMMSS = "yyyy-MM-dd HH:mm:ss";

    /**
     * rotateBmpImmediately:(direct set rotate). <br/>
     * @param oldBmp 原图
     * @param degree 旋转角度
     * @return Bitmap
     */
    public static Bitmap rotateBmpImmediately(Bitmap oldBmp, float degree) {
        Matrix m = new Matrix();
        // setRotate replaces the whole matrix, so the scale set here does not carry into the
        // rotation.
        m.setScale(1.0f, 1.0f);
        // set rotate
        m.setRotate(degree);
        // The result keeps the source's size only at multiples of 180 degrees; at 90 or 270 the
        // sides swap, so 640x480 becomes 480x640. The filter flag smooths non-right angles.
        return Bitmap.createBitmap(oldBmp, 0, 0, oldBmp.getWidth(), oldBmp.getHeight(), m, true);
    }

    /**
     * getFileTime:(get image or video info). <br/>
     * @param fileStr 文件路径
     * @return String
     */
    public static String getFileTime(String fileStr) {
        // A null or empty path, or a file that does not exist, yields null rather than a time.
        if (fileStr == null || fileStr.length() == 0) {
            return null;
        }
        File file = new File(fileStr);
        if (!file.exists()) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(file.lastModified());
        return BaseCommonUtils.formatDate(cal.getTime(), DATE_FORMAT_YYYYMMDD_HHMMSS);
    }

    /**
     * getFileNameFromPath:(get file name by path). <br/>
     * @param fileStr 文件路径
     * @return String
     */
    public static String getFileNameFromPath(String fileStr) {
        if (fileStr == null || fileStr.length() == 0) {
            return null;
        }
        // With no slash, lastIndexOf gives -1 and the whole string is returned. "a/b.jpg" gives
        // "b.jpg", and a trailing slash gives "".
        int position = fileStr.lastIndexOf("/");
        return fileStr.substring(position + 1);
    }

    /**
     * resizeBitmap:(resize to target size effectively). <br/>
     * @param oldBitmap 源图
     * @param newWidth 目标图宽度
     * @param newHeight 目标图高度
     * @return Bitmap
     */
    public static Bitmap resizeBitmap(Bitmap oldBitmap, int newWidth, int newHeight) {
        Bitmap bitmap = oldBitmap;
        // 获得图片的宽高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Taken when either side reaches its target and the sizes differ. The result fits inside
        // the target with the aspect ratio kept. For 800x600 into 400x400, 2.0 > 1.5, so newHeight
        // = 400*600/800 = 300, giving 400x300.
        if ((width >= newWidth || height >= newHeight) && (width != newWidth || height != newHeight)) {
            // resize the bitmap
            // if source width or height  is greater than target width or height
            // will scale down the source to target size
            if ((float) width / newWidth > (float) height / newHeight) {
                // The int cast truncates, so the derived side can come out one pixel short.
                newHeight = (int) ((float) newWidth * height / width);
            } else {
                newWidth = (int) ((float) newHeight * width / height);
            }
        } else if (width < newWidth && height < newHeight) {
            // will scale up the source
            if ((float) width / newWidth < (float) height / newHeight) {
                // Taken when both sides are below target; the side nearer its target fills it.
                // For 100x50 into 400x400, 0.25 is not below 0.125, so newHeight = 400*50/100 =
                // 200, giving 400x200.
                newWidth = (int) ((float) newHeight * width / height);
            } else {
                newHeight = (int) ((float) newWidth * height / width);
            }
        } else {
            // Reached only when the size already equals the target; the same instance is returned,
            // not a new bitmap.
            return bitmap;
        }

        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * create square to image :(crop the centered square). <br/>
     * @param oldBitmap 原图
     * @return Bitmap
     */
    public static Bitmap getSquareBitmap(Bitmap oldBitmap) {
        Bitmap bitmap = oldBitmap;

        if (bitmap == null) {
            return null;
        }

        Bitmap cropBitmap = null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width > height) {
            // Crops the middle of the longer side. For 640x480 the crop starts at x=80 and is
            // 480x480; an odd difference rounds the offset down.
            cropBitmap = Bitmap.createBitmap(bitmap, (width - height) / 2, 0, height, height);
        } else {
            cropBitmap = Bitmap.createBitmap(bitmap, 0, (height - width) / 2, width, width);
        }

        return cropBitmap;
    }

    /**
     * 创建图片的缩略图
     * @param image 要生成缩略图的图片
     * @param width 缩略图的目标宽度
     * @param height 缩略图的目标高度
     * @param options 参考: OPTIONS_RECYCLE_INPUT
     * @see {@link ThumbnailUtils#OPTIONS_RECYCLE_INPUT}
     * @return
     */
    public static Bitmap createThumbnail(Bitmap image, int width, int height, int options){
        // With OPTIONS_RECYCLE_INPUT the source may be recycled, so the caller must not use image
        // afterwards.
        return ThumbnailUtils.extractThumbnail(image, width, height, options);
    }

    public void traversalFloderForImage(String absPath){
    }
}
