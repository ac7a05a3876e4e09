package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Hands out the Renderer for a Graphics; one instance is reused across paints.
 */
public final class Renderers
{
	private static Renderer renderer;

	public static Renderer create(Graphics g)
	{
		// Only the first Graphics creates it; later calls swap the Graphics, so a held Renderer
		// draws to the latest one.
		if (renderer == null)
		{
			renderer = new Renderer(g);
		}
		else
		{
			renderer.g = g;
		}
		return renderer;
	}
}
