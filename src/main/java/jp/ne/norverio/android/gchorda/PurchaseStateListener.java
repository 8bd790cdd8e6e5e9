/*
 * Gets one enable-or-disable call for billing readiness, plus clearContent on changes.
 */
package jp.ne.norverio.android.gchorda;

interface PurchaseStateListener extends Clearable {
    void enable();
    void disable();
}
