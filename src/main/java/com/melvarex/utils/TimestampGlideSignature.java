package com.melvarex.utils;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Glide signature made of an image's timestamp: the same URL with a new timestamp gets a new cache
 * key, so an updated image (e.g. a cover) is downloaded again instead of read from the caches.
 */
public class TimestampGlideSignature implements Key {

    private final long timestamp;

    public TimestampGlideSignature(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(timestamp).array());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimestampGlideSignature)) {
            return false;
        }
        return timestamp == ((TimestampGlideSignature) o).timestamp;
    }

    @Override
    public int hashCode() {
        return (int) (timestamp ^ (timestamp >>> 32));
    }
}
