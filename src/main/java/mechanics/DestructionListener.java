package mechanics;

/**
 * Receives notice when an Entity it is registered with is destroyed.
 */
public interface DestructionListener{

	/**
	 * Called when "destroy()" is called on an Entity this listener
	 * was added to.
	 * @param instance The instance of the object being destroyed.
	 */
	public void instanceDestroyed(Entity instance);
}
