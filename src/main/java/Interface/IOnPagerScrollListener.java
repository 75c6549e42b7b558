/*
 * Callback that receives an integer scroll state from a pager.
 */
package Interface;

public interface IOnPagerScrollListener {
	public void onPagerScroll(int state);
}
