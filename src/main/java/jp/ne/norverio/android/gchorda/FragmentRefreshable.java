/*
 * A single-method interface; PreservedFragmentNavigator calls refreshContent when it shows an
 * existing fragment again.
 */
package jp.ne.norverio.android.gchorda;

interface FragmentRefreshable {
    void refreshContent();
}
