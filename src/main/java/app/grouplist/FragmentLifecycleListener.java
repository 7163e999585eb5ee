/*
 * Pause and resume hooks that DeptListFragment implements to hide the keyboard and reset or reload
 * its list.
 */
package app.grouplist;

public interface FragmentLifecycleListener {
    void onPauseFragment();
    void onResumeFragment();
}
