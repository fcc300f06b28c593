package unnamed;

import java.io.DataInputStream;

/// <summary>
/// Represents a texture split into square tiles.
/// </summary>
public final class Texture {
  public int width;

  public int widthMask;

  public int widthShift;

  public int pixelSize;

  public int tilesPerRow;

  public int tileMaskX;

  public int tilesPerColumn;

  public int tileMaskY;

  /// <summary>
  /// Holds height map used during colouring.
  /// </summary>
  public byte[][] tiles;

  public int paletteSize;

  public int[] palette;

  /// <summary>
  /// Holds recoloured variants of the palette.
  /// </summary>
  public int[][] paletteVariants;

  public Texture() {
  }

  /**
   * Tiles are stored tile by tile. A pixel is addressed by picking its tile, then its offset
   * inside that tile.
   */
  private byte[] tileAt(int index) {
    return tiles[index];
  }

  private final byte pixelAt(int x, int y) {
    return tiles[tileIndex(x, y)][pixelIndex(x, y)];
  }

  private final int tileIndex(int x, int y) {
    // Both axes use widthShift because tiles are square. With width 16 and 4 tiles per row, pixel
    // (37, 20) is in tile 2 + 1*4 = 6.
    return (x >> widthShift) + (y >> widthShift) * tilesPerRow;
  }

  private final int pixelIndex(int x, int y) {
    // Continuing that example, the offset is 5 + 4*16 = 69.
    return (x & widthMask) + (y & widthMask) * width;
  }

  // Reads texture from a data stream
  public Texture(DataInputStream input, int expectedTileSize)
      throws Exception {
    width = input.readByte();
    if (width != expectedTileSize) {
      throw new Exception("Texture is width incorrect: " + width);
    }
    // The mask and shift only work if width is a power of two. The same applies to tile counts for
    // the wrapping in getTile.
    widthMask = width - 1;
    widthShift = BitMath.log2(width);
    tilesPerRow = input.readByte();
    tileMaskX = tilesPerRow - 1;
    tilesPerColumn = input.readByte();
    tileMaskY = tilesPerColumn - 1;

    pixelSize = width * tilesPerRow;

    int padding = 5;

    int tileLength = width * width;
    // The last five tiles in the stream are skipped and get no storage, so only indices below
    // tilesPerRow*tilesPerColumn-5 exist.
    tiles = new byte[tilesPerRow * tilesPerColumn - padding][tileLength];

    // Read texture tiles
    for (int i = 0; i < tilesPerRow * tilesPerColumn; i++) {
      int n = tileLength;
      if (i < tilesPerRow * tilesPerColumn - padding) {
        while (n > 0) {
          // read may return fewer bytes than asked for, so reading repeats until the tile is full.
          n -= input.read(tiles[i], tileLength - n, n);
        }
      } else {
        // Skip the padding tiles at the end
        input.skipBytes(n);
      }

    }

    // Read palette
    paletteSize = input.readShort();
    // Pixel values are Java bytes, which top out at 127, so at most 128 colours can be indexed.
    if (paletteSize > 128 || paletteSize < 1) {
      throw new Exception("Number of colors must be in range <1,128>");
    }
    palette = new int[paletteSize];

    for (int i = 0; i < paletteSize; i++) {
      // Turn 24 bits RGB into opaque ARGB
      palette[i] = 0xff000000 | input.readInt();
    }
    // The constructor closes the stream, so the caller must not read from it afterwards.
    input.close();
  }


  public final void generate(int texturesPerRow, // tiles per row and column
                             int textureSize, // tile size in pixels
                             int randomness, // initial noise amplitude
                             int amplitudeFactor, // noise amplitude factor applied on each further level
                             int[] initial_palette) throws Exception {
    width = textureSize;

    widthMask = width - 1;

    widthShift = BitMath.log2(width);

    palette = initial_palette;
    paletteSize = palette.length;
    if (paletteSize > 128 || paletteSize < 1) {
      throw new Exception("Number of colors must be in range <1,128>");
    }

    tilesPerRow = texturesPerRow;
    tileMaskX = tilesPerRow - 1;
    tilesPerColumn = tilesPerRow;
    tileMaskY = tilesPerColumn - 1;

    pixelSize = tilesPerRow * width;

    int half = pixelSize >> 1;
    // Coordinates are masked with this value, so the texture wraps at its edges and tiles
    // seamlessly. pixelSize must be a power of two.
    int wrapMask = pixelSize - 1;
    int level_width; // distance between already computed points
    int level_width_middle; // offset of the points computed on this level

    // An existing tiles array is reused, so it must already match the requested dimensions.
    if (tiles == null) {
      tiles = new byte[tilesPerRow * tilesPerRow][width * width];
    }

    // Seed the corner points
    tiles[tileIndex(0, 0)][0] = (byte) Noise.random(paletteSize);

    tiles[tileIndex(half, 0)][0] = (byte) Noise.random(paletteSize);

    tiles[tileIndex(0, half)][0] = (byte) Noise.random(paletteSize);

    tiles[tileIndex(half, half)][0] = (byte) Noise.random(paletteSize);

    // Midpoint displacement, halving the point distance on each level
    level_width = half;
    level_width_middle = level_width >> 1;
    int amplitude = randomness;
    int scale = paletteSize;
    while (true) {
      // Amplitudes are 16.16 fixed point. For randomness 32768 with 16 colours, the first noise is
      // 8. With amplitudeFactor at 32768, later levels get 4, 2, 1.
      int noise = amplitude * scale >> 16;
      if (level_width < 2) {
        break;
      }
      // First part of interpolation, along rows
      for (int y = 0;
          y < pixelSize;
          y += level_width
          ) {
        for (int x = level_width_middle;
            x < pixelSize;
            x += level_width
            ) {
          int value = (pixelAt(x - level_width_middle, y)
              + pixelAt((x + level_width_middle) & wrapMask, y)
              >> 1) + Noise.randomSigned(noise);
          // Out-of-range values are reflected once. For example, -3 becomes 3, and with 16 colours
          // 17 becomes 14.
          if (value < 0) {
            value = -value;
          }
          if (value >= paletteSize) {
            value = (paletteSize << 1) - value - 1;
          }
          tiles[tileIndex(x, y)][pixelIndex(x, y)] = (byte) value;
        }
      }

      // Second part of interpolation, along columns
      for (int y = level_width_middle;
          y < pixelSize;
          y += level_width
          ) {
        // This steps by half the spacing, so the columns through both the old points and the new
        // row midpoints get filled.
        for (int x = 0;
            x < pixelSize;
            x += level_width_middle
            ) {
          int value = (pixelAt(x, y - level_width_middle)
              + pixelAt(x, (y + level_width_middle) & wrapMask)
              >> 1) + Noise.randomSigned(noise);
          if (value < 0) {
            value = -value;
          }
          if (value >= paletteSize) {
            value = (paletteSize << 1) - value - 1;
          }
          tiles[tileIndex(x, y)][pixelIndex(x, y)] = (byte) value;
        }
      }

      level_width >>= 1;
      level_width_middle >>= 1;
      amplitude = noise;
      scale = amplitudeFactor;
    }


    for (
        int y = 0;
        y < pixelSize;
        y++) {
      for (int x = 0; x < pixelSize; x++) {
        byte v = tiles[tileIndex(x, y)][pixelIndex(x, y)];
        // Every value ends in 1..length-1, so generated tiles never reference palette entry 0.
        if (v < 1 || v >= palette.length) {
          tiles[tileIndex(x, y)][pixelIndex(x, y)] = 1;
        }
      }
    }

  }


  /// <summary>
  /// Gets the matrix tile
  /// </summary>
  /// <param name="x">Column.</param>
  /// <param name="y">Row.</param>
  public final byte[] getTile(int x, int y) {
    // The coordinates wrap through the masks, which assumes power-of-two tile counts.
    return tileAt((x & tileMaskX) + (y & tileMaskY) * tilesPerRow);
  }

  public final void computePalettes(int[] colors, int[] factors) {
    int arrayLength = colors.length;

    //Validate recolouring palettes and sorting coefficients array
    if (factors.length != arrayLength) {
      System.out.println(":: Compute Additional Pallets - array size incorrect");
      if (factors.length < arrayLength) {
        arrayLength = factors.length;
      }
    }

    // Set color variant holder array size
    if (paletteVariants == null) {
      // Allocated on the first call only. Later calls reuse the same variant rows.
      paletteVariants = new int[arrayLength][paletteSize];
    }

    for (int i = 0; i < paletteSize; i++) {
      int baseRGBA = palette[i];
      int red = (baseRGBA & (0xff << 16)) >> 16;
      int green = (baseRGBA & (0xff << 8)) >> 8;
      int blue = (baseRGBA & 0xff);

      // Apply color filters to palette
      for (int color_variation = 0; color_variation < arrayLength; color_variation++) {
        int customR = (colors[color_variation] & (0xff << 16)) >> 16;
        int customG = (colors[color_variation] & (0xff << 8)) >> 8;
        int customB = (colors[color_variation] & (0xff));

        int coeff = factors[color_variation];
        if (coeff > 65536) {
          coeff = 65536;
        }
        // The factor is a 16.16 blend weight, and 65536 gives the pure custom colour. Red 200
        // blended toward 100 with 16384 gives (200*49152 + 100*16384) >> 16 = 175.
        int reverseCoeff = 65536 - coeff;

        int r = ((red * reverseCoeff + customR * coeff) >> 16) << 16;
        int g = ((green * reverseCoeff + customG * coeff) >> 16) << 8;
        int b = (blue * reverseCoeff + customB * coeff) >> 16;
        // With coeff in 0..65536 each channel stays within 0..255, so the sum does not carry
        // between bytes.
        paletteVariants[color_variation][i] = 0xff000000 | r + g + b;
      }
    }
  }
}
