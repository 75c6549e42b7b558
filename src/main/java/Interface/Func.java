/*
 * Callback that maps a value of one caller-chosen type to another.
 */
package Interface;

public interface Func {
	public <T1, T2> T2 handler(T1 obj);
}
