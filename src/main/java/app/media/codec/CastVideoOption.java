/*
 * Immutable set of cast encoding settings whose constructor rejects any value outside the allowed
 * ranges, so every instance that exists has passed all the checks. copyWithSize and
 * withOrientation build new instances through that same constructor, so they can throw too.
 * ResolutionCalculator turns a content size into a width and height that pass the size checks for
 * a given resolution and encoder alignment.
 */
package app.media.codec;

public final class CastVideoOption {
    public final int resolution;
    public final int width;
    public final int height;
    public final int fps;
    public final int codec;
    public final int bitrate;

    public CastVideoOption(int resolution, int width, int height, int fps, int codec, int bitrate) {
        super();
        this.resolution = resolution;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.codec = codec;
        this.bitrate = bitrate;
        // Resolution is the short-side limit and may only be 720 or 1080.
        if (resolution != 720 && resolution != 1080) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        if (!(16 <= width && width < 1921 && 16 <= height && height < 1921)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // The long side may reach 16:9 of the resolution with integer division, for example 720 *
        // 16 / 9 = 1280 and 1080 * 16 / 9 = 1920.
        if (!(Math.min(width, height) <= resolution && Math.max(width, height) <= resolution * 16 / 9)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        if (fps != 30 && fps != 60) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        if (codec != 1 && codec != 2) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // Accepts bitrates from 100000 up to 40000000 inclusive.
        if (!(100000 <= bitrate && bitrate < 40000001)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
    }

    /**
     * Keeps every field except the size and runs the full validation again, so a swapped or new
     * size that breaks the limits throws.
     */
    public static CastVideoOption copyWithSize(CastVideoOption option, int width, int height) {
        return new CastVideoOption(option.resolution, width, height, option.fps, option.codec, option.bitrate);
    }

    public final CastVideoOption withOrientation(boolean isLandscape) {
        // Returns this instance unchanged when the orientation already matches or the frame is
        // square; otherwise swaps the sides, so 1280x720 with isLandscape false becomes 720x1280.
        return (this.width > this.height == isLandscape || this.width == this.height) ? this : copyWithSize(this, this.height, this.width);
    }

    public static final class ResolutionCalculator {
        public static kotlin.Pair fitResolution(int contentWidth, int contentHeight, int maxShortSide, int widthAlignment, int heightAlignment) {
            if (!(contentWidth > 0 && contentHeight > 0 && kotlin.collections.CollectionsKt.listOf(new Integer[]{720, 1080}).contains(Integer.valueOf(maxShortSide)))) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            if (!(1 <= widthAlignment && widthAlignment < 1921 && 1 <= heightAlignment && heightAlignment < 1921)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            // scale down (never up) so the short side fits the resolution and the long side fits 16:9
            double scale = Math.min(1.0, Math.min((double) maxShortSide / ((double) Math.min(contentWidth, contentHeight)), ((double) ((maxShortSide * 16) / 9)) / ((double) Math.max(contentWidth, contentHeight))));
            // Truncates, then rounds down to a multiple of the alignment, so the size never grows
            // past the limits. At alignment 16, 2560x1440 scaled by 0.75 becomes 1920x1072,
            // because 1080 / 16 = 67 and 67 * 16 = 1072.
            int scaledWidth = (((int) (((double) contentWidth) * scale)) / widthAlignment) * widthAlignment;
            int scaledHeight = (((int) (((double) contentHeight) * scale)) / heightAlignment) * heightAlignment;
            // Tiny content or a large alignment can push a side below the 16-pixel minimum that
            // the constructor also enforces.
            if (scaledWidth < 16 || scaledHeight < 16) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            return new kotlin.Pair<>(scaledWidth, scaledHeight);
        }
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getFps() {
        return this.fps;
    }

    public final int getCodec() {
        return this.codec;
    }

    public final int getBitrate() {
        return this.bitrate;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CastVideoOption)) {
            return false;
        }
        CastVideoOption other = (CastVideoOption) obj;
        if (this.resolution != other.resolution) {
            return false;
        }
        if (this.width != other.width) {
            return false;
        }
        if (this.height != other.height) {
            return false;
        }
        if (this.fps != other.fps) {
            return false;
        }
        if (this.codec != other.codec) {
            return false;
        }
        if (this.bitrate != other.bitrate) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the usual multiply-by-31 fold over all six fields. Overflow wraps silently, which
        // is harmless for hashing.
        return ((((this.resolution * 31 + this.width) * 31 + this.height) * 31 + this.fps) * 31 + this.codec) * 31 + this.bitrate;
    }

    @Override
    public final String toString() {
        return "CastVideoOption(resolution=" + this.resolution + ", width=" + this.width + ", height=" + this.height + ", fps=" + this.fps + ", codec=" + this.codec + ", bitrate=" + this.bitrate + ")";
    }
}
