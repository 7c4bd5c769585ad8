package app.engine;

/**
 * A touch zone that AssetFileStore hit-tests: position and size, the state and kind flags in
 * flags, the key slot it drives and, for the stick, the direction it reports (0 none, 1 up, then
 * clockwise to 8 up-left).
 */
public final class Rect
{
	public int flags;
	public int x;
	public int y;
	public int width;
	public int height;
	public int keyCode;
	public int direction;

	public final void clear()
	{
		this.flags = 0;
		this.x = 0;
		this.y = 0;
		this.width = 0;
		this.height = 0;
		this.keyCode = 0;
		this.direction = 0;
	}
}
