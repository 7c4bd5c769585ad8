/*
 * Holds one touch position and its state bits, read by AssetFileStore.update.
 */
package app.engine;

public final class TouchPoint
{
	public int flags;
	public float x;
	public float y;
}
