/*
 * Moves between fragment destinations by hiding and showing fragments instead of replacing them,
 * so each destination's fragment stays alive; it is registered under the navigator name
 * "preserved_fragment". navigate hides the current primary fragment, then reuses the fragment
 * tagged with the destination id and asks it to refresh, or instantiates and adds a new one.
 * Finally it makes that fragment primary, shows it and commits. The transaction adds no back stack
 * entry.
 */
package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigator;
import androidx.navigation.fragment.FragmentNavigator;

@Navigator.Name("preserved_fragment")
class PreservedFragmentNavigator extends FragmentNavigator {
        PreservedFragmentNavigator(Context context, FragmentManager fragmentManager, int containerId) {
            super(context, fragmentManager, containerId);
            this.context = context;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        @Override
        public NavDestination navigate(FragmentNavigator.Destination destination, Bundle args,
                                  NavOptions navOptions,
                                  Navigator.Extras navigatorExtras) {
            // When the state is saved, nothing is navigated and null is returned.
            if (fragmentManager.isStateSaved()) {
                return null;
            }

            String className = destination.getClassName();
            // A class name that starts with a dot is relative to the app package, so the package
            // name is put in front of it.
            if (className.startsWith(".")) {
                className = context.getPackageName() + className;
            }

            // Using the destination id as the tag keeps one fragment per destination, which lets
            // findFragmentByTag find it again for reuse.
            final String tag = Integer.toString(destination.getId());
            final FragmentTransaction ft = fragmentManager.beginTransaction();

            Fragment primaryNavigationFragment = fragmentManager.getPrimaryNavigationFragment();
            if (primaryNavigationFragment != null) {
                ft.hide(primaryNavigationFragment);
            }

            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = fragmentManager.getFragmentFactory()
                        .instantiate(context.getClassLoader(), className);
                ft.add(containerId, fragment, tag);
            } else {
                // A reused fragment must implement FragmentRefreshable, or this cast throws
                // ClassCastException.
                FragmentRefreshable refresher = (FragmentRefreshable) fragment;
                refresher.refreshContent();
            }

            // Arguments are set on new and reused fragments alike, so a reused fragment sees the
            // latest args.
            fragment.setArguments(args);
            ft.setPrimaryNavigationFragment(fragment);
            ft.show(fragment);
            // commit is asynchronous, so the fragment changes are applied later on the main
            // thread.
            ft.commit();
            return destination;
        }

        private final Context context;
        private final FragmentManager fragmentManager;
        private final int containerId;
}
