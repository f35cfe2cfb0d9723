/*
 * Holds the codecs and primitives for a compact device message format. Data goes through
 * encodeBase80/decodeBase80 to fit GSM-safe text, and through sealP9Aead/openP9Aead for ChaCha20
 * encryption with an 8-byte Poly1305 tag bound to version, message type, device id and counter.
 * encodeReedSolomonShards splits a payload into k data shards and r Cauchy parity shards, and
 * reconstructReedSolomon rebuilds it from any k of them. crc16Ccitt gives a 16-bit checksum. The
 * only shared state is the alphabet, the decode map and the GF(256) tables, all built once when
 * the object is first used.
 */
package lk.gov.dmc.sldms.mobile

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Every member is stateless apart from lookup tables that are filled at initialisation and only
 * read afterwards.
 */
object EmnetCrypto {
    /**
     * Holds 80 distinct ASCII symbols. A symbol's position is its digit value, so encoder and
     * decoder must use the same order.
     */
    const val SAFE_GSM80_ALPHABET =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!#$%&()*+,-./:;=?_"

    /**
     * Maps a char code to its digit, with -1 for chars outside the alphabet. All alphabet chars
     * are ASCII, so the 0xFF mask never folds two of them onto one slot.
     */
    private val base80DecodeMap =
        IntArray(256) { -1 }.also { map ->
            SAFE_GSM80_ALPHABET.forEachIndexed { i, ch -> map[ch.code and 0xFF] = i }
        }

    // Number of base-80 chars needed for a block of 0..7 bytes.
    private val tailCharsForBytes = intArrayOf(0, 2, 3, 4, 6, 7, 8, 9)

    /**
     * Inverse of tailCharsForBytes. The lengths 1 and 5 are never produced by the encoder, so they
     * are rejected along with any length above 9.
     */
    private fun bytesForTailChars(charCount: Int): Int = when (charCount) {
        0 -> 0
        2 -> 1
        3 -> 2
        4 -> 3
        6 -> 4
        7 -> 5
        8 -> 6
        9 -> 7
        else -> throw IllegalArgumentException("Invalid P9 base-80 tail char count: $charCount")
    }

    /**
     * Packs each 7-byte group (56 bits) into a 64-bit number and writes it as base-80 digits, most
     * significant first. Nine digits suffice because 80^9 is about 1.34e17 and 2^56 is about
     * 7.2e16. For example the single byte 0xFF gives 255 = 3*80 + 15, which encodes as "3F".
     */
    fun encodeBase80(data: ByteArray): String {
        if (data.isEmpty()) return ""
        // Capacity estimate of nine chars per full group, plus room for one tail.
        val sb = StringBuilder(data.size / 7 * 9 + 9)
        var offset = 0
        while (offset < data.size) {
            val end = minOf(offset + 7, data.size)
            var num = 0L
            for (i in offset until end) {
                // Big-endian accumulation, so the first byte of the group ends up in the highest
                // digits.
                num = (num shl 8) or (data[i].toLong() and 0xFF)
            }
            // A short final group gets fewer digits. Four bytes need 6 chars because 80^5 is below
            // 2^32.
            val size = tailCharsForBytes[end - offset]
            val chars = CharArray(size)
            // Digits are filled from the right, so leading zero digits stay in place and the block
            // width stays fixed.
            for (k in size - 1 downTo 0) {
                val rem = java.lang.Long.remainderUnsigned(num, 80L)
                chars[k] = SAFE_GSM80_ALPHABET[rem.toInt()]
                num = java.lang.Long.divideUnsigned(num, 80L)
            }
            sb.append(chars)
            offset = end
        }
        return sb.toString()
    }

    /**
     * Splits the input into 9-char blocks and rebuilds each block's number. The tail length picks
     * the byte count, so "3F" (3*80+15) becomes the single byte 0xFF. Unknown chars, tail lengths
     * of 1 or 5, and short tails whose value is too large all raise IllegalArgumentException.
     */
    @Throws(IOException::class)
    fun decodeBase80(encoded: String): ByteArray {
        if (encoded.isEmpty()) return ByteArray(0)
        // The tail length is validated here, before any decoding, so that a bad tail length fails
        // early.
        val fullBlocks = encoded.length / 9
        val remChars = encoded.length % 9
        val remBytes = bytesForTailChars(remChars)
        val out = ByteArrayOutputStream(fullBlocks * 7 + remBytes)
        var offset = 0
        while (offset < encoded.length) {
            val end = minOf(offset + 9, encoded.length)
            val tailLen = end - offset
            val byteCount = bytesForTailChars(tailLen)
            var num = 0L
            for (i in offset until end) {
                val ch = encoded[i].code
                // The range check comes first so that the map lookup never indexes past 255.
                require(ch < 256 && base80DecodeMap[ch] >= 0) {
                    "Invalid base-80 character: ${encoded[i]}"
                }
                num = num * 80L + base80DecodeMap[ch]
            }
            // A short tail has spare digit capacity. For example "zz" is 6399, which is not below
            // 256 for one byte, so it is rejected.
            if (byteCount < 7) {
                val maxVal = 1L shl (byteCount * 8)
                require(java.lang.Long.compareUnsigned(num, maxVal) < 0) {
                    "Base-80 tail block overflow"
                }
            }
            val block = ByteArray(byteCount)
            // Emits the bytes big-endian, mirroring the encoder's accumulation order.
            for (k in byteCount - 1 downTo 0) {
                block[k] = (num and 0xFF).toByte()
                num = num ushr 8
            }
            out.write(block)
            offset = end
        }
        return out.toByteArray()
    }

    /**
     * Derives a 32-byte key as SHA-256 over a fixed prefix followed by the device id in 4
     * big-endian bytes. This length matches the key size chacha20Block reads.
     */
    fun defaultDeviceSessionKey(deviceId: Int): ByteArray {
        val prefix = "sldms-p9-default-session-key-v1:".toByteArray(StandardCharsets.UTF_8)
        val material = ByteArray(prefix.size + 4)
        System.arraycopy(prefix, 0, material, 0, prefix.size)
        // Only the low 24 bits are kept, so the first of the four appended bytes is always zero.
        // Ids that differ only above bit 23 get the same key.
        val dev24 = deviceId and 0xFFFFFF
        material[material.size - 4] = ((dev24 ushr 24) and 0xFF).toByte()
        material[material.size - 3] = ((dev24 ushr 16) and 0xFF).toByte()
        material[material.size - 2] = ((dev24 ushr 8) and 0xFF).toByte()
        material[material.size - 1] = (dev24 and 0xFF).toByte()
        return MessageDigest.getInstance("SHA-256").digest(material)
    }

    /**
     * Left rotation. The callers pass only 16, 12, 8 or 7, so the shift amounts stay between 1 and
     * 31.
     */
    private fun rotl32(v: Int, c: Int): Int = (v shl c) or (v ushr (32 - c))

    /**
     * ChaCha quarter round on four state words, using wrapping 32-bit addition, XOR and rotation.
     */
    private fun quarterRound(s: IntArray, a: Int, b: Int, c: Int, d: Int) {
        s[a] = s[a] + s[b]
        s[d] = rotl32(s[d] xor s[a], 16)
        s[c] = s[c] + s[d]
        s[b] = rotl32(s[b] xor s[c], 12)
        s[a] = s[a] + s[b]
        s[d] = rotl32(s[d] xor s[a], 8)
        s[c] = s[c] + s[d]
        s[b] = rotl32(s[b] xor s[c], 7)
    }

    /**
     * Reads four bytes at o as a little-endian Int. The caller must supply at least o+4 bytes.
     */
    private fun leToInt(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or
            ((b[o + 1].toInt() and 0xFF) shl 8) or
            ((b[o + 2].toInt() and 0xFF) shl 16) or
            ((b[o + 3].toInt() and 0xFF) shl 24)

    /**
     * Produces one 64-byte keystream block. The state is four constant words, eight key words (32
     * bytes), the block counter and three nonce words (12 bytes).
     */
    private fun chacha20Block(key: ByteArray, counter: Int, nonce: ByteArray): ByteArray {
        val c = "expand 32-byte k".toByteArray(StandardCharsets.US_ASCII)
        val state = IntArray(16)
        state[0] = leToInt(c, 0)
        state[1] = leToInt(c, 4)
        state[2] = leToInt(c, 8)
        state[3] = leToInt(c, 12)
        for (i in 0 until 8) state[4 + i] = leToInt(key, i * 4)
        state[12] = counter
        state[13] = leToInt(nonce, 0)
        state[14] = leToInt(nonce, 4)
        state[15] = leToInt(nonce, 8)
        // Works on a copy so the original state is still available for the final addition.
        val x = state.clone()
        // Ten iterations of a column round and a diagonal round give the 20 ChaCha rounds.
        repeat(10) {
            quarterRound(x, 0, 4, 8, 12)
            quarterRound(x, 1, 5, 9, 13)
            quarterRound(x, 2, 6, 10, 14)
            quarterRound(x, 3, 7, 11, 15)
            quarterRound(x, 0, 5, 10, 15)
            quarterRound(x, 1, 6, 11, 12)
            quarterRound(x, 2, 7, 8, 13)
            quarterRound(x, 3, 4, 9, 14)
        }
        val out = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
        // Adds the input state back before the little-endian serialisation. Without this addition
        // the block could be inverted back to the key.
        for (i in 0 until 16) out.putInt(x[i] + state[i])
        return out.array()
    }

    /**
     * XORs the input with consecutive keystream blocks, adding one to the counter per 64 bytes.
     * For example 100 bytes from counter 1 use block 1 in full and 36 bytes of block 2. Applying
     * it twice with the same parameters restores the input.
     */
    private fun chacha20Xor(
        key: ByteArray,
        initialCounter: Int,
        nonce: ByteArray,
        input: ByteArray,
    ): ByteArray {
        val out = ByteArray(input.size)
        var offset = 0
        var counter = initialCounter
        while (offset < input.size) {
            val block = chacha20Block(key, counter, nonce)
            val n = minOf(64, input.size - offset)
            for (i in 0 until n) {
                out[offset + i] = (input[offset + i].toInt() xor block[i].toInt()).toByte()
            }
            offset += n
            counter++
        }
        return out
    }

    /**
     * Reverses little-endian bytes into a non-negative BigInteger, because BigInteger's
     * constructor expects big-endian magnitude.
     */
    private fun leBytesToBigInt(b: ByteArray): BigInteger {
        val be = ByteArray(b.size)
        for (i in b.indices) be[b.size - 1 - i] = b[i]
        return BigInteger(1, be)
    }

    /**
     * The Poly1305 prime is 2^130 - 5. The final tag is reduced modulo 2^128.
     */
    private val polyModP: BigInteger = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5))
    private val polyMod128: BigInteger = BigInteger.ONE.shiftLeft(128)

    // Poly1305 tag truncated to its first 8 bytes.
    private fun poly1305Tag64(otk: ByteArray, msg: ByteArray): ByteArray {
        // Clamps r by clearing the top four bits of bytes 3, 7, 11 and 15 and the low two bits of
        // bytes 4, 8 and 12.
        val rBytes = otk.copyOfRange(0, 16).also {
            it[3] = (it[3].toInt() and 15).toByte()
            it[7] = (it[7].toInt() and 15).toByte()
            it[11] = (it[11].toInt() and 15).toByte()
            it[15] = (it[15].toInt() and 15).toByte()
            it[4] = (it[4].toInt() and 252).toByte()
            it[8] = (it[8].toInt() and 252).toByte()
            it[12] = (it[12].toInt() and 252).toByte()
        }
        val r = leBytesToBigInt(rBytes)
        val s = leBytesToBigInt(otk.copyOfRange(16, 32))
        var acc = BigInteger.ZERO
        var offset = 0
        // Each chunk of up to 16 bytes gets a 0x01 byte appended above its top byte before being
        // added. A chunk of n bytes therefore counts as a value below 2^(8n+8).
        while (offset < msg.size) {
            val n = minOf(16, msg.size - offset)
            val block = ByteArray(n + 1)
            System.arraycopy(msg, offset, block, 0, n)
            block[n] = 0x01
            val num = leBytesToBigInt(block)
            // Evaluates acc = (acc + chunk) * r mod p, one chunk at a time.
            acc = acc.add(num).multiply(r).mod(polyModP)
            offset += n
        }
        // s is added after the polynomial and the sum is reduced to 128 bits.
        val tagBig = acc.add(s).mod(polyMod128)
        val tag16 = ByteArray(16)
        // toByteArray is big-endian and may have a leading sign byte. The loop copies from the
        // least significant end to make little-endian output and stops after 16 bytes.
        val magnitude = tagBig.toByteArray()
        var si = magnitude.size - 1
        var di = 0
        while (si >= 0 && di < 16) {
            if (si == 0 && magnitude.size > 16 && magnitude[0].toInt() == 0) break
            tag16[di++] = magnitude[si--]
        }
        return tag16.copyOfRange(0, 8)
    }

    /**
     * The 12-byte nonce is the 5 ASCII bytes "SLDMS", the low 24 bits of deviceId and the low 32
     * bits of counter, both big-endian. A repeated device and counter pair under one key repeats
     * the keystream.
     */
    private fun buildNonceAndAad(
        version: Int,
        msgType: Int,
        deviceId: Int,
        counter: Long,
    ): Pair<ByteArray, ByteArray> {
        val nonce = ByteArray(12)
        System.arraycopy("SLDMS".toByteArray(StandardCharsets.UTF_8), 0, nonce, 0, 5)
        nonce[5] = ((deviceId ushr 16) and 0xFF).toByte()
        nonce[6] = ((deviceId ushr 8) and 0xFF).toByte()
        nonce[7] = (deviceId and 0xFF).toByte()
        nonce[8] = ((counter ushr 24) and 0xFF).toByte()
        nonce[9] = ((counter ushr 16) and 0xFF).toByte()
        nonce[10] = ((counter ushr 8) and 0xFF).toByte()
        nonce[11] = (counter and 0xFF).toByte()
        val aad = ByteArray(8)
        // The header byte holds version in the high nibble and msgType in the low nibble. Version
        // 1 with type 2 gives 0x12, and larger values lose their upper bits.
        aad[0] = ((((version and 0x0F) shl 4) or (msgType and 0x0F)).toByte())
        // The rest of the AAD copies the device and counter bytes from the nonce, so all seven of
        // those bytes are authenticated.
        System.arraycopy(nonce, 5, aad, 1, 7)
        return nonce to aad
    }

    /**
     * Lays out the MAC input as AAD and ciphertext, each zero-padded to a multiple of 16, then
     * both lengths as 64-bit little-endian values. An 8-byte AAD with 20 bytes of ciphertext gives
     * 16 + 32 + 16 = 64 bytes.
     */
    private fun buildPoly1305AuthData(aad: ByteArray, ciphertext: ByteArray): ByteArray {
        val micBuf = ByteArrayOutputStream()
        micBuf.write(aad)
        if (aad.size % 16 != 0) micBuf.write(ByteArray(16 - (aad.size % 16)))
        micBuf.write(ciphertext)
        if (ciphertext.size % 16 != 0) micBuf.write(ByteArray(16 - (ciphertext.size % 16)))
        val lens = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        lens.putLong(aad.size.toLong())
        lens.putLong(ciphertext.size.toLong())
        micBuf.write(lens.array())
        return micBuf.toByteArray()
    }

    /**
     * Output is the ciphertext followed by the 8-byte tag, so it is always plaintext.size + 8
     * long. The same key, device, counter, version and type must be passed to openP9Aead.
     */
    fun sealP9Aead(
        key: ByteArray,
        version: Int,
        msgType: Int,
        deviceId: Int,
        counter: Long,
        plaintext: ByteArray,
    ): ByteArray {
        val (nonce, aad) = buildNonceAndAad(version, msgType, deviceId, counter)
        // Keystream block 0 supplies the one-time Poly1305 key, which is why encryption starts at
        // counter 1.
        val otk = chacha20Block(key, 0, nonce).copyOfRange(0, 32)
        val ciphertext = chacha20Xor(key, 1, nonce, plaintext)
        val tag8 = poly1305Tag64(otk, buildPoly1305AuthData(aad, ciphertext))
        val out = ByteArray(ciphertext.size + 8)
        System.arraycopy(ciphertext, 0, out, 0, ciphertext.size)
        System.arraycopy(tag8, 0, out, ciphertext.size, 8)
        return out
    }

    /**
     * Recomputes the tag over the received ciphertext and decrypts only when it matches. Short
     * input and tag mismatch both throw SecurityException.
     */
    fun openP9Aead(
        key: ByteArray,
        version: Int,
        msgType: Int,
        deviceId: Int,
        counter: Long,
        sealed: ByteArray,
    ): ByteArray {
        if (sealed.size < 8) throw SecurityException("P9 AEAD ciphertext shorter than 8-byte tag")
        val ciphertext = sealed.copyOfRange(0, sealed.size - 8)
        val gotTag = sealed.copyOfRange(sealed.size - 8, sealed.size)
        val (nonce, aad) = buildNonceAndAad(version, msgType, deviceId, counter)
        val otk = chacha20Block(key, 0, nonce).copyOfRange(0, 32)
        val wantTag = poly1305Tag64(otk, buildPoly1305AuthData(aad, ciphertext))
        var diff = 0
        // ORs together the XOR of every byte pair, so all eight bytes are compared before the
        // result is decided.
        for (i in 0 until 8) diff = diff or (gotTag[i].toInt() xor wantTag[i].toInt())
        if (diff != 0) throw SecurityException("P9 ChaCha20-Poly1305 tag verification failed")
        return chacha20Xor(key, 1, nonce, ciphertext)
    }

    /**
     * The exp table is 512 entries so that gfMul can index with a sum of two logs, which is at
     * most 508.
     */
    private val gfExp = IntArray(512)
    private val gfLog = IntArray(256)

    // GF(256) tables over the polynomial 0x11d; exp table is doubled to skip a modulo in gfMul.
    init {
        // Repeated doubling by the generator 2, reduced by 0x11d on overflow, visits every nonzero
        // byte once. gfLog[0] is never set and is not read, because gfMul and gfInv handle 0
        // first.
        var x = 1
        for (i in 0 until 255) {
            gfExp[i] = x
            gfLog[x] = i
            x = x shl 1
            if ((x and 0x100) != 0) x = x xor 0x11d
        }
        for (i in 255 until 512) gfExp[i] = gfExp[i - 255]
    }

    /**
     * Multiplies via logarithms, treating zero separately.
     */
    private fun gfMul(a: Int, b: Int): Int {
        val aa = a and 0xFF
        val bb = b and 0xFF
        if (aa == 0 || bb == 0) return 0
        return gfExp[gfLog[aa] + gfLog[bb]]
    }

    /**
     * Uses a^-1 = g^(255 - log a). For a = 1 this reads gfExp[255], which equals gfExp[0] = 1.
     * Zero maps to 0.
     */
    private fun gfInv(a: Int): Int {
        val aa = a and 0xFF
        if (aa == 0) return 0
        return gfExp[255 - gfLog[aa]]
    }

    /**
     * Cauchy entry 1/(x + y), where addition in GF(256) is XOR. For k = 3, parity 0 and data 0
     * this is inv(4 xor 1) = inv(5).
     */
    private fun cauchyCoeff(parityIdx: Int, dataIdx: Int, k: Int): Int {
        val x = (k + parityIdx + 1) and 0xFF
        val y = (dataIdx + 1) and 0xFF
        return gfInv(x xor y)
    }

    /**
     * Returns k data shards, indexed 0..k-1, followed by r parity shards, indexed k..k+r-1,
     * together with the original length. reconstructReedSolomon relies on this index order and
     * needs the length to drop padding.
     */
    fun encodeReedSolomonShards(data: ByteArray, kInput: Int, rInput: Int): Pair<List<ByteArray>, Int> {
        val k = maxOf(1, kInput)
        val r = maxOf(0, rInput)
        val totalLen = data.size
        // Uses ceiling division with a minimum of one byte. Ten bytes with k = 4 give 3-byte
        // shards and two zero pad bytes at the end of the last shard.
        val shardLen = maxOf(1, (totalLen + k - 1) / k)
        val padded = ByteArray(k * shardLen)
        System.arraycopy(data, 0, padded, 0, totalLen)
        val shards = ArrayList<ByteArray>(k + r)
        for (j in 0 until k) {
            shards.add(padded.copyOfRange(j * shardLen, (j + 1) * shardLen))
        }
        // Each parity byte is the GF(256) dot product of its Cauchy row with the data bytes in the
        // same column.
        for (p in 0 until r) {
            val parity = ByteArray(shardLen)
            for (dataIdx in 0 until k) {
                val coeff = cauchyCoeff(p, dataIdx, k)
                for (x in 0 until shardLen) {
                    parity[x] = (parity[x].toInt() xor gfMul(coeff, shards[dataIdx][x].toInt())).toByte()
                }
            }
            shards.add(parity)
        }
        return shards to totalLen
    }

    /**
     * Keys must use the encoder's shard numbering. Fewer than k shards, or shards of unequal
     * length, fail with IllegalArgumentException. totalLen may not exceed k times the shard
     * length.
     */
    fun reconstructReedSolomon(
        received: Map<Int, ByteArray>,
        k: Int,
        totalLen: Int,
    ): ByteArray {
        require(received.size >= k && k >= 1) {
            "Insufficient shards (${received.size} < $k)"
        }
        // Uses the k lowest indices, so any data shards present are preferred over parity shards.
        val indices = received.keys.sorted().take(k)
        val shardLen = received[indices[0]]!!.size
        for (idx in indices) {
            require(received[idx]!!.size == shardLen) { "Inconsistent shard lengths" }
        }
        // Each row is the encoding row of one received shard: a unit row for a data shard, or its
        // Cauchy coefficients for a parity shard.
        val mat = Array(k) { IntArray(k) }
        val inv = Array(k) { IntArray(k) { i -> if (i == it) 1 else 0 } }
        for (row in 0 until k) {
            val fragIdx = indices[row]
            if (fragIdx < k) {
                mat[row][fragIdx] = 1
            } else {
                val parityIdx = fragIdx - k
                for (dataIdx in 0 until k) {
                    mat[row][dataIdx] = cauchyCoeff(parityIdx, dataIdx, k)
                }
            }
        }
        // Gauss-Jordan elimination over GF(256) to invert the decoding matrix.
        for (col in 0 until k) {
            // Row swaps look for a nonzero pivot, because identity rows may put zeros on the
            // diagonal.
            var pivot = col
            while (pivot < k && mat[pivot][col] == 0) pivot++
            check(pivot < k) { "Singular Reed-Solomon decoding matrix" }
            if (pivot != col) {
                val tmpM = mat[col]; mat[col] = mat[pivot]; mat[pivot] = tmpM
                val tmpI = inv[col]; inv[col] = inv[pivot]; inv[pivot] = tmpI
            }
            // Scales the pivot row to 1 and applies the same step to the inverse matrix.
            val pivInv = gfInv(mat[col][col])
            for (j in 0 until k) {
                mat[col][j] = gfMul(mat[col][j], pivInv)
                inv[col][j] = gfMul(inv[col][j], pivInv)
            }
            // Clears the column in every other row. Subtraction in GF(256) is XOR.
            for (row in 0 until k) {
                if (row == col) continue
                val factor = mat[row][col]
                if (factor == 0) continue
                for (j in 0 until k) {
                    mat[row][j] = mat[row][j] xor gfMul(factor, mat[col][j])
                    inv[row][j] = inv[row][j] xor gfMul(factor, inv[col][j])
                }
            }
        }
        // Each data shard is the inverse row times the received shards, computed column by column.
        val out = ByteArray(k * shardLen)
        for (dataIdx in 0 until k) {
            val baseOff = dataIdx * shardLen
            for (m in 0 until k) {
                val coeff = inv[dataIdx][m]
                if (coeff == 0) continue
                val shardData = received[indices[m]]!!
                for (x in 0 until shardLen) {
                    out[baseOff + x] =
                        (out[baseOff + x].toInt() xor gfMul(coeff, shardData[x].toInt())).toByte()
                }
            }
        }
        // Trims the zero padding added by the encoder.
        return out.copyOfRange(0, totalLen)
    }

    /**
     * MSB-first CRC-16 with polynomial 0x1021, initial value 0xFFFF and no final XOR (the
     * CCITT-FALSE parameters).
     */
    fun crc16Ccitt(data: ByteArray): Int {
        var crc = 0xFFFF
        for (byte in data) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) {
                // Bits above 16 build up during the loop, but shifting left never moves them back
                // into the low 16 bits, so the final mask is enough.
                crc = if ((crc and 0x8000) != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
        }
        return crc and 0xFFFF
    }
}
