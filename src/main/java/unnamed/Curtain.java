/*
 * Draws a black wipe of 160 one-pixel rows that slides across the screen over 2000 ms. Each row is
 * 384 pixels wide and shifted right by its own random offset. All state is static, so every
 * instance shares one curtain and the instance parameters go unused. The constructor builds the
 * offsets once, start arms the timer, update moves the curtain, and paint draws it until offset
 * reaches 128.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class Curtain
{
	private static int[] stripOffsets;
	private static int offset;
	private static long startTime;

	static
	{
        offset = 0;
        startTime = 0;
	}

	Curtain()
	{
		int i;
                int value;
                
		if (stripOffsets == null)
		{
                    if (GameProgress.random == null)
                    {
                        GameProgress.random = new Random(System.currentTimeMillis());
                    }	
                    
                    stripOffsets = new int[160];

                    for (i = 0; i < 160; i++)
                    {
			// value is reduced to 0..i, then scaled to 0..127; e.g. i=159 and value=80 give
			// 80*128/160=64, and a raw -3 at i=4 becomes 5-3=2.
			value = GameProgress.random.nextInt() % (i + 1);

			if (value < 0)
			{
				value = i + 1 + value;
			}

			stripOffsets[i] = ((value << 7) / 160);
                    }

                    // Starting at 128 keeps paint idle and update from moving the curtain until
                    // start is called.
                    offset = 128;
		}
	}

	private static boolean isVisible()
	{
		if (offset > -512 / 2)
		{
            return true;
                }
                else
		{
             return false;
                }
	}

	private static boolean isFullyCovered()
	{
		if (offset >= 128)
		{
            return true;
                }
                else
		{
             return false;
                }
	}

	static void reset(Curtain instance)
	{
		stripOffsets = null;
		offset = 0;
		startTime = 0;
	}

	static void paint(Curtain instance, Graphics g)
	{
		int i;
		
		if (!isFullyCovered())
		{
                    g.setColor(0, 0, 0);
			
                    for (i = 0; i < stripOffsets.length; i++)
                    {
			g.fillRect(offset + stripOffsets[i], i, 384, 1);
                    }
		}
	}

	static boolean isActive(Curtain instance)
	{
		return isVisible();
	}

	static boolean isCovered(Curtain instance)
	{
		return isFullyCovered();
	}

	static void update(Curtain instance)
	{
		if (offset < 128)
		{
			// Moves linearly from -512 at start to 128 after 2000 ms; at 1000 ms it is
			// -512+320=-192, which already passes the isVisible test at about 800 ms.
			offset = -512 + (int) ((System.currentTimeMillis() - startTime) * 640L / 2000L);
		}

		if (isVisible() && MissionData.canvas != null)
			MissionData.setSelectedIndex(MissionData.canvas.getSelectedIndex());
		
	}

	static void start(Curtain instance)
	{
		offset = -(512);
		startTime = System.currentTimeMillis();
	}
}
