/*
 * Checks QrCodeUtils.saveQrCode by decoding its output with ZXing: the saved JPEG, with a logo
 * drawn on it, must read back as the same text. Ten saves must not leave a file descriptor open
 * each, and empty content must return false without creating a file.
 */
package com.xk.span.zutuan.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Native graphics mode makes bitmaps hold real pixels, so the saved file can be decoded and
 * scanned.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copies the decoded file's ARGB pixels into a luminance source and lets QRCodeReader find the
     * text; it throws if no code is found.
     */
    private static String readQr(String path) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void savesJpegThatReadsBackWithLogo() throws Exception {
        String path = new File(folder.getRoot(), "qr.jpg").getPath();
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xffff0000);

        assertTrue(QrCodeUtils.saveQrCode("https://app.shop.example/s?A=abc", 300, 300, logo, path));

        assertEquals("https://app.shop.example/s?A=abc", readQr(path));
    }

    @Test
    public void savingKeepsNoFileOpen() {
        // Compares the process's open descriptors in /proc/self/fd before and after ten saves;
        // fewer than ten extra means not every save left its stream open.
        String[] before = new File("/proc/self/fd").list();
        for (int i = 0; i < 10; i++) {
            assertTrue(QrCodeUtils.saveQrCode("https://app.shop.example/s?A=" + i, 100, 100, null, new File(folder.getRoot(), i + ".jpg").getPath()));
        }
        assertTrue(new File("/proc/self/fd").list().length < before.length + 10);
    }

    @Test
    public void emptyContentWritesNothing() {
        File file = new File(folder.getRoot(), "none.jpg");
        assertFalse(QrCodeUtils.saveQrCode("", 300, 300, null, file.getPath()));
        assertFalse(file.exists());
    }
}
