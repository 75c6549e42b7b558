/*
 * Callback that takes one value of any type and returns nothing.
 */
package Interface;

public interface Action {
	public <T> void handler(T obj);
}
