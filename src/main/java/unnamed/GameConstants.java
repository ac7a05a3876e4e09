package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Shared text metrics, the menu font, the physics step and the debug flags.
 */
public final class GameConstants
{
	/**
	 * Text line height in pixels; set by the canvas from the bitmap font.
	 */
	public static int lineHeight;
	/**
	 * Height of the pause-menu panel; set by the canvas.
	 */
	public static int panelHeight;
	/**
	 * Physics time step passed to PhysicsWorld.step each frame: a quarter unit, so the ball moves
	 * at most 9 px (the speed cap 36 times the step) and cannot pass a wall between two frames.
	 */
	public static int STEP = MathUtil.toFixed(1) / 4;
	/**
	 * Requested from the device; face, style and size are hints the device may match with its
	 * nearest font.
	 */
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static boolean debugMode;
	public static boolean resetFlag;
}
