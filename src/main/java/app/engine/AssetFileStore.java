/*
 * Turns raw touches and key marks into per-slot input state once per frame, and adds small helpers
 * for reading assets, private files, little-endian numbers and UTF-8 text. init must run first,
 * because it builds the TouchPoint objects that setTouch fills. Callers record touches with
 * setTouch, register zones with addTouchZone and set marks through markPressed. update then
 * hit-tests every enabled zone and turns marks into press counters, hold times and release flags.
 * It clears each press mark as it counts it, so a held input has to be marked again every frame.
 */
package app.engine;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * Per-key input state for 128 key slots, touch hit-testing against registered touch zones, and
 * helpers for asset and private file access and little-endian byte packing.
 */
public final class AssetFileStore
{
	/**
	 * Set by init and used by the asset and file methods.
	 */
	Context context;
	/**
	 * Holds the last loadAsset result; each call replaces it, and it is null when that call could
	 * not open the asset.
	 */
	public byte[] buffer;
	public int stickZoneIndex = 0;
	public long[] timestamps = new long[128];
	/**
	 * The low byte counts frames held, capped at 250, so 1 means pressed this frame; bits 8 to 15
	 * are the release flag, set to 256 on release and cleared by the next update once it reaches
	 * 512.
	 */
	public int[] states = new int[128];           // 触发状态+计数
	public int[] counts = new int[128];
	public int[] holdTimes = new int[128];        // 按住时长
	public int[] releaseTimes = new int[128];     // 释放时的按住时长快照
	/**
	 * Marks from markPressed and the touch zones: bit value 1 is a press, 2 is a release; the last
	 * loop of update consumes them.
	 */
	public int[] pressed = new int[128];
	public int[] active = new int[128];
	/**
	 * Entries 0 to 3 are set together with slots 19, 20, 21 and 22.
	 */
	public int[] directions = new int[4];   // 方向键/虚拟摇杆方向状态[上下左右]
	/**
	 * Static, so all instances share it; each init rewrites it as the identity map 0 to 127.
	 */
	public static int indexMap[] = new int[128];
	public int touchCount = 0;
	/**
	 * Filled by setTouch; update reads only the first touchCount entries.
	 */
	public TouchPoint[] touches = new TouchPoint[128];
	
	public int touchZoneCount = 0;
	public int savedCount = 0;
	public int touchX = 0;
	public int touchY = 0;

	/**
	 * Flag bits read by update: bit 31 enables hit-testing, bit 24 marks a stick, bit 20 centres a
	 * button on x, y, value 8 means a touch hit it this frame, and values 1 and 2 hold the last
	 * press or release.
	 */
	public Rect[] touchZones = new Rect[128];
	public boolean backupValid = false;
	public int backupTouchZoneCount = 0;
	public int backupSavedCount = 0;
	public int backupTouchX = 0;
	public int backupTouchY = 0;
	public Rect[] backupTouchZones = new Rect[128];
	/**
	 * Last touch point seen inside the stick zone, truncated to int.
	 */
	public int lastX = 0;
	public int lastY = 0;
	
	/**
	 * Zeroes the per-slot counters, creates the 128 TouchPoint objects and resets touchCount.
	 */
	public final void init(Context context)
	{
		this.context = context;
		for (int i = 0; i < 128; i++) {
			this.states[i] = 0;
			this.timestamps[i] = 0;
			this.counts[i] = 0;
			this.holdTimes[i] = 0;
			this.pressed[i] = 0;
		}
		for (int i2 = 0; i2 < 4; i2++) {
			this.directions[i2] = 0;
		}
		for (int i3 = 0; i3 < 128; i3++) {
			this.touches[i3] = new TouchPoint();
		}
		this.touchCount = 0;
		for (int i4 = 0; i4 < 128; i4++) {
			indexMap[i4] = i4;
		}
	}
	
	public final boolean isJustPressed(int idx)
	{
		// True only in the first frame of a press, when the counter has just gone from 0 to 1.
		return (this.states[idx] & 255) == 1;
	}
	
	public final boolean isDown(int idx)
	{
		// The release value 256 has a zero low byte, so a released slot reads as up.
		return (this.states[idx] & 255) > 0;
	}
	
	public final boolean hasReleaseFlag(int idx)
	{
		// True from the update that records a release until the next update, which moves the flag
		// to 512 and clears the slot.
		return (this.states[idx] & 65280) > 0;
	}
	
	public final boolean anyJustPressed()
	{
		for (int i = 127; i >= 0; i--) {
			if (isJustPressed(i)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Flag bit 24 marks a stick: x, y is its centre and width, height are half sizes. They are
	 * rewritten to top-left and full size, on the caller's rect as well. Zones past 128 are
	 * dropped.
	 */
	public final void addTouchZone(Rect zone)
	{
		if (this.touchZoneCount >= 128)
		{
			return;
		}
		// The stored zone is a new Rect filled field by field, so update can rewrite its flags and
		// direction without touching the caller's object.
		this.touchZones[this.touchZoneCount] = new Rect();
		this.touchZones[this.touchZoneCount].flags = zone.flags;
		// Example: a stick given as x 100, y 200, width 50, height 50 is stored as x 50, y 150,
		// width 100, height 100, and update finds its centre again at 100, 200.
		if ((zone.flags & 16777216) != 0)
		{
			zone.x -= zone.width;
			zone.y -= zone.height;
			zone.width *= 2;
			zone.height *= 2;
		}
		this.touchZones[this.touchZoneCount].x = zone.x;
		this.touchZones[this.touchZoneCount].y = zone.y;
		this.touchZones[this.touchZoneCount].width = zone.width;
		this.touchZones[this.touchZoneCount].height = zone.height;
		this.touchZones[this.touchZoneCount].keyCode = zone.keyCode;
		this.touchZones[this.touchZoneCount].direction = zone.direction;
		this.touchZoneCount++;
	}
	
	/**
	 * Leaves directions, releaseTimes, active and the touch zones untouched; reset also drops the
	 * zones.
	 */
	public final void clearAll()
	{
		for (int i = 127; i >= 0; i--) {
			this.states[i] = 0;
			this.timestamps[i] = 0;
			this.counts[i] = 0;
			this.holdTimes[i] = 0;
			this.pressed[i] = 0;
		}
	}
	
	/**
	 * ORs the code in, so press and release marks can build up on one slot until update reads
	 * them; slots outside 0 to 127 are ignored.
	 */
	public final void markPressed(int idx, byte code)
	{
		if (idx >= 128 || idx < 0)
		{
			return;
		}
		this.pressed[idx] |= code;
	}
	
	public final void update()
	{
		float left;
		float top;
		for (int i = 127; i >= 0; i--) {
			// A flag set in the previous update goes from 256 to 512 here and is cleared at once,
			// so a release is visible for exactly one frame.
			if ((this.states[i] & 65280) > 0)
			{
				this.states[i] += 256;
			}
			if ((this.states[i] & 65280) > 256)
			{
				this.states[i] = 0;
				this.holdTimes[i] = 0;
			}
		}
		for (int zoneIndex = 0; zoneIndex < this.touchZoneCount; zoneIndex++) {
			Rect zone = this.touchZones[zoneIndex];
			// Only zones with the sign bit set take part in hit-testing.
			if (zone != null && (zone.flags & Integer.MIN_VALUE) != 0)
			{
				// Value 8 is cleared first and set again only by a touch that lands inside, so
				// later touches in this frame can tell whether the zone is already held.
				zone.flags &= -9;
				for (int touchIndex = 0; touchIndex < this.touchCount; touchIndex++) {
					TouchPoint touch = this.touches[touchIndex];
					float pointX = touch.x;
					float pointY = touch.y;
					int touchFlags = touch.flags;
					int zoneFlags = zone.flags;
					// Bit 20 centres the box on x, y: left and top move back by width and height
					// while right and bottom stay at x + width and y + height, so a zone at x 100
					// with width 20 spans 80 to 120.
					if ((zoneFlags & 1048576) != 0)
					{
						left = zone.x - zone.width;
						top = zone.y - zone.height;
					}
					else
					{
						left = zone.x;
						top = zone.y;
					}
					// Touches with none of the values 1, 2 or 4 set are skipped before any hit
					// test.
					if ((touchFlags & 7) == 0)
					{
						continue;
					}
					float right = zone.x + zone.width;
					float bottom = zone.y + zone.height;
					boolean inside = false;
					if ((zoneFlags & 16777216) != 0)
					{
						this.stickZoneIndex = zoneIndex;
						if (pointX >= left && pointY >= top && pointX < right && pointY < bottom)
						{
							inside = true;
						}
						if (inside)
						{
							this.lastX = (int) pointX;
							this.lastY = (int) pointY;
							// Sets value 8 and clears the old state bits; the four direction slots
							// and their states are zeroed so only the new direction gets marked.
							zone.flags = (zoneFlags | 8) & -8;
							this.pressed[19] = 0;
							this.pressed[20] = 0;
							this.pressed[21] = 0;
							this.pressed[22] = 0;
							this.states[19] = 0;
							this.states[20] = 0;
							this.states[21] = 0;
							this.states[22] = 0;
							this.directions[0] = 0;
							this.directions[1] = 0;
							this.directions[2] = 0;
							this.directions[3] = 0;
							byte rawCode = 0;
							// Flag 4 counts as a press, as it does for buttons.
							if ((touchFlags & 1) != 0 || (touchFlags & 4) != 0)
							{
								zone.flags |= 1;
								rawCode = 1;
							}
							else if ((touchFlags & 2) != 0)
							{
								zone.flags |= 2;
								rawCode = 2;
							}
							float halfWidth = zone.width / 2;
							float halfHeight = zone.height / 2;
							float centerX = halfWidth + zone.x;
							float centerY = halfHeight + zone.y;
							float dx = pointX - centerX;
							float dy = pointY - centerY;
							// At the exact centre dx and dy are 0, so nx and ny are NaN, no band
							// below matches and direction stays 0.
							float dist = (float) Math.sqrt(dx * dx + dy * dy);
							float nx = 1.0f / (float) Math.sqrt(dx * dx + dy * dy) * dx;
							float ny = 1.0f / (float) Math.sqrt(dx * dx + dy * dy) * dy;
							// The dot product with the up vector (0, -1) is -ny, so acos gives the
							// angle from up; a negative nx turns it into 360 minus that, giving
							// degrees clockwise on screen: right 90, down 180, left 270.
							float dot = nx * 0 + ny * -1;
							float angleDeg = (float) (((float) Math.acos((double) dot / (float) Math.sqrt(1) * (float) Math.sqrt(nx * nx + ny * ny))) * 57.2958d);
							if (nx - 0 < 0)
							{
								angleDeg = 360.0f - angleDeg;
							}
							// Bands are tested in order, so left (242.5 to 297.5) and right (57.5
							// to 117.5) win over the overlapping diagonal bands and need no
							// minimum distance; every other direction needs the touch more than 30
							// units from the centre. Directions run clockwise from 1 up to 8
							// up-left. Example: a touch 40 units below the centre gives 180
							// degrees, direction 5, slot 20.
							zone.direction = 0;
							if (angleDeg >= 242.5f && angleDeg < 297.5d)
							{
								zone.direction = 7;
								markPressed(21, rawCode);
								this.directions[2] = 1;
							}
							else if (angleDeg >= 57.5f && angleDeg < 117.5d)
							{
								zone.direction = 3;
								markPressed(22, rawCode);
								this.directions[3] = 1;
							}
							else if (angleDeg >= 202.5f && angleDeg < 247.5d && dist > 30.0f)
							{
								zone.direction = 6;
								markPressed(21, rawCode);
								markPressed(20, rawCode);
								this.directions[2] = 1;
								this.directions[1] = 1;
							}
							else if (angleDeg >= 112.5f && angleDeg < 157.5d && dist > 30.0f)
							{
								zone.direction = 4;
								markPressed(22, rawCode);
								markPressed(20, rawCode);
								this.directions[3] = 1;
								this.directions[1] = 1;
							}
							else if (angleDeg >= 157.5f && angleDeg < 202.5d && dist > 30.0f)
							{
								zone.direction = 5;
								markPressed(20, rawCode);
								this.directions[1] = 1;
							}
							else if (angleDeg >= 292.5f && angleDeg < 337.5d && dist > 30.0f)
							{
								zone.direction = 8;
								markPressed(21, rawCode);
								markPressed(19, rawCode);
								this.directions[2] = 1;
								this.directions[0] = 1;
							}
							else if (angleDeg >= 22.5f && angleDeg < 67.5d && dist > 30.0f)
							{
								zone.direction = 2;
								markPressed(22, rawCode);
								markPressed(19, rawCode);
								this.directions[3] = 1;
								this.directions[0] = 1;
							}
							else if (dist > 30.0f)
							{
								zone.direction = 1;
								markPressed(19, rawCode);
								this.directions[0] = 1;
							}
							// A release still marks the slots above, but the direction entries are
							// cleared; either way the first touch inside the stick ends the loop.
							if (rawCode == 2)
							{
								this.directions[0] = 0;
								this.directions[1] = 0;
								this.directions[2] = 0;
								this.directions[3] = 0;
								break;
							}
							break;
						}
						if ((zoneFlags & 8) != 0)
						{
							continue;
						}
						// A touch outside the stick releases it: the four direction slots lose
						// their marks, counters and hold times.
						zone.flags = zoneFlags & -9;
						this.pressed[19] = 0;
						this.pressed[20] = 0;
						this.pressed[21] = 0;
						this.pressed[22] = 0;
						this.states[19] = 0;
						this.states[20] = 0;
						this.states[21] = 0;
						this.states[22] = 0;
						this.holdTimes[19] = 0;
						this.holdTimes[20] = 0;
						this.holdTimes[21] = 0;
						this.holdTimes[22] = 0;
						this.directions[0] = 0;
						this.directions[1] = 0;
						this.directions[2] = 0;
						this.directions[3] = 0;
					}
					else
					{
						if (pointX >= left && pointY >= top && pointX < right && pointY < bottom)
						{
							inside = true;
						}
						if (inside)
						{
							// Clears the old state bits and marks keyCode with 1 for touch values
							// 1 or 4, or 2 for value 2; value 8 then keeps later touches this
							// frame from releasing it.
							zone.flags = zoneFlags & -8;
							if ((touchFlags & 1) != 0 || (touchFlags & 4) != 0)
							{
								zone.flags |= 1;
								markPressed(zone.keyCode, (byte) 1);
							}
							else if ((touchFlags & 2) != 0)
							{
								zone.flags |= 2;
								markPressed(zone.keyCode, (byte) 2);
							}
							zone.flags |= 8;
						}
						else if (touchIndex == this.touchCount - 1 && (zoneFlags & 8) == 0)
						{
							zone.flags = zoneFlags & -9;
							int keyCode = zone.keyCode;
							this.pressed[keyCode] = 0;
							this.states[keyCode] = 0;
							this.holdTimes[keyCode] = 0;
						}
					}
				}
			}
		}
		if (this.touchCount != 0)
		{
			// When every touch carries the release bit, all slots without a release mark are
			// cleared and touchCount drops to 0, while slots marked 2 still get their release in
			// the pass below.
			int count = 0;
			for (int i = 0; i < this.touchCount; i++) {
				if ((this.touches[i].flags & 2) != 0)
				{
					count++;
				}
			}
			if (count == this.touchCount)
			{
				for (int i2 = 0; i2 < 128; i2++) {
					if ((this.pressed[i2] & 2) == 0)
					{
						this.pressed[i2] = 0;
						this.states[i2] = 0;
						this.holdTimes[i2] = 0;
					}
				}
				this.directions[0] = 0;
				this.directions[1] = 0;
				this.directions[2] = 0;
				this.directions[3] = 0;
				this.touchCount = 0;
			}
		}
		for (int i3 = 127; i3 >= 0; i3--) {
			// The press check runs first and clears only its own mark, so a slot marked with both 1
			// and 2 counts as a one-frame press that the release check below ends at once.
			if ((this.pressed[i3] & 1) != 0)
			{
				this.pressed[i3] &= -2;
				this.states[i3]++;
				// The cap keeps the counter inside the low byte, so it never spills into the
				// release bits.
				if (this.states[i3] > 250)
				{
					this.states[i3] = 250;
				}
				this.holdTimes[i3]++;
			}
			if ((this.pressed[i3] & 2) != 0)
			{
				// The hold time is kept in releaseTimes before the slot is reset.
				this.releaseTimes[i3] = this.holdTimes[i3];
				this.pressed[i3] = 0;
				this.states[i3] = 256;
				this.holdTimes[i3] = 0;
			}
		}
	}
	
	public final byte[] loadAsset(String assetPath)
	{
		this.buffer = null;
		String path = assetPath;
		// Asset paths are relative, so a leading slash is removed.
		if (assetPath.substring(0, 1).equals("/"))
		{
			path = assetPath.substring(1);
		}
		try
		{
			InputStream stream = this.context.getAssets().open(path);
			if (stream != null)
			{
				try
				{
					// The array is sized from available() before reading; if a read fails midway,
					// the exception is swallowed and the array is returned with the bytes read so
					// far and zeros after.
					this.buffer = new byte[stream.available()];
					// A read may return fewer bytes than asked, so it repeats until the buffer is
					// full or the stream ends.
					int total = 0;
					int count;
					while (total < this.buffer.length
							&& (count = stream.read(this.buffer, total, this.buffer.length - total)) > 0)
					{
						total += count;
					}
				}
				finally
				{
					stream.close();
				}
			}
		}
		catch (Exception ignored)
		{
		}
		// Null when the asset could not be opened.
		return this.buffer;
	}
	
	public final boolean readFile(String fileName, byte[] data, int length)
	{
		try
		{
			// Reads up to length bytes from the app's private files directory with a single read,
			// so fewer may arrive and the rest of data keeps its old contents; any IOException,
			// such as a missing file, returns false.
			String path = this.context.getFilesDir() + File.separator + fileName;
			FileInputStream fis = new FileInputStream(path);
			BufferedInputStream bis = new BufferedInputStream(fis);
			try
			{
				bis.read(data, 0, length);
			}
			finally
			{
				bis.close();
				fis.close();
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	public final void reset()
	{
		this.savedCount = 0;
		for (int i = 0; i < 128; i++) {
			this.touchZones[i] = null;
		}
		this.touchZoneCount = 0;
		clearAll();
		for (int i2 = 0; i2 < 128; i2++) {
			this.active[i2] = 0;
		}
	}
	
	public final void setTouch(int index, float x, float y, int flags)
	{
		this.touchX = (int) x;
		this.touchY = (int) y;
		// The slot is null before init, and the index is not range-checked.
		this.touches[index].x = x;
		this.touches[index].y = y;
		this.touches[index].flags = flags;
	}
	
	/**
	 * 写文件
	 */
	public final void writeFile(String fileName, byte[] data, int length)
	{
		try
		{
			// FileOutputStream replaces any existing file; errors are ignored, so the caller gets
			// no sign of failure.
			String path = this.context.getFilesDir() + File.separator + fileName;
			FileOutputStream fos = new FileOutputStream(path);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			try
			{
				bos.write(data, 0, length);
			}
			finally
			{
				bos.close();
				fos.close();
			}
		}
		catch (IOException ignored)
		{
		}
	}
	
	/**
	 * Example: bytes 0x78, 0x56, 0x34, 0x12 from offset upward give 0x12345678; a top byte of 0x80
	 * or more makes the result negative.
	 */
	public static int readInt(int offset, byte[] data)
	{
		// 按小端序读取4字节
		return (data[offset + 3] & 255) << 8 <<
					8 <<
					8
					|
					(data[offset + 2] & 255) << 8 <<
							8
					|
					(data[offset + 1] & 255) << 8
					|
					(data[offset]) & 255;
	}
	
	/**
	 * Same order in two bytes: 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1 after the cast.
	 */
	public static short readShort(int offset, byte[] data)
	{
		return (short) (
				((data[offset + 1] & 255) << 8)
						|
						(data[offset]) & 255);
	}
	
	/**
	 * Inverse of readInt: 0x12345678 is stored as 0x78, 0x56, 0x34, 0x12 from offset upward.
	 */
	public static void writeInt(int value, int offset, byte[] data)
	{
		// 按小端序写入4字节
		data[offset + 3] = (byte) (value >> 24 & 255);
		data[offset + 2] = (byte) (value >> 16 & 255);
		data[offset + 1] = (byte) (value >> 8 & 255);
		data[offset] = (byte) (value & 255);
	}
	
	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences; a lead byte from 0x80 to 0xBF or from
	 * 0xF0 up throws UTFDataFormatException, rethrown unchecked through sneakyThrow. Every U+FEFF
	 * and every backspace, tab, line feed and carriage return is dropped.
	 */
	public static String decodeUtf8(byte[] data)
	{
		try
		{
			StringBuffer out = new StringBuffer();
			int pos = 0;
			int total = data.length;
			while (pos < total)
			{
				// Adding 256 then masking yields the unsigned byte value 0 to 255.
				int c = (data[pos++] + 256) & 0xFF;
				char ch = 0;
				switch (c & 0xF0)
				{
					case 0xE0:
					{                // 3字节
						if (pos + 2 > total)
							throw new UTFDataFormatException("truncated 3");
						int c2 = (data[pos++] + 256) & 0xFF;
						int c3 = (data[pos++] + 256) & 0xFF;
						if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80)
							throw new UTFDataFormatException("invalid format");
						// Example: E4 B8 AD gives (4 << 12) + (0x38 << 6) + 0x2D = 0x4E2D.
						ch = (char) (
								((c & 0x0F) << 12) +
										((c2 & 0x3F) << 6) +
										((c3 & 0x3F))
						);
						if (ch != 65279)
						{
							out.append(ch);
						}
						continue;
					}
					case 0xC0:
					case 0xD0:
					{        // 2字节
						if (pos + 1 > total)
							throw new UTFDataFormatException("truncated 2");
						int c2 = (data[pos++] + 256) & 0xFF;
						if ((c2 & 0xC0) != 0x80)
							throw new UTFDataFormatException("invalid format");
						ch = (char) (
								((c & 0x1F) << 6) +
										((c2 & 0x3F))
						);
						out.append(ch);
						continue;
					}
					default:
					{
						if ((c & 0x80) != 0)
						{        // 非法
							throw new UTFDataFormatException("format error");
						}
						ch = (char) c;
						switch (ch)
						{
							case '\b':
							case '\t':
							case '\n':
							case '\r':
								continue;
							default:
								out.append(ch);
						}
					}
				}
			}
			return out.toString();
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The RuntimeException return type lets callers write throw sneakyThrow(...), so the
		// compiler sees the method end there.
		throw (T) thrown;
	}
	
}
