/*
 * Entry point for the game: the first startApp builds the canvas, loads its assets, shows it and
 * starts its thread, and showMenu ends the MIDlet.
 */
package MikeTysonBoxing;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.TysonCanvas;

public final class MikeTysonBoxing2 extends MIDlet
{
	public TysonCanvas canvas;

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new TysonCanvas(this);
			canvas.loadAssets();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void showMenu()
	{
		notifyDestroyed();
	}
}
