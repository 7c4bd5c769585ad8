/*
 * Loads, recolors, caches and draws images and multi-part sprites from packed asset files. Image
 * ids fall into ranges: ids 2048 and up come from big_image.bin, ids 384 to 2047 from
 * pak/img<n>.bin packs, and lower ids (plus pak ids with an empty entry) from image<n>.bin packs
 * in the folder named by context.assetFolder(). Each pack holds an offset table followed by the
 * image bytes. Recolored variants are made by decodeTintedImage, which reads the shared
 * renderFlags and tint fields, so callers set the tint fields and getImage or drawSpriteSet sets
 * renderFlags before any decode. drawSpriteSet parses .chr sprite sets into StageData and draws
 * one frame through the renderer, fetching some parts through getImage.
 */
package com.dalrevan.ChiKuneDoLite;

import androidx.core.content.LanguageSetting;
import app.engine.BitmapImage;
import app.engine.AssetFileStore;
import app.engine.SpriteRenderer;

public final class SpriteCache {
   /**
    * Source of raw asset bytes; it is assigned nowhere in this class, so it has to be set before
    * any load.
    */
   static AssetFileStore byteReader;
   /**
    * Draw target; drawSpriteSet skips drawing when it is null, while drawImage and drawImageRegion
    * use it directly.
    */
   static SpriteRenderer renderer;
   static LanguageSetting context;
   /**
    * Whole big_image.bin pack, read on first use; images with ids from 2048 are built over this
    * shared array with a start offset instead of a copied slice.
    */
   static byte[] bigImage;
   /**
    * Tint parameters read by decodeTintedImage and stored with each cached variant as its key:
    * under render flag 1 they are added to a gray level, under flag 4 they are percentages of each
    * channel.
    */
   static int tintRed;
   static int tintGreen;
   static int tintBlue;
   /**
    * Three lookup tables indexed by a 0..255 channel value (blue, green, red in that order); the
    * three entries for one color are summed to give a gray level under render flag 1.
    */
   static int[][] colorLut;
   /**
    * Shared flag bits: 1 means gray plus tint offset, 4 means percentage tint, 0x10 means load
    * without recoloring, and 2 or 8 make drawSpriteSet match variants by level instead of tint.
    */
   static int renderFlags;
   /**
    * Images by id (1..4095) loaded with no recoloring, plus every big image whatever its flags.
    */
   static BitmapImage[] imageCache;
   /**
    * Per-id slots holding recolored images with the tint they were made with.
    */
   static ImageSlot[] slotCache;
   /**
    * Loaded image<n>.bin packs indexed by n = (id >> 7) + 1, so index 0 is never used.
    */
   static byte[][] imageFiles;
   /**
    * Loaded pak/img<n>.bin packs indexed by n = ((id - 384) >> 7) + 1; index 0 is never used.
    */
   static byte[][] pakImageFiles;
   static StageData[] spriteSets;
   /**
    * Up to three tinted or level-specific copies per sprite set id, indexed [variant][id];
    * variantCounts[id] tells how many rows are in use for that id.
    */
   static StageData[][] variantSpriteSets;
   static byte[] variantCounts;
   /**
    * Reused to build .chr paths; drawSpriteSet empties it before each use.
    */
   static StringBuffer pathBuffer;
   /**
    * CRC-32 table, built on the first call to decodeTintedImage.
    */
   static long[] crcTable;

   static {
      // The array sizes fix the id ranges: 4096 image ids, 256 sprite set ids and three variants
      // per set.
      imageCache = new BitmapImage[4096];
      slotCache = new ImageSlot[4096];
      imageFiles = new byte[6][];
      pakImageFiles = new byte[8][];
      spriteSets = new StageData[256];
      variantSpriteSets = new StageData[3][256];
      variantCounts = new byte[256];
      pathBuffer = new StringBuffer(16);
      crcTable = null;
   }

   /**
    * Drops every loaded sprite set and its variants, nulling the nested frame arrays as well as
    * the table entries, and resets each variantCounts entry to 0 so drawSpriteSet parses the .chr
    * files again. Image caches are not touched. The per-id try means a failure in one set only
    * nulls its base entry before going on to the next id.
    */
   static void clearSpriteSets() {
      for (int set = 0; set < 256; ++set) {
         try {
            StageData data = spriteSets[set];
            if (data != null) {
               data.rectCount = 0;
               data.rects = null;
               for (int frame = 0; frame < data.frameCount; ++frame) {
                  data.frameParts[frame] = null;
                  data.partOffsetsX[frame] = null;
                  data.partOffsetsY[frame] = null;
               }
               data.frameCount = 0;
               data.frameParts = null;
               data.partOffsetsX = null;
               data.partOffsetsY = null;
               data.sheet = null;
            }
            spriteSets[set] = null;

            // Only rows counted in variantCounts hold entries for this id; the bound of 3 matches
            // the three variant rows.
            for (int variant = 0; variant < variantCounts[set] && variant < 3; ++variant) {
               StageData variantData = variantSpriteSets[variant][set];
               if (variantData != null) {
                  variantData.rectCount = 0;
                  variantData.rects = null;
                  for (int frame = 0; frame < variantData.frameCount; ++frame) {
                     variantData.frameParts[frame] = null;
                     variantData.partOffsetsX[frame] = null;
                     variantData.partOffsetsY[frame] = null;
                  }
                  variantData.frameCount = 0;
                  variantData.frameParts = null;
                  variantData.partOffsetsX = null;
                  variantData.partOffsetsY = null;
                  variantData.sheet = null;
               }
               variantSpriteSets[variant][set] = null;
            }

            variantCounts[set] = 0;
         } catch (Exception e) {
            spriteSets[set] = null;
         }
      }
   }

   /**
    * Recolors a PNG in place by rewriting its PLTE palette according to renderFlags and the tint
    * fields, then recomputes that chunk's CRC so the bytes stay a valid PNG, and wraps them in a
    * BitmapImage. The caller's array is modified. Returns null for an array of one byte or less,
    * when no PLTE tag is found, or on any exception; with no tint bits set the palette is written
    * back as read and only the CRC is rewritten.
    */
   public static BitmapImage decodeTintedImage(int length, byte[] data) {
      if (data.length <= 1) {
         return null;
      }
      // Standard reflected CRC-32 table with polynomial 0xEDB88320, as PNG uses for chunk
      // checksums.
      if (crcTable == null) {
         crcTable = new long[256];
         for (int n = 0; n < 256; ++n) {
            long crc = n;
            for (int bit = 0; bit < 8; ++bit) {
               if ((crc & 1L) == 1L) {
                  crc = crc >> 1 ^ 0xedb88320L;
               } else {
                  crc >>= 1;
               }
            }
            crcTable[n] = crc;
         }
      }

      try {
         // hex bytes of the PNG "PLTE" chunk type
         String[] chunkType = new String[]{"50", "4c", "54", "45"};
         int pos = 0;
         // Scans byte by byte for the chunk type; Integer.toHexString of a byte gives these
         // two-digit strings only for values 0..127, which covers the four ASCII letters. A miss
         // sets pos to 0, which the next check treats as not found.
         while (true) {
            if (pos >= length) {
               pos = 0;
               break;
            }
            if (Integer.toHexString(data[pos]).equals(chunkType[0])
                  && Integer.toHexString(data[pos + 1]).equals(chunkType[1])
                  && Integer.toHexString(data[pos + 2]).equals(chunkType[2])
                  && Integer.toHexString(data[pos + 3]).equals(chunkType[3])) {
               break;
            }
            ++pos;
         }
         if (pos == 0) {
            return null;
         }

         // The 4-byte big-endian chunk length sits just before the type; dividing it by 3 gives
         // the number of RGB entries, so a length of 48 gives 16 colors. Palette bytes start 8
         // bytes after the length field.
         pos -= 4;
         int colorCount = (data[pos] << 24 & ~0xffffff | data[pos + 1] << 16 & 0xff0000 | data[pos + 2] << 8 & 0xff00
               | data[pos + 3] & 0xff) / 3;
         int[] palette = new int[colorCount];
         int writePos = pos + 8;
         int readPos = writePos;

         for (int c = 0; c < colorCount; ++c) {
            int rgb = (data[readPos + 0] & 0xff) << 16 | (data[readPos + 1] & 0xff) << 8 | data[readPos + 2] & 0xff;
            palette[c] = rgb;
            readPos += 3;
            // Flag 1: a gray level from the three lookup tables, then each channel gets its tint
            // offset and is clamped to 0..255; gray 100 with tintRed 40 gives red 140, with
            // tintRed -120 it gives 0.
            if ((renderFlags & 1) != 0) {
               int[][] lut = colorLut;
               int gray = lut[0][rgb & 0xff] + lut[1][(rgb & 0xff00) >> 8] + lut[2][(rgb & 0xff0000) >> 16];
               int grayRgb = gray << 16 | gray << 8 | gray;
               int green = (grayRgb & 0xff00) >> 8;
               int blue = grayRgb & 0xff;
               int red = ((grayRgb & 0xff0000) >> 16) + tintRed;
               if (red >= 255) {
                  red = 255;
               }
               if (red <= 0) {
                  red = 0;
               }
               green += tintGreen;
               if (green >= 255) {
                  green = 255;
               }
               if (green <= 0) {
                  green = 0;
               }
               blue += tintBlue;
               if (blue >= 255) {
                  blue = 255;
               }
               if (blue <= 0) {
                  blue = 0;
               }
               palette[c] = blue | (green << 8 | red << 16);
            }
         }

         // Flag 4 runs after flag 1 when both are set: each channel is scaled by its tint as a
         // percentage and capped at 250, so red 200 with tintRed 150 gives 300, capped to 250, and
         // with tintRed 50 gives 100.
         if ((renderFlags & 4) != 0) {
            for (int c = 0; c < colorCount; ++c) {
               int rgb = palette[c];
               int red = ((rgb & 0xff0000) >> 16) * tintRed / 100;
               int green = ((rgb & 0xff00) >> 8) * tintGreen / 100;
               int blue = (rgb & 0xff) * tintBlue / 100;
               if (red > 250) {
                  red = 250;
               }
               if (green > 250) {
                  green = 250;
               }
               if (blue > 250) {
                  blue = 250;
               }
               palette[c] = red << 16 | green << 8 | blue;
            }
         }

         // The palette goes back over the same bytes it was read from, leaving writePos on the
         // chunk's CRC field.
         for (int c = 0; c < colorCount; ++c) {
            int rgb = palette[c];
            data[writePos] = (byte)(rgb >> 16);
            data[writePos + 1] = (byte)(rgb >> 8);
            data[writePos + 2] = (byte)rgb;
            writePos += 3;
         }

         // recompute the chunk CRC over the chunk type and palette data
         pos += 4;
         int crcEnd = colorCount * 3 + (pos + 4);
         long crc = 4294967295L;
         for (; pos < crcEnd; ++pos) {
            crc = crc >> 8 ^ crcTable[(int)((data[pos] ^ crc) & 0xffL)];
         }
         // The final XOR completes the CRC-32, which is stored big-endian in the 4 bytes after the
         // palette.
         int checksum = (int)(0xffffffffL ^ crc);
         data[writePos + 0] = (byte)(checksum >> 24 & 0xff);
         data[writePos + 1] = (byte)(checksum >> 16 & 0xff);
         data[writePos + 2] = (byte)(checksum >> 8 & 0xff);
         data[writePos + 3] = (byte)(checksum & 0xff);
         return new BitmapImage(data, 0, length);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Returns the image for an id with no recoloring, reading it from its pack on first use and
    * caching it in imageCache; ids outside 1..4095 give null. It never touches slotCache or
    * renderFlags.
    */
   public static BitmapImage loadImage(int id) {
      if (id > 0 && id < 4096) {
         BitmapImage cached = imageCache[id];
         if (cached != null) {
            return cached;
         }
         try {
            // Big images: offsets are relative to the data area, which starts after the leading
            // int and one 4-byte offset per entry; the size is the next offset minus this one. For
            // index 5 the offsets are read at bytes 24 and 28.
            if (id >= 2048) {
               int index = id - 2048;
               if (bigImage == null) {
                  bigImage = byteReader.loadAsset("big_image.bin");
               }
               byte[] pack = bigImage;
               int entryCount = pack[0] + 256 & 0xff;
               int dataStart = AssetFileStore.readInt(0, pack) * 4 + 4;
               int offset = AssetFileStore.readInt(index * 4 + 4, bigImage);
               int size = AssetFileStore.readInt((index + 1) * 4 + 4, bigImage) - offset;
               int start = dataStart + offset;
               if (size > 0 && index < entryCount) {
                  return imageCache[id] = new BitmapImage(bigImage, start, size);
               }
               return null;
            }

            // Pak ids go 128 entries per file: id 400 gives pakId 16, file 1, entry 16.
            if (id >= 384) {
               int pakId = id - 384;
               int file = (pakId >> 7) + 1;
               if (pakImageFiles[file] == null) {
                  pakImageFiles[file] = byteReader.loadAsset("pak/img" + file + ".bin");
               }
               byte[] pack = pakImageFiles[file];
               int index = pakId & 0x7f;
               int entryCount = pack[0] + 256 & 0xff;
               int dataStart = AssetFileStore.readInt(0, pack) * 4 + 4;
               int offset = AssetFileStore.readInt(index * 4 + 4, pack);
               int size = AssetFileStore.readInt((index + 1) * 4 + 4, pack) - offset;
               int start = dataStart + offset;
               if (size > 0 && index < entryCount) {
                  byte[] imageData = new byte[size];
                  System.arraycopy(pakImageFiles[file], start, imageData, 0, size);
                  return imageCache[id] = new BitmapImage(imageData, 0, size);
               }
            }

            // Reached for ids below 384 and for pak ids whose entry is empty, using the same id to
            // pick the pack: id 300 gives file 3, entry 44.
            int file = (id >> 7) + 1;
            if (imageFiles[file] == null) {
               imageFiles[file] = byteReader.loadAsset(context.assetFolder() + "/image" + file + ".bin");
            }
            byte[] pack = imageFiles[file];
            int index = id & 0x7f;
            int entryCount = pack[0] + 256 & 0xff;
            int dataStart = AssetFileStore.readInt(0, pack) * 4 + 4;
            int offset = AssetFileStore.readInt(index * 4 + 4, pack);
            int size = AssetFileStore.readInt((index + 1) * 4 + 4, pack) - offset;
            int start = dataStart + offset;
            if (size > 0 && index < entryCount) {
               // Entries over 64 MiB return null and are not cached.
               if (size > 67108864) {
                  return null;
               }
               byte[] imageData = new byte[size];
               System.arraycopy(pack, start, imageData, 0, size);
               imageCache[id] = new BitmapImage(imageData, 0, size);
            } else {
               // An empty pack entry falls back to a separate PNG asset named after the id.
               byte[] png = byteReader.loadAsset("image/" + id + ".png");
               if (png == null) {
                  return null;
               }
               int pngLength = png.length;
               if (pngLength > 67108864) {
                  return null;
               }
               imageCache[id] = new BitmapImage(png, 0, pngLength);
            }
            return imageCache[id];
         } catch (Exception e) {
            // A failure leaves no cache entry, so the next call tries the load again.
            imageCache[id] = null;
            return null;
         }
      }
      return null;
   }

   /**
    * Returns the image for an id under the given render flags. With flags <= 0 it uses imageCache;
    * with flags > 0 it first looks for a slot image that matches the current tint fields, and
    * otherwise loads the entry again and, unless flag 0x10 is set, recolors it through
    * decodeTintedImage. The tint fields must be set before the call, since they are both the cache
    * key and the input to recoloring. Returns null for id <= 0 or on failure.
    */
   public static BitmapImage getImage(int id, int flags) {
      BitmapImage result = null;
      if (id > 0) {
         renderFlags = flags;
         BitmapImage found;
         resolved: {
            if (flags > 0) {
               ImageSlot slot = slotCache[id];
               if (slot != null) {
                  int slotIndex = slot.count;
                  // Scans the newest slot first; with flag 1 or 4 a slot matches on equal tint,
                  // otherwise one of 2, 8 or 0x10 must be set and the slot's flags entry must be
                  // 0.
                  while (--slotIndex >= 0) {
                     ImageSlot current = slotCache[id];
                     BitmapImage image = current.images[slotIndex];
                     if (image == null) {
                        continue;
                     }
                     int activeFlags = renderFlags;
                     if ((activeFlags & (1 | 4)) != 0
                           ? current.reds[slotIndex] == tintRed && current.greens[slotIndex] == tintGreen && current.blues[slotIndex] == tintBlue
                           : (activeFlags & (8 | 2 | 0x10)) != 0 && current.flags[slotIndex] == 0) {
                        return image;
                     }
                  }
               }
            } else {
               // With flags <= 0 a cached image is returned without reloading; big ids are cached
               // here too.
               found = imageCache[id];
               if (found != null) {
                  break resolved;
               }
            }

            // A slot is taken and its tint recorded before loading, on plain loads too; the count
            // stops at 2, so the lookup loop above scans at most two slots.
            renderFlags = flags;
            if (slotCache[id] == null) {
               (slotCache[id] = new ImageSlot()).count = 0;
            }
            ImageSlot slot = slotCache[id];
            byte slotIndex = slot.count;
            slot.reds[slotIndex] = tintRed;
            slot.greens[slotIndex] = tintGreen;
            slot.blues[slotIndex] = tintBlue;
            if ((slot.count = (byte)(slotIndex + 1)) >= 2) {
               slot.count = 2;
            }

            try {
               // Each pack entry is copied into its own array because decodeTintedImage rewrites
               // the palette in the array it is given.
               if (id < 2048) {
                  BitmapImage image;
                  if (id >= 384) {
                     int pakId = id - 384;
                     int file = (pakId >> 7) + 1;
                     if (pakImageFiles[file] == null) {
                        pakImageFiles[file] = byteReader.loadAsset("pak/img" + file + ".bin");
                     }
                     byte[] pack = pakImageFiles[file];
                     int index = pakId & 0x7f;
                     int entryCount = pack[0] + 256 & 0xff;
                     int dataStart = AssetFileStore.readInt(0, pack) * 4 + 4;
                     int offset = AssetFileStore.readInt(index * 4 + 4, pack);
                     int size = AssetFileStore.readInt((index + 1) * 4 + 4, pack) - offset;
                     int start = dataStart + offset;
                     if (size > 0 && index < entryCount) {
                        byte[] imageData = new byte[size];
                        System.arraycopy(pakImageFiles[file], start, imageData, 0, size);
                        int activeFlags = renderFlags;
                        // Flag 0x10 keeps the bytes as read but still stores the image in the
                        // slot; other positive flags recolor and return at once, leaving
                        // renderFlags set.
                        if (activeFlags > 0) {
                           if ((activeFlags & 0x10) != 0) {
                              found = new BitmapImage(imageData, 0, size);
                              slotCache[id].images[slotIndex] = found;
                              break resolved;
                           }
                           image = decodeTintedImage(size, imageData);
                           slotCache[id].images[slotIndex] = image;
                           return image;
                        }
                        found = new BitmapImage(imageData, 0, size);
                        imageCache[id] = found;
                        break resolved;
                     }
                  }

                  int file = (id >> 7) + 1;
                  if (imageFiles[file] == null) {
                     imageFiles[file] = byteReader.loadAsset(context.assetFolder() + "/image" + file + ".bin");
                  }
                  byte[] pack = imageFiles[file];
                  int index = id & 0x7f;
                  int entryCount = pack[0] + 256 & 0xff;
                  int dataStart = AssetFileStore.readInt(0, pack) * 4 + 4;
                  int offset = AssetFileStore.readInt(index * 4 + 4, pack);
                  int size = AssetFileStore.readInt((index + 1) * 4 + 4, pack) - offset;
                  int start = dataStart + offset;
                  if (size > 0 && index < entryCount) {
                     byte[] imageData = new byte[size];
                     System.arraycopy(pack, start, imageData, 0, size);
                     int activeFlags = renderFlags;
                     if (activeFlags > 0) {
                        if ((activeFlags & 0x10) != 0) {
                           image = new BitmapImage(imageData, 0, size);
                           slotCache[id].images[slotIndex] = image;
                        } else {
                           image = decodeTintedImage(size, imageData);
                           slotCache[id].images[slotIndex] = image;
                        }
                     } else {
                        image = new BitmapImage(imageData, 0, size);
                        imageCache[id] = image;
                     }
                  } else {
                     // PNG fallback: null content makes png.length throw and the catch returns
                     // null. Here the image always goes into the slot, never imageCache, and with
                     // flags <= 0 it still passes through decodeTintedImage, which then keeps the
                     // palette colors.
                     byte[] png = byteReader.loadAsset("/image/" + id + ".png");
                     int pngLength = png.length;
                     if ((renderFlags & 0x10) != 0) {
                        image = slotCache[id].images[slotIndex] = new BitmapImage(png, 0, pngLength);
                     } else {
                        image = decodeTintedImage(pngLength, png);
                        slotCache[id].images[slotIndex] = image;
                     }
                  }
                  // In getImage only this path clears renderFlags; the others leave it at the last
                  // flags value.
                  renderFlags = 0;
                  return image;
               }

               // Big images go into imageCache whatever the flags, so they are never recolored.
               int index = id - 2048;
               if (bigImage == null) {
                  bigImage = byteReader.loadAsset("big_image.bin");
               }
               byte[] pack = bigImage;
               int entryCount = pack[0] + 256 & 0xff;
               int dataStart = AssetFileStore.readInt(0, pack) * 4 + 4;
               int offset = AssetFileStore.readInt(index * 4 + 4, bigImage);
               int size = AssetFileStore.readInt((index + 1) * 4 + 4, bigImage) - offset;
               int start = dataStart + offset;
               if (size <= 0 || index >= entryCount) {
                  return result;
               }
               found = new BitmapImage(bigImage, start, size);
               imageCache[id] = found;
            } catch (Exception e) {
               imageCache[id] = null;
               return result;
            }
         }
         result = found;
      }
      return result;
   }

   /**
    * Draws one frame of a sprite set at (x, y). The set is taken from spriteSets when flags <= 0
    * or from a matching variant when flags > 0; otherwise it is parsed from pak/<id>.chr into a
    * new StageData stored in the matching table. Each part of the frame is drawn either as a
    * rectangle of the set's sheet or, for part ids of 128 and up, as a whole pak image from
    * getImage with the same flags.
    */
   static void drawSpriteSet(int id, int frame, int x, int y, int transform, int flags, int level) {
      // Level 0 clears bits 2 and 8, so a level-0 draw with only those bits set falls back to the
      // untinted set.
      if (level == 0) {
         flags &= ~0xa;
      }
      StageData loaded = null;
      StageData data;
      resolved: {
         lookup: {
            if (id > 0) {
               renderFlags = flags;
               if (flags > 0) {
                  for (int variant = 0; variant < variantCounts[id]; ++variant) {
                     StageData candidate = variantSpriteSets[variant][id];
                     if (candidate != null) {
                        int activeFlags = renderFlags;
                        // Flags 1 or 4 match a variant on its tint; otherwise flag 2 or 8 matches
                        // on level.
                        if ((activeFlags & 5) != 0
                              ? candidate.tintRed == tintRed && candidate.tintGreen == tintGreen && candidate.tintBlue == tintBlue
                              : (activeFlags & 0xa) != 0 && candidate.level == level) {
                           loaded = candidate;
                           break lookup;
                        }
                     }
                  }
               } else {
                  data = spriteSets[id];
                  if (data != null) {
                     break resolved;
                  }
               }

               byte[] chrData;
               try {
                  chrData = byteReader.loadAsset(pathBuffer.delete(0, 16).append("pak/").append(id).append(".chr").toString());
                  if (chrData == null) {
                     break lookup;
                  }
               } catch (Exception e) {
                  break lookup;
               }

               // The second byte is an ASCII digit giving the format version, which decides the
               // width of the sheet size field further on.
               int version = chrData[1] - 48;
               if (renderFlags > 0) {
                  // The next free variant row for this id is taken and variantCounts bumped. There
                  // are only three rows: once all are taken, the last one is replaced.
                  StageData[] variantRow = variantSpriteSets[Math.min(variantCounts[id], 2)];
                  loaded = new StageData();
                  variantRow[id] = loaded;
                  loaded.tintRed = tintRed;
                  loaded.tintGreen = tintGreen;
                  loaded.tintBlue = tintBlue;
                  loaded.level = level;
                  if (variantCounts[id] < 3) {
                     variantCounts[id]++;
                  }
               } else {
                  loaded = new StageData();
                  spriteSets[id] = loaded;
               }

               // source rectangles: x, y, width, height per entry
               loaded.rects = new short[(loaded.rectCount = chrData[10] + 256 & 0xff) * 4];
               for (int rect = 0; rect < loaded.rectCount; ++rect) {
                  int rectPos = rect * 8 + 11;
                  loaded.rects[rect * 4] = AssetFileStore.readShort(rectPos, chrData);
                  loaded.rects[rect * 4 + 1] = AssetFileStore.readShort(rectPos + 2, chrData);
                  loaded.rects[rect * 4 + 2] = AssetFileStore.readShort(rectPos + 4, chrData);
                  loaded.rects[rect * 4 + 3] = AssetFileStore.readShort(rectPos + 6, chrData);
               }

               // Rects start at byte 11 and take 8 bytes each, so with 3 rects the frame count
               // byte is at 35.
               int framePos = loaded.rectCount * 8 + 11;
               int frameCount = chrData[framePos] + 256 & 0xff;
               loaded.frameCount = frameCount;
               int pos = framePos + 1;
               loaded.frameParts = new short[frameCount][];
               loaded.partOffsetsX = new short[frameCount][];
               loaded.partOffsetsY = new short[frameCount][];
               short[] reservedX = new short[frameCount];
               short[] reservedY = new short[frameCount];

               // per frame: part ids, x offsets and y offsets
               for (int frameIndex = 0; frameIndex < loaded.frameCount; ++frameIndex) {
                  // Each frame is a part count byte followed by 6 bytes per part: id, x offset, y
                  // offset.
                  int partCount = chrData[pos] + 256 & 0xff;
                  pos++;
                  short[] parts = loaded.frameParts[frameIndex] = new short[partCount];
                  short[] offsetsX = loaded.partOffsetsX[frameIndex] = new short[partCount];
                  short[] offsetsY = loaded.partOffsetsY[frameIndex] = new short[partCount];
                  for (int part = 0; part < partCount; ++part) {
                     parts[part] = AssetFileStore.readShort(pos, chrData);
                     pos += 2;
                     offsetsX[part] = AssetFileStore.readShort(pos, chrData);
                     pos += 2;
                     offsetsY[part] = AssetFileStore.readShort(pos, chrData);
                     pos += 2;
                  }
               }

               int imageSize;
               // Version 4 stores the sheet size as a 4-byte int, other versions as an unsigned
               // 16-bit value; the sheet bytes follow directly.
               if (version == 4) {
                  imageSize = AssetFileStore.readInt(pos, chrData);
                  pos += 4;
               } else {
                  imageSize = AssetFileStore.readShort(pos, chrData) + 65536 & 0xffff;
                  pos += 2;
               }
               byte[] imageData = new byte[imageSize];
               System.arraycopy(chrData, pos, imageData, 0, imageSize);
               // Any positive flags recolor the sheet from the copied bytes, using the renderFlags
               // set above.
               if (renderFlags > 0) {
                  loaded.sheet = decodeTintedImage(imageSize, imageData);
               } else {
                  loaded.sheet = new BitmapImage(imageData, 0, imageSize);
               }
               BitmapImage sheet = loaded.sheet;
               if (sheet != null) {
                  sheet.getWidth();
                  loaded.sheet.getHeight();
               }
            }
         }
         data = loaded;
      }

      if (data == null) {
         return;
      }
      if (renderer == null) {
         return;
      }
      int frames = data.frameCount;
      // A frame past the end is clamped to the last one; a set with no frames gives -1 and nothing
      // is drawn.
      if (frame >= frames) {
         frame = frames - 1;
      }
      if (frame < 0) {
         return;
      }
      short[] rects = data.rects;
      if (rects == null) {
         return;
      }
      short[][] partTable = data.frameParts;
      if (partTable != null) {
         short[][] offsetXTable = data.partOffsetsX;
         if (offsetXTable != null) {
            short[][] offsetYTable = data.partOffsetsY;
            if (offsetYTable != null) {
               if (frame > partTable.length - 1) {
                  frame = partTable.length - 1;
               }
               if (frame < 0) {
                  frame = 0;
               }
               short[] parts = partTable[frame];
               short[] offsetsX = offsetXTable[frame];
               short[] offsetsY = offsetYTable[frame];
               for (int part = 0; part < parts.length; ++part) {
                  short partValue = parts[part];
                  // Part ids are unsigned 16-bit; 0 marks an empty part and is skipped.
                  int partId = partValue + 65536 & 0xffff;
                  if (partId > 0) {
                     if (partId >= 128) {
                        // ids from 128 refer to separate pak images
                        BitmapImage image = getImage((partValue + 65536 & 0xffff) - 128 + 384, flags);
                        if (image != null) {
                           int offsetX = offsetsX[part];
                           short offsetY = offsetsY[part];
                           int width = image.getWidth();
                           // Bit 1 of transform mirrors the part around x, so an offset of 10 with
                           // width 20 becomes -30.
                           if ((transform & 1) != 0) {
                              offsetX = -(offsetX + width);
                           }
                           renderer.drawRegion(image, 0, 0, width, image.getHeight(), x + offsetX, y + offsetY, transform);
                        }
                     } else {
                        // Each rect takes four shorts, so part id 3 reads entries 12 to 15; since
                        // id 0 is skipped, rect 0 is never drawn.
                        int rect = partId << 2;
                        if (rect > 0) {
                           short srcX = rects[rect];
                           short srcY = rects[rect + 1];
                           int width = rects[rect + 2] + 65536 & 0xffff;
                           int height = rects[rect + 3] + 65536 & 0xffff;
                           int offsetX = offsetsX[part];
                           short offsetY = offsetsY[part];
                           if ((transform & 1) != 0) {
                              offsetX = -(offsetX + width);
                           }
                           BitmapImage sheet = data.sheet;
                           if (sheet != null) {
                              renderer.drawRegion(sheet, srcX, srcY, width, height, x + offsetX, y + offsetY, transform);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Draws a whole image fetched by getImage; only transform 1 goes to the renderer, and any other
    * value draws with no transform. A null result from getImage is passed on as is.
    */
   static void drawImage(int id, int x, int y, int width, int height, int align, int transform, int flags) {
      BitmapImage image = getImage(id, flags);
      if (transform == 1) {
         renderer.drawFrame(image, x, y, width, height, align, transform);
         return;
      }
      renderer.drawFrameAt(image, x, y, width, height, align);
   }

   /**
    * Draws a source region of an image fetched by getImage, with the same transform handling as
    * drawImage.
    */
   static void drawImageRegion(int id, int srcX, int srcY, int width, int height, int x, int y, int transform, int flags) {
      BitmapImage image = getImage(id, flags);
      if (transform == 1) {
         renderer.drawRegion(image, srcX, srcY, width, height, x, y, transform);
         return;
      }
      renderer.drawRegionAt(image, srcX, srcY, width, height, x, y);
   }
}
