/*
 * A single-method interface for objects whose content can be cleared.
 */
package jp.ne.norverio.android.gchorda;

interface Clearable {
    void clearContent();
}
