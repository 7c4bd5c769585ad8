/*
 * Draws text one character at a time through SpriteRenderer, using a cache of one GlTexture per
 * character. The cache is kept sorted by charKey so findGlyph can binary-search it. addGlyph
 * inserts in order and, when the cache is empty or nearly full, releases every texture and starts
 * again. drawChar points the shared BitmapImage at a glyph's texture, draws it, and returns the
 * Paint width used to advance x, and prepare can precompute indices for the next drawString of the
 * same text.
 */
package app.engine;

import android.graphics.Paint;

import app.texture.GlTexture;

public final class FontTextRenderer
{
	Paint paint = null;
	int glyphCount;
	GlyphEntry[] glyphs = new GlyphEntry[1024];
	int[] preparedGlyphIndices = new int[255];
	int pendingCount = 0;
	String pendingText;
	public int fontSize;
	BitmapImage glyphImage;
	SpriteRenderer renderer;
	public float offsetX;
	public float offsetY;
	public float height;
	public float width;
	
	public FontTextRenderer(SpriteRenderer spriteRenderer)
	{
		this.renderer = spriteRenderer;
		this.offsetX = 0;
		this.offsetY = 0;
		// Width and height bound the area used for culling in drawChar.
		this.width = 480;
		this.height = 320;
		for (int i = 0; i < this.glyphCount; i++) {
			GlyphEntry glyph = this.glyphs[i];
			glyph.text = "";
			glyph.key = 0;
		}
		this.glyphCount = 0;
		clearGlyphs();
		this.paint = null;
		this.glyphImage = new BitmapImage();
		if (this.paint == null)
		{
			this.paint = new Paint();
		}
		// The Paint measures at size 20; fontSize also starts at 20, but changing fontSize later
		// leaves the Paint as it is.
		this.paint.setTextSize(20);
		this.paint.setAntiAlias(true);
		this.paint.setTextAlign(Paint.Align.LEFT);
		this.paint.setStyle(Paint.Style.FILL);
		this.glyphCount = 0;
		this.fontSize = 20;
	}
	
	/**
	 * Packs the default-charset bytes of c big-endian into an int: 'A' gives 0x41, and a character
	 * encoded as E4 B8 AD gives 0xE4B8AD; this key orders the cache.
	 */
	public static int charKey(char c)
	{
		byte[] buffer = ("" + c).getBytes();
		int result = 0;
		int len = buffer.length;
		for (int i = 0; i < len; i++) {
			result += (buffer[i] & 255) << (len - 1 - i) * 8;
		}
		return result;
	}
	
	/**
	 * Fills preparedGlyphIndices only for a single char, or when new glyphs were added to text that
	 * fits its 255 entries. Otherwise pendingCount stays 0 and drawString looks up each char.
	 */
	public final void prepare(String text)
	{
		if (text == null)
		{
			return;
		}
		int len = text.length();
		boolean hasNew = false;
		this.pendingCount = 0;
		this.pendingText = text;
		int glyphIndex = -1;
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			glyphIndex = findGlyph(ch);
			if (glyphIndex < 0)
			{
				glyphIndex = addGlyph(ch);
				if (glyphIndex < 0)
				{
					return;
				}
				hasNew = true;
			}
		}
		// With empty text glyphIndex stays -1 and is stored at index 0 with pendingCount 1;
		// drawChar treats -1 as a request to look the glyph up.
		if (len <= 1)
		{
			this.preparedGlyphIndices[0] = glyphIndex;
			this.pendingCount++;
		}
		else if (hasNew && len <= this.preparedGlyphIndices.length)
		{
			for (int i2 = 0; i2 < len; i2++) {
				// Indices are looked up again after all adds, because each insert shifts later
				// entries and a full cache may have been cleared.
				this.preparedGlyphIndices[this.pendingCount] = findGlyph(text.charAt(i2));
				this.pendingCount++;
			}
		}
	}
	
	final int drawChar(char c, float x, float y, int color, int glyphIndex)
	{
		float drawX = x + this.offsetX;
		float drawY = y + this.offsetY;
		// Off-screen characters are neither drawn nor cached, but still return their width so the
		// caller's x advances.
		if (drawX + this.fontSize <= 0f
				|| drawY + this.fontSize <= 0f
				|| (drawX >= this.width
				| drawY >= this.height))
		{
			return (int) this.paint.measureText("" + c);
		}
		if (glyphIndex < 0)
		{
			glyphIndex = findGlyph(c);
			if (glyphIndex < 0)
			{
				glyphIndex = addGlyph(c);
				if (glyphIndex < 0)
				{
					return 0;
				}
			}
		}
		GlyphEntry entry = this.glyphs[glyphIndex];
		this.glyphImage.texture = entry.texture;
		this.renderer.flags |= 16;
		// Alpha is forced to 0xFF; bit value 16 is set only for this draw, and flags are then
		// reset to 0 rather than to their earlier value.
		this.renderer.color = color | 0xFF000000;
		this.renderer.drawImage(this.glyphImage, (int) drawX, (int) drawY);
		this.renderer.flags = 0;
		return (int) this.paint.measureText(entry.text);
	}
	
	/**
	 * Uses preparedGlyphIndices only when prepare was just called with this same text.
	 */
	public final void drawString(String text, float x, float y, int color)
	{
		int len = text.length();
		float xPos = x;
		if (this.pendingCount <= 0 || !text.equals(this.pendingText))
		{
			for (int i = 0; i < len; i++) {
				xPos += drawChar(text.charAt(i), xPos, y, color, -1);
			}
			return;
		}
		for (int i2 = 0; i2 < len; i2++) {
			xPos += drawChar(text.charAt(i2), xPos, y, color,
					this.preparedGlyphIndices[i2]);
		}
	}
	
	public final void drawOutlinedChar(char ch, float x, float y, int fillColor, int outlineColor, int outlineStyle)
	{
		prepare("" + ch);
		int glyphIndex = this.preparedGlyphIndices[0];
		// Outline copies are drawn first at one-pixel offsets and the fill last, so the fill sits
		// on top; when SpriteRenderer.outlineText is false only the fill is drawn.
		if (!SpriteRenderer.outlineText)
		{
			outlineStyle = 1;
		}
		if (outlineStyle == 3)
		{
			drawChar(ch, x, y + 1.0f, outlineColor, glyphIndex);
			drawChar(ch, x + 1.0f, y + 1.0f, outlineColor, glyphIndex);
			drawChar(ch, x, y, fillColor, glyphIndex);
		}
		if (outlineStyle == 6)
		{
			drawChar(ch, x, y - 1.0f, outlineColor, glyphIndex);
			drawChar(ch, x - 1.0f, y, outlineColor, glyphIndex);
			drawChar(ch, x - 1.0f, y + 1.0f, outlineColor, glyphIndex);
			drawChar(ch, x, y + 1.0f, outlineColor, glyphIndex);
			drawChar(ch, x + 1.0f, y + 1.0f, outlineColor, glyphIndex);
			drawChar(ch, x, y, fillColor, glyphIndex);
		}
		if (outlineStyle == 8)
		{
			drawChar(ch, x + 1.0f, y, outlineColor, glyphIndex);
			drawChar(ch, x - 1.0f, y, outlineColor, glyphIndex);
			drawChar(ch, x - 1.0f, y + 1.0f, outlineColor, glyphIndex);
			drawChar(ch, x, y - 1.0f, outlineColor, glyphIndex);
			drawChar(ch, x + 2.0f, y, outlineColor, glyphIndex);
			drawChar(ch, x, y + 1.0f, outlineColor, glyphIndex);
			drawChar(ch, x + 1.0f, y + 1.0f, outlineColor, glyphIndex);
			drawChar(ch, x, y, fillColor, glyphIndex);
		}
		else
		{
			drawChar(ch, x, y, fillColor, glyphIndex);
		}
	}
	
	public final void clearGlyphs()
	{
		try
		{
			// Each texture is released and dropped, but the entries stay in the array until
			// overwritten; any exception stops the loop, and the count is reset to 0 regardless.
			for (int i = 0; i < this.glyphCount; i++) {
				if (this.glyphs[i] != null
						&& this.glyphs[i].texture != null)
				{
					this.glyphs[i].texture.release();
					this.glyphs[i].texture = null;
				}
			}
		}
		catch (Exception ex)
		{
		}
		this.glyphCount = 0;
	}
	
	final int addGlyph(char ch)
	{
		int insertPos = this.glyphCount;
		// Inserts only while the cache has entries and room; at 1023 entries the next add clears
		// everything and starts again at index 0.
		if (insertPos > 0 && insertPos + 1 < 1024)
		{
			int targetKey = charKey(ch);
			for (int i = 0; i < this.glyphCount; i++) {
				// Inserts before the first larger key; if none is larger, insertPos stays at
				// glyphCount and the glyph is appended.
				if (targetKey < this.glyphs[i].key)
				{
					insertPos = i;
					break;
				}
			}
			for (int i2 = this.glyphCount; i2 > insertPos; i2--) {
				this.glyphs[i2] = this.glyphs[i2 - 1];
			}
			if (createGlyph(ch, insertPos))
			{
				this.glyphCount++;
				return insertPos;
			}
			return -1;
		}
		clearGlyphs();
		insertPos = 0;
		if (createGlyph(ch, insertPos))
		{
			this.glyphCount++;
			return insertPos;
		}
		return -1;
	}
	
	final boolean createGlyph(char ch, int index)
	{
		if (index >= 1024)
		{
			return false;
		}
		String str = "" + ch;
		GlyphEntry entry = new GlyphEntry();
		// The texture is built from the one-character string at the current fontSize.
		entry.texture = new GlTexture(str, this.fontSize);
		entry.text = str;
		entry.key = charKey(ch);
		this.glyphs[index] = entry;
		return true;
	}
	
	final int findGlyph(char ch)
	{
		if (this.glyphCount <= 0)
		{
			return -1;
		}
		int targetKey = charKey(ch);
		int low = 0;
		int high = this.glyphCount - 1;
		// Binary search over the first glyphCount entries, valid only because addGlyph keeps them
		// in ascending key order.
		while (low <= high)
		{
			int mid = (low + high) >> 1;
			if (mid < 0)            // guards against an overflowed midpoint
			{
				break;
			}
			int midKey = this.glyphs[mid].key;
			if (targetKey < midKey)
			{
				high = mid - 1;
			}
			else if (targetKey <= midKey)
			{
				return mid;
			}
			else
			{
				low = mid + 1;
			}
		}
		return -1;
	}
	
	/**
	 * text is kept for measuring advance width; key is charKey of that character.
	 */
	final class GlyphEntry
	{
		GlTexture texture;
		String text;
		int key;
	}
}
