/*
 * Gathers unrelated helpers behind one class. The class itself is an ExoPlayer ExtractorOutput
 * that keeps nothing, plus two instance methods: one seeds device preferences, the other runs a
 * native signature check whose result is cached in the companion's shared signatureResult. The
 * companion holds static utilities for hex and codec strings, colour-picker syncing,
 * collection-to-array copying, path validation and joining, reflective annotation and interface
 * walks, share-intent URIs and storage-client selection. Several helpers lean on each other:
 * joinPath validates through normalizePath, collectAnnotatedMethods goes through findAnnotation,
 * and buildUriIntent writes URIs in the shapes getSharedUris reads.
 */
package selvivia.common

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.selvivia.core.NativeBindings
import com.selvivia.src.R
import com.google.android.exoplayer2.extractor.DummyTrackOutput
import com.google.android.exoplayer2.extractor.ExtractorOutput
import com.google.android.exoplayer2.extractor.SeekMap
import com.google.android.exoplayer2.extractor.TrackOutput
import ui.icons.TextIcons
import com.google.android.exoplayer2.util.Util
import net.engio.mbassy.listener.Handler
import app.transfer2.HsvPickerView
import kotlin.jvm.internal.Ref
import app.storage.remote.FtpClient
import app.storage.remote.RemoteAccess
import app.storage.remote.SftpStorage
import app.storage.remote.SmbStorageClient
import app.storage.remote.StorageConfig
import app.storage.remote.WebDavClient
import java.io.File
import java.lang.reflect.AnnotatedElement
import java.lang.reflect.Method
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

/**
 * As an extractor output it ignores track and seek-map callbacks, and track hands back a fresh
 * DummyTrackOutput on every call, so an extractor can parse through it while no sample data is
 * kept.
 */
class AppHelpers : ExtractorOutput {

    override fun endTracks() {
    }

    override fun seekMap(seekMap: SeekMap) {
    }

    override fun track(id: Int, type: Int): TrackOutput = DummyTrackOutput()

    /**
     * Only keys that are absent get written, so the random id is created on the first call and
     * kept on later ones. The lock is per instance, and DEFAULT and INSTANCE are distinct objects.
     */
    @Synchronized
    fun storeDeviceInfo(context: Context) {
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        if (!prefs.contains("id")) {
            editor.putString("id", UUID.randomUUID().toString())
        }
        if (!prefs.contains("nameSuffix")) {
            // Drops ISO control characters and Unicode format characters (Character.FORMAT is a
            // Byte, hence toInt), then keeps at most 40 chars. A model made only of such
            // characters ends up blank and is stored as "Android".
            val model = Build.MODEL
                .filterNot { Character.isISOControl(it) || Character.getType(it) == Character.FORMAT.toInt() }
                .take(40)
            editor.putString("nameSuffix", if (model.isBlank()) "Android" else model)
        }
        // apply commits asynchronously and also runs when neither key was missing.
        editor.apply()
    }

    /**
     * Queries the native verifier once and caches the code in the shared companion field.
     * Exceptions and LinkageError, such as a missing native library, both map to SIGNATURE_ERROR,
     * and that code is cached too, so a failure is not retried. Only code 0 yields true, and a
     * rejection is logged on the first query only.
     */
    @Synchronized
    fun verifySignature(ctx: Context): Boolean {
        if (signatureResult == null) {
            signatureResult = try {
                NativeBindings.INSTANCE.nativeVerifySignature(ctx.applicationContext)
            } catch (e: Exception) {
                Log.e("AppSignature", "Signature query failed", e)
                SIGNATURE_ERROR
            } catch (e: LinkageError) {
                Log.e("AppSignature", "Native verifier unavailable", e)
                SIGNATURE_ERROR
            }
            if (signatureResult != SIGNATURE_OK) {
                Log.e("AppSignature", "Signature verification rejected: $signatureResult")
            }
        }
        return signatureResult == SIGNATURE_OK
    }

    companion object {
        const val SIGNATURE_OK = 0
        const val SIGNATURE_ERROR = 2

        @Volatile
        @JvmField
        var signatureResult: Int? = null

        @JvmField val EMPTY_INT_ARRAY: IntArray = IntArray(0)

        @JvmField val EMPTY_OBJECTS: Array<Any?> = arrayOfNulls(0)

        @JvmField val DEFAULT: AppHelpers = AppHelpers()

        @JvmField val INSTANCE: AppHelpers = AppHelpers()

        /**
         * Four-byte Annex B start code that precedes each H.264/H.265 NAL unit.
         */
        @JvmField val NAL_START_CODE: ByteArray = byteArrayOf(0, 0, 0, 1)

        /**
         * Indexed by the HEVC general_profile_space, 0 to 3. Space 0 adds no letter, so the codec
         * string carries the profile idc alone.
         */
        @JvmField val PROFILE_SPACE_NAMES: Array<String> = arrayOf("", "A", "B", "C")

        @JvmField val HEX_DIGITS_LOWER: CharArray = "0123456789abcdef".toCharArray()

        @JvmField val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

        @JvmField val HEX_DIGIT_CHARS: CharArray = "0123456789abcdef".toCharArray()

        /**
         * Renders each byte as two lowercase hex digits separated by single spaces, e.g.
         * byteArrayOf(0x1A, -1) gives "1a ff". For -1, shr 4 sign-extends to -1, and the 0xf mask
         * still picks 'f'.
         */
        @JvmStatic
        fun toHexString(bytes: ByteArray): String {
            val sb = StringBuilder()
            for (b in bytes) {
                if (sb.isNotEmpty()) sb.append(' ')
                sb.append(HEX_DIGITS_LOWER[(b.toInt() shr 4) and 0xf])
                sb.append(HEX_DIGITS_LOWER[b.toInt() and 0xf])
            }
            return sb.toString()
        }

        @JvmStatic
        fun getPixelDimension(resources: Resources, i: Int): Int {
            TextIcons.iconCache
            return resources.getDimensionPixelSize(i)
        }

        @JvmStatic
        fun parseColorHex(text: EditText): Int? {
            val hex = text.text.toString().removePrefix("#")
            if (hex.matches("[0-9a-fA-F]{6}".toRegex())) {
                return hex.toInt(16) or 0xff000000.toInt()
            }
            return null
        }

        /**
         * Pushes the current colour into every control. guard stays true for the whole update, so
         * listeners that check it can tell these programmatic changes from user input. HSV mode
         * shows hue in degrees and saturation and value in percent, so hsv [210, 0.5, 0.8] shows
         * 210, 50 and 80. RGB mode shows the 0 to 255 channels of color.
         */
        @JvmStatic
        fun updateColorPicker(
            guard: Ref.BooleanRef,
            useHsv: Ref.BooleanRef,
            hsv: FloatArray,
            color: Ref.IntRef,
            buttons: List<Button>,
            picker: HsvPickerView,
            drawable: GradientDrawable,
            text: EditText,
            hsvValues: List<Int>,
            rgbValues: List<Int>,
            labels: List<TextView>,
            seekBars: List<SeekBar>,
            unitLabels: List<TextView>,
            context: Context,
            resources: Resources,
            updateText: Boolean
        ) {
            guard.element = true
            val values = if (useHsv.element) {
                listOf(
                    hsv[0].roundToInt(),
                    (hsv[1] * 100f).roundToInt(),
                    (hsv[2] * 100f).roundToInt()
                )
            } else {
                listOf(
                    Color.red(color.element),
                    Color.green(color.element),
                    Color.blue(color.element)
                )
            }
            for ((index, value) in values.withIndex()) {
                // The labels get string resource ids from hsvValues or rgbValues, so both lists
                // must be index-aligned with the three channels.
                labels[index].setText(if (useHsv.element) hsvValues[index] else rgbValues[index])
                seekBars[index].max = if (useHsv.element) {
                    if (index == 0) 360 else 100
                } else {
                    255
                }
                // max is set before progress because SeekBar clamps progress to the current max.
                // Going from RGB to HSV with hue 300, setting progress first would clamp it to
                // 255.
                seekBars[index].progress = value
                unitLabels[index].setText(
                    if (useHsv.element) context.getString(
                        if (index == 0) R.string.color_degrees else R.string.color_percent,
                        value.toString()
                    ) else value.toString()
                )
            }
            buttons.forEachIndexed { index, button ->
                val selected = (index == 1) == useHsv.element
                button.isSelected = selected
                button.setTextColor(
                    resources.getColor(
                        if (selected) R.color.selvivia_white else R.color.selvivia_text_primary
                    )
                )
                button.backgroundTintList = null
                // A new rounded background replaces the tinted one each call, and its fill follows
                // the selection state.
                button.background = GradientDrawable().apply {
                    cornerRadius = resources.getDimension(R.dimen.dp8)
                    setColor(
                        resources.getColor(
                            if (selected) R.color.selvivia_accent else R.color.selvivia_background
                        )
                    )
                }
            }
            val hue = hsv[0]
            val saturation = hsv[1]
            val value = hsv[2]
            // Compared before the overwrite below. Shaders are rebuilt only when the value
            // component changed or none exist yet, so a hue or saturation change alone just
            // redraws.
            val valueChanged = picker.hsv[2] != value
            picker.hsv[0] = hue
            picker.hsv[1] = saturation
            picker.hsv[2] = value
            if (valueChanged || picker.hueShader == null) {
                picker.updateShaders()
            }
            picker.invalidate()
            drawable.setColor(color.element)
            if (updateText) {
                // Shows the colour as "#RRGGBB" in uppercase with alpha masked off, and
                // Locale.ROOT keeps the digits ASCII. The cursor then moves to the end.
                text.setText(String.format(
                    Locale.ROOT,
                    "#%06X",
                    0xffffff and color.element
                ))
                text.setSelection(text.length())
            }
            guard.element = false
        }

        @JvmStatic
        fun writeTextFile(file: File, text: String) {
            // Blank text fails with IllegalArgumentException before anything is written, leaving
            // an existing file untouched.
            require(!text.isBlank())
            file.writeText(text)
        }

        @JvmStatic
        fun checkSizeAndStep(i: Int, i2: Int) {
            // A message is built only when a value is not positive. (0, 5) gives "Both size 0 and
            // step 5 …", while equal values like (-1, -1) mention only the size.
            val message = when {
                i <= 0 || i2 <= 0 -> {
                    when {
                        i != i2 -> "Both size $i and step $i2 must be greater than zero."
                        else -> "${"size $i"} must be greater than zero."
                    }
                }
                else -> null
            }
            require(i > 0 && i2 > 0) { message.toString() }
        }

        @JvmStatic
        fun collectAnnotatedMethods(c: Class<*>, list: ArrayList<Method>) {
            try {
                for (method in c.declaredMethods) {
                    if (AppHelpers.findAnnotation(method, Handler::class.java) != null) list.add(
                        method
                    )
                }
            } catch (e: Exception) {
            }
            if (c != Object::class.java)
                collectAnnotatedMethods(c.superclass, list)
        }

        @JvmStatic
        fun isSocketNameError(e: AssertionError): Boolean {
            // Both a non-null cause and a message containing "getsockname failed" are needed.
            return e.cause != null && e.message?.contains("getsockname failed") == true
        }

        @JvmStatic
        fun joinPath(root: String, path: String): String {
            val normalizedRoot = AppHelpers.normalizePath(root)
            val normalizedPath = AppHelpers.normalizePath(path)
            return AppHelpers.normalizePath(normalizedRoot.trimEnd('/') + normalizedPath)
        }

        @JvmStatic
        fun applyBodyTextStyle(resources: Resources, view: TextView) {
            // getDimension already returns scaled pixels, so the size is applied in PX units to
            // avoid scaling twice.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp16))
            view.setTextColor(resources.getColor(R.color.selvivia_text_primary))
        }

        @JvmStatic
        fun toObjectArray(collection: Collection<Any?>): Array<Any?> {
            val size = collection.size
            if (size == 0) return AppHelpers.EMPTY_ARRAY
            val it = collection.iterator()
            if (!it.hasNext()) return AppHelpers.EMPTY_ARRAY
            var dest = arrayOfNulls<Any>(size)
            var i = 0

            while (true) {
                dest[i++] = it.next()
                if (i < dest.size) {
                    if (!it.hasNext()) return dest.copyOf(i)
                    continue
                }

                if (!it.hasNext()) return dest

                // If i*3+1 overflows, newSize is not above i, so it is capped at Int.MAX_VALUE -
                // 2. Once i is already there, OutOfMemoryError is thrown.
                var newSize = (i * 3 + 1) ushr 1
                if (newSize <= i) {
                    newSize = Int.MAX_VALUE - 2
                    if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                }
                dest = dest.copyOf(newSize)
            }
        }

        @JvmStatic
        fun toObjectArrayTyped(collection: Collection<Any?>, array: Array<Any?>): Array<Any?> {
            val collectionSize = collection.size
            if (collectionSize == 0) {
                if (array.isNotEmpty()) {
                    array[0] = null
                }
                return array
            }
            val it = collection.iterator()

            if (!it.hasNext()) {
                if (array.isNotEmpty()) {
                    array[0] = null
                }
                return array
            }

            var dest = if (collectionSize <= array.size) {
                array
            } else {
                java.lang.reflect.Array.newInstance(array.javaClass.componentType, collectionSize) as Array<Any?>
            }

            var i = 0
            while (true) {
                dest[i++] = it.next()
                if (i < dest.size) {
                    if (!it.hasNext()) {
                        // Only the caller's own array gets a null marker after the last element,
                        // e.g. an array of 5 with 3 items becomes [a, b, c, null, old]. A newly
                        // allocated array is trimmed instead.
                        if (dest === array) {
                            dest[i] = null
                            return dest
                        }
                        return dest.copyOf(i)
                    }
                    continue
                }

                if (!it.hasNext()) return dest

                var newSize = (i * 3 + 1) ushr 1
                if (newSize <= i) {
                    newSize = Int.MAX_VALUE - 2
                    if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                }
                dest = dest.copyOf(newSize)
            }
        }

        @JvmStatic
        fun hexDigitValue(c: Char): Int {
            return when (c) {
                in '0'..'9' -> c - '0'
                in 'a'..'f' -> c - 'a' + 10
                in 'A'..'F' -> c - 'A' + 10
                else -> throw IllegalArgumentException("Unexpected hex digit: $c")
            }
        }

        @JvmStatic
        fun colorToHsvArray(fs: FloatArray, n: Ref.IntRef) {
            val f = fs[0]
            val f2 = fs[1]
            Color.colorToHSV(n.element, fs)
            if (fs[1] == 0.0f) fs[0] = f
            if (fs[2] == 0.0f) fs[1] = f2
        }

        @JvmStatic
        fun regionMatches(a: ByteArray, aOffset: Int, bOffset: Int, b: ByteArray, count: Int): Boolean {
            for (i in 0 until count) if (a[aOffset + i] != b[bOffset + i]) return false
            return true
        }

        @JvmStatic
        fun avcCodecString(profile: Int, compat: Int, level: Int): String {
            return String.format("avc1.%02X%02X%02X", profile, compat, level)
        }

        @JvmStatic
        fun hevcCodecString(profileSpace: Int, tierFlag: Boolean, profileIdc: Int, compatFlags: Int, constraints: IntArray, level: Int): String {
            val tier = if (tierFlag) 'H' else 'L'
            val builder = StringBuilder(
                Util.formatInvariant(
                    "hvc1.%s%d.%X.%c%d",
                    PROFILE_SPACE_NAMES[profileSpace],
                    profileIdc,
                    compatFlags,
                    tier,
                    level
                )
            )
            var end = constraints.size
            while (end > 0) {
                if (constraints[end - 1] != 0) break
                end--
            }
            for (i in 0 until end) {
                builder.append(String.format(".%02X", constraints[i]))
            }
            return builder.toString()
        }

        @JvmStatic
        fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
            // Infix or binds tighter than <, so the first test is true when either value has its
            // sign bit set. Checking size - offset rather than offset + byteCount avoids overflow.
            // For size 4, offset 2, count 3 the check throws.
            if (offset or byteCount < 0 || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
            }
        }

        @JvmStatic
        fun collectInterfaces(c: Class<*>, list: ArrayList<Class<*>>) {
            for (interfaceClass in c.interfaces) {
                list.add(interfaceClass)
                collectInterfaces(interfaceClass, list)
            }
        }

        @JvmStatic
        fun createStorageClient(
            config: StorageConfig
        ): RemoteAccess {
            // Exact, case-sensitive match on the protocol, with "ftp" and "ftps" sharing one
            // client.
            return when (config.protocol) {
                "webdav" -> WebDavClient(config)
                "smb" -> SmbStorageClient(config)
                "sftp" -> SftpStorage(config)
                "ftp", "ftps" -> FtpClient(config)
                else -> throw IllegalStateException("Unsupported storage protocol")
            }
        }

        // Permutes the bits of l through swap steps and stores the result, masked
        // to the odd bit positions, unshifted in ls[i] and shifted left by one in ls[i + 1].
        @JvmStatic
        fun interleaveBits(l: Long, ls: LongArray, i: Int) {
            // The five delta swaps, at distances 16, 8, 4, 2 and 1, shuffle the two 32-bit halves:
            // bit j of the low half ends at bit 2j and bit j of the high half at bit 2j+1. For
            // example, bit 32 moves 16, 8, 4, 2 and finally 1.
            var t = ((l ushr 16) xor l) and 0xffff0000L
            var k = l xor (t xor (t shl 16))
            t = ((k ushr 8) xor k) and 0x0000ff000000ff00L
            k = k xor (t xor (t shl 8))
            t = ((k ushr 4) xor k) and 0x00f000f000f000f0L
            k = k xor (t xor (t shl 4))
            t = ((k ushr 2) xor k) and 0x0c0c0c0c0c0c0c0cL
            k = k xor (t xor (t shl 2))
            t = ((k ushr 1) xor k) and 0x2222222222222222L
            k = k xor (t xor (t shl 1))
            // -0x5555555555555556L == 0xAAAAAAAAAAAAAAAA
            ls[i] = k and -0x5555555555555556L
            ls[i + 1] = (k shl 1) and -0x5555555555555556L
        }

        @JvmStatic
        fun normalizeKey(s: String): String {
            // The text after the last dot, in lowercase, so "Archive.TAR.GZ" gives "gz". A name
            // without a dot gives "".
            return s.substringAfterLast('.', "").lowercase(Locale.ROOT)
        }

        @JvmStatic
        fun formatDuration(l: Long): String {
            val value = when {
                l <= -999_500_000 -> "${(l - 500_000_000) / 1_000_000_000} s "
                l <= -999_500 -> "${(l - 500_000) / 1_000_000} ms"
                l <= 0 -> "${(l - 500) / 1_000} µs"
                l >= 999_500 -> {
                    if (l < 999_500_000) "${(l + 500_000) / 1_000_000} ms"
                    else "${(l + 500_000_000) / 1_000_000_000} s "
                }
                else -> "${(l + 500) / 1_000} µs"
            }
            return "%6s".format(value)
        }

        @JvmStatic
        fun findAnnotation(
            element: AnnotatedElement,
            c1: Class<out Annotation>
        ): Annotation? {
            // Each top-level lookup gets a fresh visited set.
            return findAnnotationRecursive(element, c1, HashSet())
        }

        @JvmStatic
        fun findAnnotationRecursive(
            element: AnnotatedElement,
            c1: Class<out Annotation>,
            visited: HashSet<AnnotatedElement>
        ): Annotation? {
            // Annotation types can annotate each other, as Retention and Documented do, so the
            // visited set stops the meta-annotation walk from looping.
            if (visited.contains(element)) return null
            visited.add(element)

            element.getAnnotation(c1)?.let { return it }

            for (annotation in element.annotations) {
                // The cast reaches annotationType() on the Java interface, and recursion then
                // looks for c1 on that annotation's own type.
                findAnnotationRecursive((annotation as java.lang.annotation.Annotation).annotationType(), c1, visited)
                    ?.let { return it }
            }
            return null
        }

        /**
         * The URIs an intent shares: EXTRA_STREAM as one Uri (ACTION_SEND) or a list
         * (ACTION_SEND_MULTIPLE), else the clip data's URIs; duplicates are dropped.
         */
        @JvmStatic
        fun getSharedUris(intent: Intent): List<Uri> {
            // LinkedHashSet drops duplicates while keeping first-seen order, and the clip data is
            // read only when the extras supplied no URI.
            val uris = LinkedHashSet<Uri>()
            @Suppress("DEPRECATION")
            when (val stream = intent.extras?.get(Intent.EXTRA_STREAM)) {
                is Uri -> uris.add(stream)
                is List<*> -> stream.filterIsInstance<Uri>().forEach { uris.add(it) }
            }
            val clip = intent.clipData
            if (uris.isEmpty() && clip != null) {
                for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
            }
            return uris.toList()
        }

        /** An intent for target carrying uris the way getSharedUris reads them, with read access granted. */
        @JvmStatic
        fun buildUriIntent(context: Context, target: Class<*>, uris: List<Uri>): Intent {
            // The same URIs go in EXTRA_STREAM and in the clip data, because the read-grant flag
            // applies to URIs held in the clip data. An empty list gets no clip.
            val intent = Intent(context, target)
                .setAction(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (uris.isNotEmpty()) {
                val clip = ClipData.newRawUri("", uris[0])
                for (uri in uris.drop(1)) clip.addItem(ClipData.Item(uri))
                intent.clipData = clip
            }
            return intent
        }

        /** A finished transfer's line is shown in the success colour, any other state plainly. */
        @JvmStatic
        fun applyStatusStyle(view: TextView, state: String) {
            // Only the exact string "complete" gets the success colour.
            view.setTextColor(view.resources.getColor(
                if (state == "complete") R.color.selvivia_transfer_success else R.color.selvivia_text_primary))
        }

        @JvmStatic
        fun isSuccessCode(i: Int): Boolean = i in 200..299

        /**
         * HTTP 1xx range.
         */
        @JvmStatic
        fun isInformationalCode(i: Int): Boolean = i in 100..199

        @JvmStatic
        fun normalizePath(path: String): String {
            // Rejects paths over 4096 chars, characters below 0x20 and backslashes, and below any
            // "." or ".." segment, with IllegalArgumentException.
            require(path.length <= 4096 && path.all { ch -> ch.code >= 0x20 && ch != '\\' })
            val components = path.split('/').filter { it.isNotEmpty() }
            require(components.none { it == "." || it == ".." })
            // Empty segments vanish, so the result always starts with one slash and has no
            // trailing one. "a//b/" gives "/a/b" and "" gives "/".
            return "/" + components.joinToString("/")
        }
    }
}
