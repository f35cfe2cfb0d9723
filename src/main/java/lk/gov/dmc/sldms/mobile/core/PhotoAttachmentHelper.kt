/*
 * Prepares report photos for upload and checks them. capPhotoBytes shrinks oversized images by
 * downsampling and stepping down JPEG quality. encodeToBase64 caps the bytes first and then
 * encodes them to text, and decodeFromBase64 turns such text back into bytes. canAddPhotoToReport
 * checks count, emptiness and combined size before a photo is accepted, and the format helpers
 * render sizes for display. The object holds no mutable state, and every method works only on its
 * arguments.
 */
package lk.gov.dmc.sldms.mobile.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.util.Locale

object PhotoAttachmentHelper {
    const val MAX_PHOTOS_COUNT = 5
    /**
     * Per-photo cap, used as the default by capping, encoding and the single-photo checks.
     */
    const val MAX_PHOTO_BYTES = 1_048_576       // 1 MB
    const val MAX_TOTAL_PHOTOS_BYTES = 5_242_880 // 5 MB

    // Standard Base64 alphabet.
    private const val BASE64_ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    /** Encodes [data] to a Base64 string. Caps to [maxBytes] before encoding. */
    fun encodeToBase64(data: ByteArray, maxBytes: Int = MAX_PHOTO_BYTES): String {
        val capped = capPhotoBytes(data, maxBytes)
        // Capacity is roughly 4/3 of the input, a lower bound on the padded output, so the builder
        // may grow.
        val out = StringBuilder((capped.size * 4 + 2) / 3)
        var i = 0
        while (i < capped.size) {
            val b0 = capped[i++].toInt() and 0xFF
            // A value of -1 marks a byte missing at the end of input, which selects a padding
            // branch below.
            val b1 = if (i < capped.size) capped[i++].toInt() and 0xFF else -1
            val b2 = if (i < capped.size) capped[i++].toInt() and 0xFF else -1
            // Each three bytes give four 6-bit indices; e.g. 0x4D 0x61 0x6E split into 19, 22, 5,
            // 46, which is "TWFu".
            out.append(BASE64_ALPHABET[b0 shr 2])
            if (b1 != -1) {
                out.append(BASE64_ALPHABET[(b0 and 0x03 shl 4) or (b1 shr 4)])
                if (b2 != -1) {
                    out.append(BASE64_ALPHABET[(b1 and 0x0F shl 2) or (b2 shr 6)])
                    out.append(BASE64_ALPHABET[b2 and 0x3F])
                } else {
                    // Two bytes left: the low 4 bits of b1 form the third index, and one '='
                    // completes the quartet.
                    out.append(BASE64_ALPHABET[b1 and 0x0F shl 2])
                    out.append('=')
                }
            } else {
                // One byte left: its low 2 bits, shifted, form the second index, followed by two
                // '='.
                out.append(BASE64_ALPHABET[b0 and 0x03 shl 4])
                out.append("==")
            }
        }
        return out.toString()
    }

    /**
     * Decodes a Base64 string to raw bytes.
     * Strips surrounding whitespace and line breaks; returns an empty array for empty input.
     * Decoding stops at the first quartet with a character outside the alphabet.
     */
    fun decodeFromBase64(s: String): ByteArray {
        val clean = s.trim()
            .replace("\n", "")
            .replace("\r", "")
        if (clean.isEmpty()) return ByteArray(0)

        // Build inverse lookup; -1 ⇒ invalid character
        val inv = IntArray(256) { -1 }
        for (j in BASE64_ALPHABET.indices) inv[BASE64_ALPHABET[j].code] = j

        val padding = when {
            clean.endsWith("==") -> 2
            clean.endsWith("=")  -> 1
            else -> 0
        }
        // Counts three bytes per complete quartet; e.g. 8 characters ending in "==" give 8/4*3-2 =
        // 4 bytes.
        val outputLen = (clean.length / 4 * 3) - if (clean.length % 4 == 0) padding else 0
        if (outputLen <= 0) return ByteArray(0)

        val result = ByteArray(outputLen)
        var out = 0
        var i = 0
        // Only complete quartets are read, and a trailing group of fewer than four characters is
        // ignored.
        while (i + 3 < clean.length) {
            val c0 = clean[i++].code
            val c1 = clean[i++].code
            val c2 = clean[i++].code
            val c3 = clean[i++].code
            val b0 = if (c0 < 256) inv[c0] else -1
            val b1 = if (c1 < 256) inv[c1] else -1
            // '=' counts as zero bits so the packing still works, and the write checks below skip
            // the bytes it stands for.
            val b2 = if (c2 == '='.code) 0 else if (c2 < 256) inv[c2] else -1
            val b3 = if (c3 == '='.code) 0 else if (c3 < 256) inv[c3] else -1
            // After a break, result keeps its full length, with zero bytes after the last decoded
            // one.
            if (b0 == -1 || b1 == -1 || b2 == -1 || b3 == -1) break // invalid char — stop at what was decoded
            val triple = (b0 shl 18) or (b1 shl 12) or (b2 shl 6) or b3
            if (out < outputLen) result[out++] = (triple shr 16).toByte()
            if (out < outputLen && c2 != '='.code) result[out++] = (triple shr 8).toByte()
            if (out < outputLen && c3 != '='.code) result[out++] = triple.toByte()
        }
        return result
    }

    /**
     * Returns the input unchanged when it fits in maxBytes. Otherwise it re-encodes the image as a
     * JPEG within maxBytes, or falls back to the first maxBytes raw bytes when decoding fails, no
     * quality fits, or anything throws.
     */
    fun capPhotoBytes(rawBytes: ByteArray, maxBytes: Int = MAX_PHOTO_BYTES): ByteArray {
        if (rawBytes.size <= maxBytes) return rawBytes
        return runCatching {
            // A bounds-only decode reads the dimensions without allocating pixels; data that isn't
            // an image leaves them non-positive.
            val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, boundsOptions)
            if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
                return@runCatching rawBytes.copyOf(maxBytes)
            }

            val maxDimension = 1920
            var sampleSize = 1
            // Doubles the sample size until both sides are at most 1920; e.g. a 4000x3000 image
            // needs 4, which gives 1000x750.
            while (
                boundsOptions.outWidth / sampleSize > maxDimension ||
                boundsOptions.outHeight / sampleSize > maxDimension
            ) {
                sampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            val sampledBitmap = BitmapFactory.decodeByteArray(
                rawBytes,
                0,
                rawBytes.size,
                decodeOptions
            ) ?: return@runCatching rawBytes.copyOf(maxBytes)

            // Tries qualities 86, 72, 58, 44 and 30, and returns the first non-empty result within
            // maxBytes.
            var quality = 86
            while (quality >= 30) {
                val out = ByteArrayOutputStream()
                sampledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                val compressed = out.toByteArray()
                if (compressed.isNotEmpty() && compressed.size <= maxBytes) {
                    return@runCatching compressed
                }
                quality -= 14
            }
            rawBytes.copyOf(maxBytes)
        }.getOrDefault(rawBytes.copyOf(maxBytes))
    }

    fun isPhotoWithinLimit(bytes: ByteArray, maxBytes: Int = MAX_PHOTO_BYTES): Boolean {
        return bytes.size <= maxBytes
    }

    /**
     * Returns (true, null) when the photo is accepted, else false with a message. The count limit
     * is checked before the size limits.
     */
    fun canAddPhotoToReport(
        existingByteSizes: List<Int>,
        candidateBytesLen: Int,
        maxPhotos: Int = MAX_PHOTOS_COUNT,
        maxSingleBytes: Int = MAX_PHOTO_BYTES,
        maxTotalBytes: Int = MAX_TOTAL_PHOTOS_BYTES
    ): Pair<Boolean, String?> {
        if (existingByteSizes.size >= maxPhotos) {
            return false to "Maximum $maxPhotos photos per report (5 MB limit)."
        }
        if (candidateBytesLen <= 0) {
            return false to "Selected photo is empty."
        }
        // The candidate counts as at most maxSingleBytes because it will be capped; e.g. 4,718,592
        // existing bytes plus a 3 MB candidate count as 5,767,168 and are rejected.
        val cappedCandidateSize = candidateBytesLen.coerceAtMost(maxSingleBytes)
        val totalAfterAdd = existingByteSizes.sum() + cappedCandidateSize
        if (totalAfterAdd > maxTotalBytes) {
            return false to "Total attachments would exceed 5.0 MB limit."
        }
        return true to null
    }

    /**
     * Delegates to formatByteCount, so large arrays are shown in MB.
     */
    fun formatSizeKb(bytes: ByteArray): String {
        return formatByteCount(bytes.size)
    }

    /**
     * Switches to MB at exactly 1,048,576 bytes; e.g. 1536 gives "1.5 KB" and 2,097,152 gives
     * "2.00 MB". Locale.US keeps '.' as the decimal separator.
     */
    fun formatByteCount(byteCount: Int): String {
        return if (byteCount >= 1_048_576) {
            "%.2f MB".format(Locale.US, byteCount / 1_048_576.0)
        } else {
            "%.1f KB".format(Locale.US, byteCount / 1024.0)
        }
    }
}
