/*
 * Recovers text hidden in a bitmap's pixel bits and caches it in static state. loadSplash looks up
 * the "splash_c" mipmap only when asset encryption is on, decodes it through decodeResource and
 * decodeBitmap, and stores ";" instead when the resource is absent. getDecodedSplash returns
 * whatever was cached, and it is null until a load has stored a value.
 */
package com.fenlenix.dynamicengine.splashimage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.fenlenix.dynamicengine.bridge.AppConfig;

import java.lang.reflect.Array;

public final class SplashImage
{

    private static String decodedSplash;
    private static boolean loaded;

    /**
     * Parses a string of 0s and 1s as binary, e.g. "01000001" gives 65; decodeBitmap calls it with
     * eight bits.
     */
    private static char bitsToChar(String bits)
    {
        return (char) Integer.parseInt(bits, 2);
    }


    public static String getDecodedSplash()
    {
        return decodedSplash;
    }


    /**
     * Decodes at full size in ARGB_8888 with no density scaling, subsampling or dithering, so the
     * pixel low bits reach decodeBitmap unchanged by resizing.
     */
    public static String decodeResource(Resources resources, int resId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPreferQualityOverSpeed = true;
        options.inDither = false;
        options.inScaled = false;
        options.inSampleSize = 1;
        options.inTargetDensity = 0;
        return decodeBitmap(BitmapFactory.decodeResource(resources, resId, options));
    }

    /**
     * Reads text hidden in the lowest bit of each ARGB channel, column by column.
     * Two pixels give one character; an all-zero byte ends the text.
     */
    public static String decodeBitmap(Bitmap bmp)
    {

        String byteString = new String("");
        int[] offsets = {bmp.getWidth(), bmp.getHeight()};


        int bitCount = 0;
        char outChar;
        String decodedScreen = new String();


        int[][] data = (int[][]) Array.newInstance(int.class, offsets);
        int height = bmp.getHeight();
        int width = bmp.getWidth();

        boolean endReached = false;

        for (int i = 0; i < width; i++)
        {
            // byteString and bitCount carry over between columns, so a character can start at the
            // bottom of one column and end at the top of the next.
            for (int j = 0; j < height; j++) {
                int pixel = bmp.getPixel(i, j);

                int[] channels = new int[4];

                final int red = Color.red(pixel);
                final int blue = Color.blue(pixel);
                final int green = Color.green(pixel);
                final int alpha = Color.alpha(pixel);


                channels[0] = alpha & 1;
                channels[1] = red & 1;
                channels[2] = green & 1;
                channels[3] = blue & 1;

                // The first pixel of a pair supplies the high four bits and the second the low
                // four; bits 0100 then 0001 give 65.
                byteString = byteString.concat(new String(channels[0] + "" + channels[1] + "" + channels[2] + "" + channels[3]));
                bitCount++;

                if (bitCount == 2) {
                    outChar = bitsToChar(byteString);

                    // The end marker is checked before appending, so the terminating byte never
                    // enters the result.
                    if (byteString.equals("00000000")) {
                        bitCount = 0;
                        endReached = true;

                        break;
                    }

                    decodedScreen = decodedScreen.concat(outChar + "");


                    byteString = "";
                    bitCount = 0;
                }
                if (endReached) {
                    break;
                }

            }

            // The inner break leaves only the column; this check ends the whole scan.
            if (endReached) {
                return decodedScreen;
            }
        }

        // Reached when there is no end marker. A trailing half character, left when the pixel
        // count is odd, is dropped.
        return decodedScreen;
    }

    /**
     * loaded is set only when asset encryption is on. Otherwise this check repeats on every
     * call and decodedSplash stays null.
     */
    public static void loadSplash(Context context)
    {
        if (loaded) {
            return;
        }

        if (AppConfig.getInstance().isAssetEncryption()) {
            // getIdentifier returns 0 when no such resource exists.
            int splashId = context.getResources().getIdentifier("splash_c",
                    "mipmap", context.getPackageName());

            if (splashId != 0) {
                decodedSplash = decodeResource(context.getResources(), splashId);
            } else {
                decodedSplash = ";";
            }

            loaded = true;
        }
    }
}
