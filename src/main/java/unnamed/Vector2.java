/*
 * Integer 2D point. add returns a new vector, and toPixels shifts right by 8, so (640,-256)
 * becomes (2,-1).
 */
package unnamed;

public final class Vector2
{
	public int x;
	public int y;

	public Vector2()
	{
	}

	public Vector2(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public Vector2(Vector2 p)
	{
		this.x = p.x;
		this.y = p.y;
	}

	public final Vector2 add(Vector2 p1)
	{
		return new Vector2(this.x + p1.x, this.y + p1.y);
	}

	public final Vector2 toPixels()
	{
		return new Vector2(x >> 8, y >> 8);
	}

	public final String toString()
	{
		return "(" + x + "," + y + ")";
	}
}
