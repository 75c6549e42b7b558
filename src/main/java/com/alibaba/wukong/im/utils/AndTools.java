/*
 * Reports free bytes on the device data partition, reading the byte count directly on newer API
 * levels and multiplying block count by block size on older ones.
 */
package com.alibaba.wukong.im.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.alibaba.wukong.utils.AndroidTools;

import java.io.File;

public class AndTools {

    /**
     * Get the size of available internal storage.
     * @return available size in bytes
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getAvailableInternalSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long availableBytes;
        if (AndroidTools.isCompatibleApiLevel(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            availableBytes = stat.getAvailableBytes();
        } else {
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Both factors are long, so the product stays 64-bit: 1,000,000 blocks of 4096 bytes
            // gives 4,096,000,000, past the int range.
            availableBytes = availableBlocks * blockSize;
        }
        return availableBytes;
    }
}
