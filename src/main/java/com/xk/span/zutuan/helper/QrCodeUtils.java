/*
 * Renders text as a QR code bitmap, optionally with a centred logo, and writes it to a JPEG file.
 * saveQrCode encodes the text with ZXing and maps each BitMatrix module to an opaque black or
 * white pixel. It passes the bitmap to overlayLogo when a logo is given and reports whether the
 * file was written.
 */
package com.xk.span.zutuan.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QrCodeUtils {

    /**
     * 生成二维码图片并保存为JPEG文件
     *
     * @param content      需要生成二维码的文字、网址等
     * @param widthPix     图片的宽
     * @param heightPix    图片的高
     * @param logoBitmap   图片中心的logo图标。如果为null，则生成不带logo的二维码图片。
     * @param path         要保存的二维码图片的路径
     */
    public static boolean saveQrCode(String content, int widthPix, int heightPix,Bitmap logoBitmap,String path){

        // Stays false on every path except a successful compress. Null or empty content, an
        // encoding error, an I/O error or a null bitmap all return false.
        boolean flag = false;
        try {

            if (content == null || "".equals(content)) {
              return false;
            }
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); //编码
            // Lowest error-correction level, with no extra quiet-zone margin requested.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            hints.put(EncodeHintType.MARGIN, 0); //边框
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix,heightPix, hints); //content 为二维码需要存储的信息
            int[] pixels = new int[widthPix * heightPix];
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    if(bitMatrix.get(x,y)){
                        // Row-major index: pixel (x, y) lives at y * widthPix + x, so (3, 2) in a
                        // 300-wide image is index 603.
                        pixels[y * widthPix + x] = 0xff000000;
                    } else {
                        pixels[y * widthPix + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix,Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            if (logoBitmap != null) {
                bitmap = overlayLogo(bitmap, logoBitmap );
            }

            // 文件流
            FileOutputStream fos = null;
            try {
                // The stream is opened inside the condition so that finally closes it even when
                // compress returns false or throws.
                if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos = new FileOutputStream(path))) {
                    flag = true;
                    return flag;
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (WriterException | IOException e) {
            e.printStackTrace();
        }
        return  flag;
    }

    /**
     * 在二维码的中间添加Logo图案
     */
    private static Bitmap overlayLogo(Bitmap srcBitmap, Bitmap logoBitmap) {

        // A null or zero-sized source returns null; a null or zero-sized logo returns the source
        // unchanged.
        if (srcBitmap == null) {
            return null;
        }

        if (logoBitmap == null) {
            return srcBitmap;
        }

        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        int logoWidth = logoBitmap.getWidth();
        int logoHeight = logoBitmap.getHeight();

        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }

        if (logoWidth == 0 || logoHeight == 0) {
            return srcBitmap;
        }

        //logo大小为二维码整体大小的1/5
        float scaleFactor = srcWidth * 1.0f / 5 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(srcBitmap, 0, 0, null);
            canvas.scale(scaleFactor, scaleFactor, srcWidth / 2, srcHeight / 2);
            canvas.drawBitmap(logoBitmap, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } catch (Exception e) {
            // Any drawing error yields null, which saveQrCode treats as failure.
            bitmap = null;
            e.getStackTrace();
        }

        return bitmap;
    }
}
