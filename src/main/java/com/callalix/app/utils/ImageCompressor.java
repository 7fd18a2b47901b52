/*
 * Shrinks image files and Bitmaps toward a size limit in kilobytes by re-encoding them as JPEG.
 * The file variants read the bounds first, decode with a power-of-two subsample, undo EXIF
 * rotation, then rewrite one cache JPEG at falling quality and, if it is still too big, once more
 * at 70% scale and quality 70. They return the input file when it is already small enough, cannot
 * be decoded or hits an IOException, and return null when it is missing. compressBitmap applies
 * the same steps in memory, and compressImageQualityOnly re-encodes once at a fixed quality.
 */
package com.callalix.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressor {
    private static final String TAG = "ImageCompressor";

    /**
     * 压缩图片文件到指定大小
     * @param context 上下文
     * @param imageFile 原始图片文件
     * @param maxSizeKB 最大文件大小(KB)
     * @return 压缩后的图片文件
     */
    public static File compressImageFile(Context context, File imageFile, int maxSizeKB) {
        if (imageFile == null || !imageFile.exists()) {
            Log.e(TAG, "图片文件不存在");
            return null;
        }

        // Integer division floors the size, so a 204,900-byte file counts as 200 KB and passes a
        // 200 KB limit unchanged; the comparison is inclusive.
        long fileSize = imageFile.length() / 1024; // 转换为KB
        if (fileSize <= maxSizeKB) {
            Log.d(TAG, "图片文件大小已经小于" + maxSizeKB + "KB，无需压缩");
            return imageFile;
        }

        Log.d(TAG, "开始压缩图片，原始大小：" + fileSize + "KB，目标大小：" + maxSizeKB + "KB");

        try {
            // 首先读取图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, which
            // calculateInSampleSize needs.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            
            // 计算采样率，避免OOM
            options.inSampleSize = calculateInSampleSize(options, 1080, 1920);
            options.inJustDecodeBounds = false;
            
            // 使用采样率加载图片
            Bitmap originalBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            if (originalBitmap == null) {
                Log.e(TAG, "无法解码图片文件");
                // An image that cannot be decoded yields the original file, not null.
                return imageFile;
            }
            
            // 处理图片旋转
            originalBitmap = rotateImageIfRequired(originalBitmap, imageFile.getAbsolutePath());
            
            // 创建临时文件用于保存压缩后的图片
            File compressedFile = new File(context.getCacheDir(), "compressed_" + System.currentTimeMillis() + ".jpg");
            
            // 开始压缩
            int quality = 91;
            boolean success = false;
            int attempts = 0;
            int maxAttempts = 5;
            
            while (!success && attempts < maxAttempts) {
                FileOutputStream fos = new FileOutputStream(compressedFile);
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
                fos.close();
                
                long compressedSize = compressedFile.length() / 1024;
                attempts++;
                
                Log.d(TAG, "第" + attempts + "次压缩，质量：" + quality + "，大小：" + compressedSize + "KB");
                
                if (compressedSize <= maxSizeKB) {
                    success = true;
                } else {
                    // 降低质量继续压缩
                    quality -= 20;
                    if (quality < 10) {
                        quality = 10;
                    }
                }
            }
            
            // 如果质量压缩不够，尝试尺寸压缩
            if (!success) {
                Log.d(TAG, "质量压缩不足，尝试尺寸压缩");
                float scale = 0.7f; // 缩放到70%
                originalBitmap = scaleBitmap(originalBitmap, scale);
                
                // 再次压缩
                FileOutputStream fos = new FileOutputStream(compressedFile);
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                fos.flush();
                fos.close();
            }
            
            // 释放Bitmap资源
            originalBitmap.recycle();
            
            Log.d(TAG, "压缩完成，最终大小：" + (compressedFile.length() / 1024) + "KB");
            return compressedFile;
            
        } catch (IOException e) {
            Log.e(TAG, "压缩图片失败: " + e.getMessage());
            return imageFile;
        }
    }

    /**
     * 压缩Bitmap到指定大小
     * @param originalBitmap 原始Bitmap
     * @param maxSizeKB 最大文件大小(KB)
     * @return 压缩后的Bitmap
     */
    public static Bitmap compressBitmap(Bitmap originalBitmap, int maxSizeKB) {
        // Null input returns null before any encoding.
        if (originalBitmap == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality drops by 10 from 100 while the JPEG exceeds the limit and stops at 10, at most
        // nine steps later; only the byte count decides each step.
        int quality = 100;
        
        // 首先尝试质量压缩
        originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        
        while (baos.toByteArray().length / 1024 > maxSizeKB && quality > 10) {
            baos.reset();
            quality -= 10;
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            Log.d(TAG, "压缩质量：" + quality + "，当前大小：" + (baos.toByteArray().length / 1024) + "KB");
        }
        
        // 如果质量压缩后仍然大于目标大小，尝试尺寸压缩
        if (baos.toByteArray().length / 1024 > maxSizeKB) {
            // Each pass scales the already scaled Bitmap, so the factors compound: 90%, then 72%,
            // then about 50% of the original side, all encoded at the last quality reached.
            float scale = 0.9f;
            while (baos.toByteArray().length / 1024 > maxSizeKB && scale > 0.3f) {
                baos.reset();
                originalBitmap = scaleBitmap(originalBitmap, scale);
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                scale -= 0.1f;
                Log.d(TAG, "压缩尺寸：" + scale + "，当前大小：" + (baos.toByteArray().length / 1024) + "KB");
            }
            // Only this branch returns a resized Bitmap; when quality alone meets the limit, the
            // input's pixels come back unchanged and the JPEG bytes are discarded.
            return originalBitmap;
        }
        
        // 若原Bitmap已被回收，则从压缩数据重新解码
        if (originalBitmap.isRecycled()) {
            byte[] bytes = baos.toByteArray();
            originalBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        
        return originalBitmap;
    }

    /**
     * 计算采样率
     * @param options BitmapFactory.Options
     * @param reqWidth 目标宽度
     * @param reqHeight 目标高度
     * @return 采样率
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Works on bounds from an inJustDecodeBounds pass; if those are not positive, no halving
        // happens and the result is 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubling continues while both halved sides stay at or above the request, so no side
            // is sampled below its requested size; for example, a 6000-wide, 8000-tall image with
            // a 1080x1920 request gets 4 and decodes at 1500x2000.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 处理图片旋转
     * @param bitmap 原始Bitmap
     * @param imagePath 图片路径
     * @return 旋转后的Bitmap
     */
    private static Bitmap rotateImageIfRequired(Bitmap bitmap, String imagePath) {
        try {
            ExifInterface ei = new ExifInterface(imagePath);
            // A missing orientation tag reads as ORIENTATION_NORMAL, so the bitmap comes back as
            // it is.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the three plain rotations are handled; mirrored and transposed orientations
            // fall to default and stay as they are.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(bitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(bitmap, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(bitmap, 270);
                default:
                    return bitmap;
            }
        } catch (IOException e) {
            Log.e(TAG, "获取图片方向失败: " + e.getMessage());
            return bitmap;
        }
    }

    /**
     * 旋转图片
     * @param bitmap 原始Bitmap
     * @param degree 旋转角度
     * @return 旋转后的Bitmap
     */
    private static Bitmap rotateImage(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The result takes the rotated dimensions, so a 90 or 270 degree turn swaps the sides,
        // e.g. 1500x2000 becomes 2000x1500.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 缩放Bitmap
     * @param bitmap 原始Bitmap
     * @param scale 缩放比例
     * @return 缩放后的Bitmap
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        // Both axes use the same factor, so a 1000x800 bitmap at 0.7 becomes 700x560.
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 压缩图片文件到指定大小和最大宽度
     * @param context 上下文
     * @param imageFile 原始图片文件
     * @param maxSizeKB 最大文件大小(KB)
     * @param maxWidth 最大宽度(像素)
     * @return 压缩后的图片文件
     */
    public static File compressImageFile(Context context, File imageFile, int maxSizeKB, int maxWidth) {
        if (imageFile == null || !imageFile.exists()) {
            Log.e(TAG, "图片文件不存在");
            return null;
        }

        long fileSize = imageFile.length() / 1024; // 转换为KB
        if (fileSize <= maxSizeKB) {
            Log.d(TAG, "图片文件大小已经小于" + maxSizeKB + "KB，无需压缩");
            return imageFile;
        }

        Log.d(TAG, "开始压缩图片，原始大小：" + fileSize + "KB，目标大小：" + maxSizeKB + "KB，最大宽度：" + maxWidth + "像素");

        try {
            // 首先读取图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            
            // 计算目标尺寸，保持原始宽高比
            float targetWidth = maxWidth;
            // The height follows the aspect ratio, e.g. 4000 wide by 3000 tall with maxWidth 1000
            // gives 750, and the pair becomes the sample-size request.
            int targetHeight = (int) (originalHeight * targetWidth / originalWidth);
            
            // 计算采样率，避免OOM
            options.inSampleSize = calculateInSampleSize(options, maxWidth, targetHeight);
            options.inJustDecodeBounds = false;
            
            // 使用采样率加载图片
            Bitmap originalBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            if (originalBitmap == null) {
                Log.e(TAG, "无法解码图片文件");
                return imageFile;
            }
            
            // 处理图片旋转
            originalBitmap = rotateImageIfRequired(originalBitmap, imageFile.getAbsolutePath());
            
            // 如果图片宽度超过最大宽度限制，进行缩放
            if (originalBitmap.getWidth() > maxWidth) {
                float scale = (float) maxWidth / originalBitmap.getWidth();
                originalBitmap = scaleBitmap(originalBitmap, scale);
                Log.d(TAG, "图片宽度超过限制，已缩放到" + originalBitmap.getWidth() + "像素");
            }
            
            // 创建临时文件用于保存压缩后的图片
            File compressedFile = new File(context.getCacheDir(), "compressed_" + System.currentTimeMillis() + ".jpg");
            
            // 开始压缩
            int quality = 90;
            boolean success = false;
            int attempts = 0;
            int maxAttempts = 5;
            
            while (!success && attempts < maxAttempts) {
                FileOutputStream fos = new FileOutputStream(compressedFile);
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
                fos.close();
                
                long compressedSize = compressedFile.length() / 1024;
                attempts++;
                
                Log.d(TAG, "第" + attempts + "次压缩，质量：" + quality + "，大小：" + compressedSize + "KB");
                
                if (compressedSize <= maxSizeKB) {
                    success = true;
                } else {
                    // 降低质量继续压缩
                    quality -= 20;
                    if (quality < 10) {
                        quality = 10;
                    }
                }
            }
            
            // 如果质量压缩不够，尝试尺寸压缩
            if (!success) {
                Log.d(TAG, "质量压缩不足，尝试尺寸压缩");
                float scale = 0.7f; // 缩放到70%
                originalBitmap = scaleBitmap(originalBitmap, scale);
                
                // 再次压缩
                FileOutputStream fos = new FileOutputStream(compressedFile);
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                fos.flush();
                fos.close();
            }
            
            // 释放Bitmap资源
            originalBitmap.recycle();
            
            Log.d(TAG, "压缩完成，最终大小：" + (compressedFile.length() / 1024) + "KB");
            return compressedFile;
            
        } catch (IOException e) {
            Log.e(TAG, "压缩图片失败: " + e.getMessage());
            return imageFile;
        }
    }

    /**
     * 只进行质量压缩，不修改图片尺寸
     * @param context 上下文
     * @param imageFile 原始图片文件
     * @return 压缩后的图片文件
     */
    public static File compressImageQualityOnly(Context context, File imageFile) {
        if (imageFile == null || !imageFile.exists()) {
            Log.e(TAG, "图片文件不存在");
            return null;
        }

        long fileSize = imageFile.length() / 1024; // 转换为KB
        // The threshold is a fixed 100 KB rather than a parameter, and any file at or under it is
        // returned as the same File.
        if (fileSize <= 100) {
            Log.d(TAG, "图片文件大小为" + fileSize + "KB，小于100KB，无需压缩");
            return imageFile;
        }

        Log.d(TAG, "开始质量压缩图片，原始大小：" + fileSize + "KB");

        try {
            // 直接加载图片，不进行尺寸压缩
            BitmapFactory.Options options = new BitmapFactory.Options();
            // No inSampleSize is set, so the full-resolution image is decoded into memory in one
            // go.
            options.inJustDecodeBounds = false;
            
            // 加载原始图片
            Bitmap originalBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            
            if (originalBitmap == null) {
                Log.e(TAG, "无法解码图片文件");
                return imageFile;
            }
            
            // 处理图片旋转
            originalBitmap = rotateImageIfRequired(originalBitmap, imageFile.getAbsolutePath());
            
            // 创建临时文件用于保存质量压缩后的图片
            File compressedFile = new File(context.getCacheDir(), "quality_compressed_" + System.currentTimeMillis() + ".jpg");
            
            // 只进行质量压缩，不修改尺寸
            int quality = 80; // 固定质量为80%
            
            FileOutputStream fos = new FileOutputStream(compressedFile);
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
            
            // 释放Bitmap资源
            originalBitmap.recycle();
            
            Log.d(TAG, "质量压缩完成，最终大小：" + (compressedFile.length() / 1024) + "KB");
            return compressedFile;
            
        } catch (IOException e) {
            Log.e(TAG, "质量压缩图片失败: " + e.getMessage());
            return imageFile;
        }
    }
}
