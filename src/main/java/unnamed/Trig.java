/*
 * Fixed-point trigonometry on angles in degrees times 256, backed by sine and arctangent tables
 * that init loads; init must run before any lookup. Also holds a seeded random source. Sine and
 * cosine look up whole degrees. atan2 folds a vector into one octant, looks up the ratio, then
 * maps it back.
 */
package unnamed;

import java.util.Random;

public final class Trig
{
	private static short[] sineTable;
	private static short[] atanTable;
	private static Random random = new Random();

	private Trig()
    {
    }

	public static void init()
	{
		sineTable = ResourceLoader.loadShortArray("sine.bin");
		atanTable = ResourceLoader.loadShortArray("atan.bin");

		random.setSeed(System.currentTimeMillis());
	}

	public static int abs(int x)
	{
		if (x >= 0)
		{
			return x;
		}

		return -x;
	}

	private static int normalizeAngle(int a)
	{
		while (a >= 360 << 8)
		{
			a -= 360 << 8;
		}

		while (a < 0)
		{
			a += 360 << 8;
		}

		return a;
	}
	
	public static int nextRandom(int max)
	{
	    // The unsigned shift clears the sign bit, so the result lies in 0 to max-1.
	    return (random.nextInt() >>> 1) % max;
	}

	private static int sin(int t)
	{
		// The table is indexed by whole degree after normalizing, so the 8 fractional bits are
		// dropped.
		return sineTable[toInt(normalizeAngle(t))];
	}

	private static int cos(int t)
	{
		return sineTable[toInt(normalizeAngle(t + (90 << 8)))];
	}

	private static int toInt(int n)
	{
		return n >> 8;
	}

	private static int divFixed(int n, int d)
	{
		return (n << 8) / d;
	}

	/**
	 * Returns 0 up to 360*256. The smaller delta over the larger gives an 8.8 ratio of 0 to 256 as
	 * the table index. (10,10) reads entry 256; (-10,5) gives 180*256 minus entry 128.
	 */
	public static int atan2(int deltaX, int deltaY)
	{
		int uDeltaX = abs(deltaX);
		int uDeltaY = abs(deltaY);
		int ang = 0;

		if ((uDeltaX == 0) && (uDeltaY == 0))
		{
			return 0;
		}

		if (deltaX >= 0) // x >= 0
		{
			if (deltaY >= 0) // x >= 0, y >= 0
			{
				if (uDeltaX >= uDeltaY)
				{
					ang = atanTable[divFixed(uDeltaY, uDeltaX)];
				}
				else
				{
					ang = 90 * 256 - atanTable[divFixed(uDeltaX, uDeltaY)];
				}
			}
			else // x >= 0, y < 0
			{
				if (uDeltaX >= uDeltaY)
				{
					ang = 360 * 256 - atanTable[divFixed(uDeltaY, uDeltaX)];
				}
				else
				{
					ang = 270 * 256 + atanTable[divFixed(uDeltaX, uDeltaY)];
				}
			}
		}
		else // (deltaX < 0)
		{
			if (deltaY >= 0) // x < 0, y >= 0
			{
				if (uDeltaX >= uDeltaY)
				{
					ang = 180 * 256 - atanTable[divFixed(uDeltaY, uDeltaX)];
				}
				else
				{
					ang = 90 * 256 + atanTable[divFixed(uDeltaX, uDeltaY)];
				}
			}
			else // x < 0, y < 0
			{
				if (uDeltaX >= uDeltaY)
				{
					ang = 180 * 256 + atanTable[divFixed(uDeltaY, uDeltaX)];
				}
				else
				{
					ang = 270 * 256 - atanTable[divFixed(uDeltaX, uDeltaY)];
				}
			}
		}

		return ang;
	}

	public static Vector2 fromAngle(int direction, int magnitude)
	{
		return new Vector2(cos(direction) * magnitude, sin(direction)
				* magnitude);
	}
}
