/*
 * Draws a window of 24-pixel tiles with optional left and right speaker sprites, and types its
 * text out one character at a time. loadMessage fetches one string from a msg bin asset, and
 * drawText is run once per frame on the text, geometry and flags held in this object's fields.
 * Each drawText call redraws the box and the text from index up to startCursor, reveals at most
 * one more character after delay frames, and follows %-tags that move speakers, change colors and
 * break lines or pages. The flags bits, startCursor, index, counter and the per-speaker arrays
 * carry this progress from one call to the next.
 */
package com.dalrevan.ChiKuneDoLite;

import java.io.InputStream;

import app.engine.AssetFileStore;
import app.engine.BitmapImage;
import app.engine.FontTextRenderer;
import app.engine.SpriteRenderer;

final class StageRenderer {
    int flags;
    int fgColor;
    int visibleCount;
    int startX;
    int counter;
    int lineSpacing;
    int startY;
    String text;
    /**
     * Horizontal shift of each speaker's shadow from its sprite: +8 for the left speaker and -8
     * for the right.
     */
    final int[] shadowOffsets;
    int delay;
    StringBuffer tagBuffer;
    /**
     * Text colors picked by the digit after %C or %T; colorMasks at the same index gives the value
     * passed alongside the color when each character is drawn.
     */
    int[] colorTable;
    static int[] colorMasks = {13401088, 0, 0, 820480, 1776, 13369344, 8355711, 0, 0};
    boolean finished;
    SpriteRenderer screen;
    SpriteCache spriteCache;
    ChiKuneDo activity;
    ActionRunner actionRunner;
    androidx.core.content.LanguageSetting contentDir;
    FontTextRenderer font;

    short width;
    short height;

    /**
     * Slot 0 of each two-element array belongs to the left speaker and slot 1 to the right, as the
     * %G and %O handlers show. Width, padding, delay and the other fields start at zero until set.
     */
    StageRenderer() {
        tagBuffer = new StringBuffer();
        colorTable = new int[]{0xf0e200, 0, 0xf00000, 0xf0f0f0, 0xf0f0f0, 0, 0xffffff, 0, 0, 0};
        finished = false;
        shadowOffsets = new int[]{8, -8};
        hiddenFlags = new int[2];
        slideLatched = new int[2];
        slideOffsets = new int[2];
        sprites = new Sprite[2];
    }

    /**
     * Sets bit 0x1000000, which makes drawText return without drawing. Drops both speaker sprites
     * when the two-speaker bit 0x4000 is on.
     */
    final void reset() {
        flags = (flags | 0x1000000);
        text = null;
        if ((flags & 0x4000) != 0) {
            for (int i = 0; i < 2; i++) sprites[i] = null;
        }
        // The mask clears bits 0x10000000, 0x8000000, 0x2000000, 0x20000 and 8 but keeps
        // 0x1000000, so the window stays hidden until something clears that bit.
        flags = flags & 0xe5fdfff7;
        // Clear bits
    }

    /**
     * Returns message n, or null on any failure. n >> 7 picks the file, so each file holds 128
     * entries, and n & 0x7F picks the entry; for example n = 130 reads entry 2 of msg2.bin.
     */
    final String loadMessage(int n) {
        // msgN.bin: [4-byte header, first short = entry count] [offset table, 4 bytes per entry] [text data]
        byte[] rawBuf = new byte[4];

        String resName = contentDir.assetFolder() + "/msg" + ((n >> 7) + 1) + ".bin";

        InputStream is = null;
        try {
            is = activity.getAssets().open(resName);

            // Reads in a loop because read may return fewer bytes than asked; a short read leaves
            // zeros in the rest of the buffer.
            try {
                int totalRead = 0;
                while (true) {
                    int remaining = 4 - totalRead;
                    if (remaining <= 0) break;
                    int bytesRead = is.read(rawBuf, totalRead, remaining);
                    totalRead += bytesRead;
                    if (bytesRead == -1 || totalRead >= 4) break;
                }
            } catch (Exception e) {
                // Go on with what was read
            }

            // The entry count sizes the offset table. A count of zero makes the offset lookup
            // below throw, and a negative count fails the array allocation; both end in the null
            // return.
            short tableSize = AssetFileStore.readShort(0, rawBuf);

            short[] entryOffsets = new short[tableSize];

            byte[] tableBuf = new byte[tableSize * 4];
            try {
                int totalRead2 = 0;
                int toRead = tableSize * 4;

                while (true) {
                    int remaining = toRead - totalRead2;
                    if (remaining <= 0) break;
                    int bytesRead = is.read(tableBuf, totalRead2, remaining);
                    totalRead2 += bytesRead;
                    if (bytesRead == -1 || totalRead2 >= toRead) break;
                }
            } catch (Exception e) {
                // Go on with what was read
            }

            // Only the first short of each 4-byte table slot is used, as that entry's offset into
            // the text data.
            for (int i = 0; i < tableSize; i++) {
                entryOffsets[i] = AssetFileStore.readShort(i * 4, tableBuf);
            }

            // Close and reopen to seek
            is.close();
            is = activity.getAssets().open(resName);

            // Skip header + table + entry offset
            int entryIdx = n & 0x7F;
            // The stream was just reopened, so the skip counts from byte 0, and offsets are
            // relative to the end of the table. For tableSize 3 and offsets {0, 10, 25}, entry 1
            // starts 4 + 12 + 10 = 26 bytes into the file.
            long startOffset = (short) (4 + tableSize * 4) + entryOffsets[entryIdx];
            try {
                long toSkip = startOffset;
                do {
                    // skip may pass over fewer bytes than asked, so the remainder is retried until
                    // it reaches zero.
                    long actuallySkipped = is.skip(toSkip);
                    if (actuallySkipped >= toSkip) break;
                    toSkip = toSkip - actuallySkipped;
                } while (toSkip > 0);
            } catch (Exception e) {
                // Read from the current position
            }

            // Entry length is the distance to the next entry's offset
            int textSize = entryOffsets[entryIdx + 1] - entryOffsets[entryIdx];
            // With the offsets above, entry 1 is 25 - 10 = 15 bytes long. Because the length needs
            // the next offset, the last table slot only closes the entry before it; a missing next
            // slot or a negative length throws and ends in the null return.
            byte[] textBuf = new byte[textSize];
            try {
                int pos = 0;

                while (true) {
                    int remaining = textSize - pos;
                    if (remaining <= 0) break;
                    int bytesRead = is.read(textBuf, pos, remaining);
                    pos += bytesRead;
                    if (bytesRead == -1 || pos >= textSize) break;
                }
            } catch (Exception e) {
                // Go on with what was read
            }

            is.close();

            return AssetFileStore.decodeUtf8(textBuf);

        } catch (Exception initException) {
            try {
                if (is != null) is.close();
            } catch (Exception ignored) {
            }
            // Any failure to open, size or index the file ends here, with the stream closed.
            return null;
        }

    }

    /**
     * Draws s shifted by its offsetX and offsetY, and does nothing for null. Tinting applies only
     * when flip has bit 1 or 4 set: colorPheno 0 then clears flip and uses no tint, and colorPheno
     * k uses row k - 1 of offsetTable. For example, drawText's call with flip 4 and colorPheno 5
     * tints by {50, 50, 50}.
     */
    final void drawSprite(Sprite s, int x, int y, int flip, int colorPheno) {
        if (s == null) return;

        // Tint offsets for the color variant
        int r = 0, g = 0, b = 0;
        if ((flip & 5) != 0) {
            if (colorPheno == 0) {
                r = 0;
                g = 0;
                b = 0;
                flip = 0;
            } else {
                int[] off = offsetTable[colorPheno - 1];
                r = off[0];
                g = off[1];
                b = off[2];
            }
        }

        // getClass here only makes a null spriteCache throw before the static SpriteCache calls.
        // The tint fields are written on every call, zero when untinted, so no earlier tint
        // carries into this draw.
        spriteCache.getClass();
        SpriteCache.tintRed = r;
        SpriteCache.tintGreen = g;
        SpriteCache.tintBlue = b;

        short realId = s.frameId;
        // Frame ids above 1000 name a sprite set, so frameId 1004 draws set 4, with srcX passed as
        // the frame.
        if (realId > 1000) {
            // Sprite set frame
            spriteCache.getClass();
            int spriteSetId = realId - 1000;
            SpriteCache.drawSpriteSet(spriteSetId, s.srcX,
                    x + s.offsetX, y + s.offsetY, s.paletteIndex, flip, colorPheno);
        } else if ((s.typeFlags & 8) != 0) {
            spriteCache.getClass();
            SpriteCache.drawImageRegion(
                    realId, s.srcY, s.srcWidth, s.srcHeight, s.frameHeight,
                    x + s.offsetX, y + s.offsetY, s.paletteIndex, flip);
        } else if ((s.typeFlags & 2) != 0) {
            spriteCache.getClass();
            SpriteCache.drawImageRegion(
                    realId, 0, s.srcX * s.frameHeight, s.srcHeight, s.frameHeight,
                    x + s.offsetX, y + s.offsetY, s.paletteIndex, flip);
        } else {
            spriteCache.getClass();
            SpriteCache.drawImage(realId,
                    s.srcX, s.srcHeight, s.frameHeight,
                    x + s.offsetX, y + s.offsetY, s.paletteIndex, flip);
        }
    }

    /**
     * Hands every call to drawBox unchanged; a style with bit 8 draws nothing.
     */
    final void drawBorder(int x, int y, int w, int h, int style) {
        if ((style & 2) != 0) {
            drawBox(x, y, w, h, style);
        } else {
            drawBox(x, y, w, h, style);
        }
    }

    /**
     * w and h count 24-pixel tiles, not pixels. For x 0, y 0, w 4 and h 3, the right corners sit
     * at x 72 and the bottom ones at y 48. The top and bottom edges fill x 24 and 48, and the
     * single middle row at y 24 gets two side edges and two fill tiles. With w or h equal to 1,
     * the corners draw over each other.
     */
    final void drawBox(int x, int y, int w, int h, int style) {
        if ((style & 8) != 0) {
            return;
        }
        // 9-slice window of 24x24 frames:
        // Frame 0=TopLeft, 1=TopMid, 2=TopRight, 3=Left, 4=Right,
        // 5=BottomLeft, 6=BottomMid, 7=BottomRight, 8=Fill(center)
        spriteCache.getClass();
        short windowId = 15;

        // Image 15 holds the nine frames; if it cannot be loaded, nothing is drawn.
        BitmapImage windowImg = SpriteCache.loadImage(windowId);
        if (windowImg == null) return;

        int FS = 24; // Frame size (24x24)
        int posRightX = x + (w - 1) * FS;
        int posMidY = y + FS;
        int posBottomY = y + (h - 1) * FS;
        int posCornerX = x + FS;

        // Corners
        screen.drawFrame(windowImg, 0, FS, FS, x, y, 0);
        screen.drawFrame(windowImg, 2, FS, FS, posRightX, y, 0);
        screen.drawFrame(windowImg, 5, FS, FS, x, posBottomY, 0);
        screen.drawFrame(windowImg, 7, FS, FS, posRightX, posBottomY, 0);

        // Top and bottom edges
        for (int i = 1, posX = posCornerX; i < w - 1; i++, posX += FS) {
            screen.drawFrame(windowImg, 1, FS, FS, posX, y, 0);
            screen.drawFrame(windowImg, 6, FS, FS, posX, posBottomY, 0);
        }
        // Left and right edges
        for (int i = 1, posY = posMidY; i < h - 1; i++, posY += FS) {
            screen.drawFrame(windowImg, 3, FS, FS, x, posY, 0);
            screen.drawFrame(windowImg, 4, FS, FS, posRightX, posY, 0);
        }
        // Center fill
        for (int i = 1, posY = posMidY; i < h - 1; i++, posY += FS) {
            for (int j = 1, posX = posCornerX; j < w - 1; j++, posX += FS) {
                screen.drawFrame(windowImg, 8, FS, FS, posX, posY, 0);
            }
        }
    }

    final void drawText() {
        // Bit 0x1000000, set by reset, hides the whole window.
        if ((flags & 0x1000000) != 0) return;

        String msg = text;
        // curColor and curFlags start from fgColor and fgFlags, which %C updates, so a color
        // change keeps applying on later frames.
        int curColor = fgColor;
        int curFlags = fgFlags;

        int i = index;
        int x0 = startX;
        int y0 = startY;
        int xo = x0;
        int yo = y0;

        // Apply alignment
        if ((flags & 2) != 0) xo += (SpriteRenderer.physicalWidth - width) >> 1;
        // Bit 2 centers the box horizontally; for example, physicalWidth 480 and width 300 add 90.
        // Bit 4 replaces yo with half the space left below startY plus height; for example,
        // physicalHeight 320, startY 0 and height 120 give 100.
        if ((flags & 4) != 0) yo = (SpriteRenderer.physicalHeight - (yo + height)) >> 1;
        // The text area starts paddingX and paddingY inside the box. The right limit subtracts
        // paddingX twice, and the bottom limit subtracts paddingY once.
        int cursorX = xo + paddingX;
        int cursorY = yo + paddingY;
        int right = xo + width - (paddingX << 1);
        int bottom = yo + height - paddingY;

        // Draw the two speaker sprites
        if ((flags & 0x4000) != 0 && sprites[0] != null && sprites[1] != null) {
            // Each speaker is first stepped through actionRunner.interpretAct, then drawn at its
            // slide x on the bottom edge. A speaker marked hidden by %A is drawn with flip 4 and
            // tint row 5.
            for (int j = 0; j < 2; j++) {
                actionRunner.interpretAct(sprites[j], null);
                if (hiddenFlags[j] == 0) {
                    drawSprite(sprites[j], slideOffsets[j], SpriteRenderer.physicalHeight, 0, 0);
                } else {
                    drawSprite(sprites[j], slideOffsets[j], SpriteRenderer.physicalHeight, 4, 5);
                }
            }
        }

        // Grow the box
        if ((flags & 0x20000) != 0) visibleCount = maxCount;
        // Bits 0x40 and 0xa0 grow the box by two tiles per call, up to maxCount; starting from
        // zero with maxCount 10, it is full after five calls. Only 0x40 recenters it.
        if ((flags & 0x40) != 0) {
            visibleCount += 2;
            if (visibleCount >= maxCount) visibleCount = maxCount;
            // Tiles are 24 pixels, so the box is centered. For example, width 480 and 10 tiles
            // give x = 120.
            xo = (SpriteRenderer.physicalWidth - visibleCount * 24) >> 1;
        }
        if ((flags & 0xa0) != 0) {
            visibleCount += 2;
            if (visibleCount >= maxCount) visibleCount = maxCount;
        }
        // Draw border
        {
            // Bits 0x200, 0x1000 and 0x2000 map to style bits 8, 0x10 and 2. Style bit 8 makes
            // drawBox skip drawing, and the two-speaker layout always uses style 0.
            int borderStyle = 0;
            if ((flags & 0x200) != 0) borderStyle |= 8;
            if ((flags & 0x1000) != 0) borderStyle |= 0x10;
            if ((flags & 0x2000) != 0) borderStyle |= 2;
            if ((flags & 0x4000) != 0) {
                drawBorder(xo, yo, visibleCount, rowCount, 0);
            } else if ((flags & 0x8000000) != 0 || (flags & 0x100) != 0) {
                drawBorder(xo, yo, visibleCount, rowCount, borderStyle);
            } else {
                drawBorder(xo, yo, visibleCount, rowCount, borderStyle);
            }
        }

        // Text and shadows wait until the box has fully grown.
        if (visibleCount < maxCount) return;

        int maxTextWidth = visibleCount * 24;

        // Shadows use sprite set 4 with frame value / 10, so a value of 37 set by %L or %R gives
        // frame 3. Each shadow sits 13 pixels left of its speaker plus its shadowOffsets shift, 18
        // pixels above the bottom edge.
        if ((flags & 0x4000) != 0 && sprites[0] != null && sprites[1] != null) {
            for (int j = 0; j < 2; j++) {
                spriteCache.getClass();
                SpriteCache.drawSpriteSet(4, sprites[j].value / 10,
                        slideOffsets[j] - 13 + shadowOffsets[j],
                        SpriteRenderer.physicalHeight - 18, 0, 0, 0);
            }
        }

        if (msg == null) return;

        screen.getClass();
        char[] text0 = msg.toCharArray();
        int totalChars = msg.length();

        while (true) {
            // Characters up to startCursor are redrawn at once; the first one past it waits for
            // counter. With delay 3, the counter drops to 2, 1 and 0 over the next three calls, so
            // a new character appears every third frame. Bit 0x20000 forces counter to zero, which
            // shows everything without waiting, and finished stops the reveal.
            if (i > startCursor) {
                if (finished) return;
                if ((flags & 0x20000) != 0) counter = 0;
                counter--;
                if (counter > 0) return;
                counter = delay;
                startCursor = i;
            }

            // Bit 0x4000000 marks a full page or a %P pause and cancels instant display. Once bit
            // 0x8000000 is also set, the page restarts from startCursor with the cursor at the top
            // left, and the 0xf3ffffff mask clears both bits.
            if ((flags & 0x4000000) != 0) {
                flags = flags & ~0x20000;
                if ((flags & 0x8000000) != 0) {
                    i = startCursor;
                    index = i;
                    cursorX = xo + paddingX;
                    cursorY = yo + paddingY;
                    flags = flags & 0xf3ffffff;
                }
            }

            // Bit 0x2000000 means the end of the text was reached during this call.
            if ((flags & 0x2000000) != 0) break;
            // Bit 0x10000000 is set once the whole text has been shown and keeps instant display
            // on. If 0x8000000 is also present and neither 0x200000 nor 0x800 is, the window
            // closes through reset.
            if ((flags & 0x10000000) != 0) {
                flags = flags | 0x20000;
                if ((flags & 0x8000000) != 0 && (flags & 0x200000) == 0 && (flags & 0x800) == 0) {
                    reset();
                    return;
                }
            }

            // Reading past the end yields 0, which sets the end bit and leaves the loop on the
            // next pass.
            char c = (i < totalChars) ? text0[i] : 0;

            if (c == 0) {
                flags = flags | 0x2000000;
                continue;
            }
            // Tab, backspace and byte-order-mark characters are skipped without drawing or moving
            // the cursor.
            if (c == 0x09 || c == 0x08 || c == 0xFEFF) {
                i++;
                continue;
            }
            if (c != '%') {
                font.drawOutlinedChar(c, cursorX, cursorY, curColor, curFlags, style);
                i++;
                int width = screen.measureChar(c);
                // The wrap test uses the x where the character was just drawn. Bit 0x10 wraps past
                // maxTextWidth - 20; otherwise the line wraps past right minus this character's
                // width.
                boolean exceedsRight = (flags & 0x10) != 0 ? (cursorX > maxTextWidth - 20) : (cursorX > right - width);
                if (!exceedsRight) {
                    cursorX += width;
                    continue;
                }
                cursorX = xo + paddingX;
                cursorY += lineSpacing;
                // A line reaching bottom - lineSpacing fills the page; for example, bottom 200 and
                // lineSpacing 30 stop at cursorY 170. startCursor keeps the next character, and
                // bit 0x4000000 holds it until 0x8000000 restarts from there.
                if (cursorY >= bottom - lineSpacing) {
                    startCursor = i;
                    flags = flags | 0x4000000;
                    return;
                }
                continue;
            }

            // %-tag
            counter = 0;
            // Zeroing counter lets the character after a tag appear without a further delay.
            int nextI = i + 1;
            // A trailing % with no code ends drawing for this call.
            if (nextI >= totalChars) return;

            char code = text0[nextI];
            // N and Q both start a new line, and each can fill the page just like a wrapped line.
            if (code == 'N' || code == 'Q') {
                cursorX = xo + paddingX;
                cursorY += lineSpacing;
                i += 2;
                if (cursorY >= bottom - lineSpacing) {
                    startCursor = i;
                    flags = flags | 0x4000000;
                    return;
                }

            } else if (code == 'A') {
                // %A<n>: mark sprite n as shown and the other as hidden
                int n = text0[i + 2] - '0';
                // Only digits 0 and 1 act; %A0 shows the left speaker and marks the right one
                // hidden.
                if (n < 2) {
                    hiddenFlags[(n + 1) & 1] = 1;
                    hiddenFlags[n] = 0;
                }
                i += 3;

            } else if (code == 'L') {
                // %L<nn>: set left sprite value
                sprites[0].value = (text0[i + 2] - '0') * 10 + (text0[i + 3] - '0');
                // Moving index past the tag makes later calls start drawing after it, so the value
                // is applied once.
                i += 4;
                index = i;

            } else if (code == 'R') {
                // %R<nn>: set right sprite value
                sprites[1].value = (text0[i + 2] - '0') * 10 + (text0[i + 3] - '0');
                i += 4;
                index = i;

            } else if (code == 'G') {
                // %G<n>: slide sprite n in toward its resting position
                int n = text0[i + 2] - '0';
                // A speaker already in place skips the tag. Otherwise each call moves it 40 pixels
                // and returns, until it passes its resting x.
                if (slideLatched[n] == 1) {
                    i += 3;
                } else if (n == 1) {
                    // Right sprite: slides leftward
                    slideOffsets[n] -= 40;
                    // The right speaker rests 40 pixels in from the right edge, at x 440 on a
                    // 480-pixel screen, and is latched there.
                    if (slideOffsets[n] < SpriteRenderer.physicalWidth - 40) {
                        slideOffsets[n] = SpriteRenderer.physicalWidth - 40;
                        slideLatched[n] = 1;
                        text0[nextI] = 'g';
                        i += 3;
                        index = i;
                    } else {
                        return;
                    }
                } else {
                    // Left sprite: slides rightward
                    slideOffsets[n] += 40;
                    // The left speaker rests at x 40.
                    if (slideOffsets[n] > 40) {
                        slideOffsets[n] = 40;
                        slideLatched[n] = 1;
                        text0[nextI] = 'g';
                        i += 3;
                        index = i;
                    } else {
                        return;
                    }
                }

            } else if (code == 'O') {
                // %O<n>: slide sprite n off-screen
                int n = text0[i + 2] - '0';
                // A speaker that is not in place skips the tag. Otherwise it moves 40 pixels per
                // call until it is 120 pixels beyond its edge, and is then unlatched.
                if (slideLatched[n] == 0) {
                    i += 3;
                } else if (n == 1) {
                    // Right sprite: slides rightward off-screen
                    slideOffsets[n] += 40;
                    if (slideOffsets[n] > SpriteRenderer.physicalWidth + 120) {
                        slideOffsets[n] = SpriteRenderer.physicalWidth + 120;
                        slideLatched[n] = 0;
                        text0[nextI] = 'o';
                        i += 3;
                        index = i;
                    } else {
                        return;
                    }
                } else {
                    // Left sprite: slides leftward off-screen
                    slideOffsets[n] -= 40;
                    if (slideOffsets[n] < -120) {
                        slideOffsets[n] = -120;
                        slideLatched[n] = 0;
                        text0[nextI] = 'o';
                        i += 3;
                        index = i;
                    } else {
                        return;
                    }
                }

            } else if (code == 'T') {
                // %T<d><name>.: name tag
                text0[nextI] = 't';
                i += 2;
                // An optional byte-order mark may sit between %T and its color digit.
                if (text0[i] == 0xFEFF) i++;
                int d = text0[i] - '0';
                // The digit picks colorTable and colorMasks entries, just as %C does.
                int tagColor = colorTable[d];
                int tagFlags = colorMasks[d];
                i++;
                // Deleting up to 32 characters empties the buffer for any earlier name of up to 32
                // characters.
                tagBuffer.delete(0, 32);
                char tagChar;
                // The name runs up to the first '.', which must be present and is stepped over
                // afterwards.
                while ((char) (tagChar = text0[i]) != '.') {
                    tagBuffer.append(tagChar);
                    i++;
                }
                String speakerName = tagBuffer.toString();
                int nameW = screen.measureText(speakerName) + 24;
                int nameLines = nameW / 12;
                int nameRest = nameW % 12;
                i++;

            } else if (code == 't') {
                // Already handled name tag: skip past the closing '.'
                while (text0[i] != '.') i++;
                // Skips from the tag through its closing '.'.
                i++;

            } else if (code == 'i') {
                i += 3;
            } else if (code == 'S') {
                // %S takes no argument and is skipped.
                i += 2;
            } else if (code == 'C') {
                // %C<d>: set font color
                i += 2;
                // A %C at the very end of the text stops drawing for this call.
                if (i >= totalChars) return;
                char colorDigit = text0[i];
                int d = colorDigit - '0';
                // For example, %C2 selects 0xf00000 from colorTable, with colorMasks[2] as its
                // flags.
                curColor = colorTable[d];
                curFlags = colorMasks[d];
                i++;
                // Saving the color lets later calls begin in it.
                fgColor = curColor;
                fgFlags = curFlags;

            } else if (code == 'P') {
                // Wait for input then continue
                if ((flags & 0x4000000) == 0) {
                    startCursor = i + 2;
                    flags = flags | 0x4000000;
                }
                // startCursor points past %P, so the restart after bit 0x8000000 continues from
                // there; until then, every call stops at this tag.
                return;

            } else if (code == 'I') {
                // %I -> %i: return the cursor to the line start and set flag 8
                text0[nextI] = 'i';
                i += 3;
                cursorX = xo + paddingX;
                // Sets bit 8, which reset clears again.
                flags = flags | 8;
            }
        }

        // End of text reached

        if ((flags & 0x800) == 0) {
            // Unless bit 0x800 is set, startCursor goes back to index, so later calls treat the
            // whole text as revealed.
            startCursor = index;
        }
        // Clears the end bit and sets 0x10000000 and 0x20000, so later calls redraw everything at
        // once and close the window once 0x8000000 arrives.
        flags = (flags & 0xfdffffff) | 0x10020000;
    }

    /**
     * Position of the last revealed character, or the place a new page or a pause resumes from.
     */
    int startCursor;
    int fgFlags;
    int style;
    short paddingX;
    short paddingY;
    int rowCount;
    Sprite[] sprites;
    /**
     * 1 while %A marks that speaker hidden, which draws it tinted.
     */
    int[] hiddenFlags;
    /**
     * Full box width in 24-pixel tiles; visibleCount grows toward it.
     */
    int maxCount;
    /**
     * First character drawn on each call; L, R, G, O and C tags and page restarts move it forward.
     */
    int index;
    /**
     * Current x of each speaker, moved by %G and %O.
     */
    int[] slideOffsets;
    /**
     * 1 while a speaker rests on screen after %G, and 0 again after %O.
     */
    int[] slideLatched;

    // Tint offsets (r, g, b) per color variant
    static int[][] offsetTable = {
            {100, 100, 100}, {50, 50, 50}, {200, -100, -100}, {-40, -40, 100}, {50, 50, 50}};

}
