package unnamed;

/**
 * One collision contact: the point in world coordinates and the unit normal, both fixed point.
 */
public class Contact
{
	/**
	 * Both start as zero vectors and are allocated once, so a contact is filled in place.
	 */
	public Vector2 point = new Vector2();
	public Vector2 normal = new Vector2();
}
