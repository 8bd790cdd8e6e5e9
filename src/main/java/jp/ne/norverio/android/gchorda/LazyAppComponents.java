/*
 * Builds each app component on its first request and returns that same instance afterwards. init
 * must run first, because every factory uses the stored application, and the renderer cast
 * requires it to be a ChordApp.
 */
package jp.ne.norverio.android.gchorda;

import android.app.Application;

public class LazyAppComponents implements AppComponents {
	@Override
	public void init(Application application) {
		this.application = application;
	}

	@Override
	public ChordRenderer getChordRenderer() {
		if (renderer == null) {
			renderer = new FingerboardRenderer((ChordApp) application);
		}
		return renderer;
	}

	@Override
	public BillingUiHandler getSettings() {
		if (settings == null) {
			settings = new NoOpSettings();
			// Creating the settings handler also creates the repository, which is passed to its
			// onResult.
			settings.onResult(getChordRepository());
		}
		return settings;
	}

	@Override
	public ChordRepository getChordRepository() {
		if (store == null) {
			store = new ChordQuery(application);
		}
		return store;
	}

	Application application;
	ChordRenderer renderer;
	BillingUiHandler settings;
	ChordRepository store;
}
