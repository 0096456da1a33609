/*
 * Rate-limited logging of encoded frames. frame() counts frames, measures the gap since the
 * previous call and decides whether to log. The Companion's describe walks the buffer's HEVC NAL
 * units to build the summary line. Each instance keeps its own counters and timestamps as plain
 * fields without locking, so each pipeline stage needs its own instance.
 */
package org.webrtc;

import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/** Logs sampled encoded frames with a short summary of their HEVC NAL units. */
public final class RppHevcTrace {
  /**
   * Singleton that holds the stateless parsing helpers.
   */
  public static final Companion Companion = new Companion();
  private static final String TAG = "RpHevc";
  private static final long LOG_INTERVAL_MS = 5_000L;
  private static final long STALL_MS = 500L;
  private static final int MAX_NALS = 32;
  private static final int MAX_CRC_BYTES = 128;
  private final String stage;
  private long frames;
  /**
   * -1 means no frame has arrived yet, so the first reported gap is 0.
   */
  private long previousMs = -1L;
  /**
   * -1 means nothing has been logged yet, so the first frame is always logged.
   */
  private long sampledMs = -1L;

  public RppHevcTrace(String stage) {
    this.stage = stage;
  }

  public final void frame(EncodedImage image) {
    long now = SystemClock.elapsedRealtime();
    long gap = previousMs >= 0L ? now - previousMs : 0L;
    previousMs = now;
    frames++;
    boolean key = image.frameType == EncodedImage.FrameType.VideoFrameKey;
    // A frame is skipped only when it is a delta frame, the last log was under 5 s ago and it
    // arrived within 500 ms of the previous frame. For example, a delta frame 40 ms after the last
    // one and 2 s after the last log is dropped, while one arriving 600 ms late is logged as a
    // stall.
    if (!key && sampledMs >= 0L && now - sampledMs < LOG_INTERVAL_MS && gap < STALL_MS) {
      return;
    }
    sampledMs = now;
    // bytes comes from remaining(), so it depends on the buffer's current position. describe reads
    // with absolute gets and leaves that position unchanged.
    Log.i(TAG, stage + " frame=" + frames + " gapMs=" + gap + " localCaptureNs=" + image.captureTimeNs
        + " key=" + key + " bytes=" + image.buffer.remaining() + " " + Companion.describe(image.buffer));
  }

  public static final class Companion {
    private Companion() {}

    /**
     * Lists the NAL unit types (Annex B or 4-byte length-prefixed) up to the first VCL unit and
     * adds a CRC32 over that unit's leading bytes.
     */
    public final String describe(ByteBuffer buffer) {
      int limit = buffer.limit();
      int start = buffer.position();
      // The format is chosen once, from the bytes at the position. A start code there means Annex
      // B; otherwise the buffer is read as 4-byte big-endian length prefixes.
      boolean annexB = startCodeLength(limit, buffer, start) != 0;
      CRC32 vclCrc = new CRC32();
      int vclPrefixBytes = 0;
      List<Integer> nals = new ArrayList<>();
      int index = start;
      // The walk stops after 32 NAL types to keep the log line bounded.
      while (index < limit && nals.size() < MAX_NALS) {
        int nalStart;
        int nalEnd;
        if (annexB) {
          int length = startCodeLength(limit, buffer, index);
          if (length == 0) break;
          nalStart = index + length;
          // In Annex B the unit's end is unknown at this point, so it is set to the limit, and the
          // CRC loop below stops at the next start code instead.
          nalEnd = limit;
        } else {
          if (limit - index < 4) break;
          int length = readUnsignedByte(buffer, index) << 24
              | readUnsignedByte(buffer, index + 1) << 16
              | readUnsignedByte(buffer, index + 2) << 8
              | readUnsignedByte(buffer, index + 3);
          nalStart = index + 4;
          // A length below 2 has no room for the two-byte header, and a length running past the
          // limit is invalid; either ends the walk. For example, prefix 00 00 00 05 needs at least
          // 5 bytes after it.
          if (length < 2 || length > limit - nalStart) break;
          nalEnd = nalStart + length;
        }
        if (nalEnd - nalStart < 2) break;
        // The HEVC NAL type is bits 1 to 6 of the first header byte. For example, 0x40 gives 0x40
        // >> 1 & 0x3f = 32, and 0x26 gives 19.
        int type = readUnsignedByte(buffer, nalStart) >> 1 & 0x3f;
        nals.add(type);
        // Types below 32 are VCL units. The first one ends the walk, so units after it are never
        // listed.
        if (type < 32) {
          int vclEnd = nalStart;
          // The CRC covers at most the first 128 bytes of the unit, header included, and in Annex
          // B it also stops at a start code.
          while (vclEnd < nalEnd && vclEnd - nalStart < MAX_CRC_BYTES
              && (!annexB || startCodeLength(limit, buffer, vclEnd) == 0)) {
            vclCrc.update(readUnsignedByte(buffer, vclEnd));
            vclEnd++;
          }
          vclPrefixBytes = vclEnd - nalStart;
          // irap is true only for types 16 through 23.
          return "nal=" + nals + " irap=" + (type >= 16 && type < 24) + " vclPrefixBytes="
              + vclPrefixBytes + " vclCrc32=" + Long.toString(vclCrc.getValue(), 16);
        }
        // In Annex B the scan resumes just past the two-byte header and moves one byte at a time
        // to the next start code or the limit.
        index = annexB ? nalStart + 2 : nalEnd;
        while (annexB && index < limit && startCodeLength(limit, buffer, index) == 0) index++;
      }
      // Reached when no VCL unit appears before the limit, a malformed length or the 32-unit cap.
      return "nal=" + nals + " vcl=unknown";
    }

    /**
     * Returns 3 for 00 00 01, 4 for 00 00 00 01 and 0 otherwise. At least 3 bytes must remain
     * before any match is tried.
     */
    private static int startCodeLength(int limit, ByteBuffer buffer, int index) {
      int remaining = limit - index;
      if (remaining >= 3 && readUnsignedByte(buffer, index) == 0 && readUnsignedByte(buffer, index + 1) == 0) {
        if (readUnsignedByte(buffer, index + 2) == 1) return 3;
        if (remaining >= 4 && readUnsignedByte(buffer, index + 2) == 0 && readUnsignedByte(buffer, index + 3) == 1) {
          return 4;
        }
      }
      return 0;
    }

    private static int readUnsignedByte(ByteBuffer buffer, int index) {
      // The absolute get leaves the position untouched, and the mask maps the signed byte into 0
      // to 255.
      return buffer.get(index) & 0xff;
    }
  }
}
