package jp.ne.norverio.android.gchorda;

import android.app.Application;

/**
 * Supplies the chord renderer, settings and chord repository once init has received the
 * Application.
 */
interface AppComponents {
  /** The one components object of the app. */
  AppComponents instance = new LazyAppComponents();

  void init(Application app);

  ChordRenderer getChordRenderer();

  BillingUiHandler getSettings();

  ChordRepository getChordRepository();
}
