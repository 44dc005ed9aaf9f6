/*
 * Loads bundled resources and reworks their contents: it opens a resource as a data stream, splits
 * a stream into text lines, recolours a PNG palette and replaces substrings. patchBytes unpacks
 * packed ints into quadruples for applyPatches, which finds the PLTE chunk, edits it and
 * recomputes its checksum through crc32. crc32 builds its lookup table on first use and keeps it
 * in crcTable for later calls.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class ResourceUtil {
  private static int[] crcTable;

  public static DataInputStream openStream(String path) {
    try {
	  // The lookup goes through the String class, so a path without a leading slash is taken
	  // relative to that class's package.
	  return new DataInputStream(path.getClass().getResourceAsStream(path));
    } catch (Exception e) {
      return null;
    }
  }

  // Reads lines ended by CR, LF or CRLF; byte 0xAC inside a line stands for a line break.
  public static final String[] readStrings(DataInputStream dis, int size) {
    String[] res = new String[size];
    // Set when the previous line ended in CR, so the LF that follows is skipped and CRLF counts as
    // one break.
    boolean cr = false;
    for (int i = 0; i < size; i++) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try {
        byte b = dis.readByte();
        if (cr && b == 10)
          b = dis.readByte();
        do {
          if ((b & 0xFF) == 0xAC)
            b = 10;
          bos.write(b);
        } while ((b = dis.readByte()) != 10 && b != 13);
        res[i] = new String(bos.toByteArray(), 0, bos.size());
        cr = b == 13;
      } catch (EOFException e) {
        res[i] = new String(bos.toByteArray(), 0, bos.size());
      } catch (IOException ex) {
      }
    }
    return res;
  }

  /**
   * CRC-32 as PNG uses it: reflected polynomial 0xEDB88320, register starting at all ones, result
   * inverted and masked to an unsigned 32-bit value.
   */
  private static long crc32(byte[] buf, int offset, int len) {
    if (crcTable == null) {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
        int c = n;
        int k = 8;
        while (--k >= 0)
          if ((c & 1) != 0) {
            c = 0xEDB88320 ^ (c >>> 1);
          } else {
            c >>>= 1;
          }
        crcTable[n] = c;
      }
    }

    int i = -1;
    while (--len >= 0) {
      i = crcTable[(i ^ buf[offset++]) & 0xFF] ^ (i >>> 8);
    }
    return (long)~i & 0xFFFFFFFFL;
  }

  // Walks the PNG chunks, overwrites entries of the PLTE chunk and recomputes its CRC.
  private static boolean applyPatches(byte[] data, short[][] patches) {
    // Offset 8 skips the PNG signature; each chunk is a 4-byte length, a 4-byte type, the data and
    // a 4-byte CRC.
    int offset = 8;
    while (offset < data.length) {
      int len = (data[offset] << 24) + (data[offset + 1] << 16) + (data[offset + 2] << 8) +
                (data[offset + 3] & 0xFF);
      if (data[(offset += 4)] == 80 && data[(offset + 1)] == 76 && data[(offset + 2)] == 84 &&
          data[(offset + 3)] == 69) {
        offset += 4;
        for (int ii = 0; ii < patches.length; ii++) {
          // Palette entries are 3 bytes, so entry 2 starts 6 bytes into the chunk data.
          int offset2 = offset + patches[ii][0] * 3;
          data[offset2] = (byte)(patches[ii][1] & 0xFF);
          data[(offset2 + 1)] = (byte)(patches[ii][2] & 0xFF);
          data[(offset2 + 2)] = (byte)(patches[ii][3] & 0xFF);
        }

        // The CRC covers the type and data, hence the start 4 bytes back and len + 4 bytes; it is
        // written big-endian right after the data.
        long crc = crc32(data, offset - 4, len + 4);
        data[(offset + len)] = (byte)((crc & 0xFF000000) >> 24);
        data[(offset + len + 1)] = (byte)((crc & 0xFF0000) >> 16);
        data[(offset + len + 2)] = (byte)((crc & 0xFF00) >> 8);
        data[(offset + len + 3)] = (byte)(crc & 0xFF);
        return true;
      }
      // offset points at the type here, so len + 8 skips type, data and CRC.
      offset = offset + len + 8;
    }
    return false;
  }

  // Each entry packs index, red, green and blue into one int, highest byte first.
  public static boolean patchBytes(byte[] data, int[] pal) {
    // For example, 0x02FF8000 gives index 2, red 255, green 128, blue 0.
    short[][] sPal = new short[pal.length][4];
    int i = 0;
    for(int len = pal.length; i < len; i++) {
      int p = pal[i];
      sPal[i][0] = (short)(p >> 24 & 0xFF);
      sPal[i][1] = (short)((p >> 16) & 0xFF);
      sPal[i][2] = (short)((p >> 8) & 0xFF);
      sPal[i][3] = (short)(p & 0xFF);
    }
    return applyPatches(data, sPal);
  }

  public static String replace(String str, String pattern, String replace) {
    if (str.length() == 0) return str;
    int e = 0;
    int lp = pattern.length();
    // An empty pattern would match at 0 forever, so the input is returned as is.
    if (lp == 0) return str;
    StringBuffer result = new StringBuffer();
    while (true) {
      if ((e = str.indexOf(pattern)) == -1) break;
      if (e != 0) {
        result.append(str.substring(0, e)).append(replace);
      } else {
        result.append(replace);
      }
      // Each pass keeps the text before the match, then the replacement, and goes on after the
      // match; "a-b-c" with "-" to "+" gives "a+b+c".
      str = str.substring(e + lp);
    }

    result.append(str);
    return result.toString();
  }
}
