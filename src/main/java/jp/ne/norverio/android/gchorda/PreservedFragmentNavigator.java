package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.m;
import androidx.fragment.app.t;
import androidx.navigation.i;
import androidx.navigation.n;
import androidx.navigation.q;

@q.b_2("preserved_fragment")
class PreservedFragmentNavigator extends androidx.navigation.fragment.a_2 {
        PreservedFragmentNavigator(Context context, m fragmentManager, int containerId) {
            super(context, fragmentManager, containerId);
            this.context = context;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        @Override
        public i b(androidx.navigation.fragment.a_2.a_3 destination, Bundle args,
                                  n navOptions,
                                  q.a_2 navigatorExtras) {
            // When t0() reports true, nothing is navigated and null is returned.
            if (fragmentManager.t0()) {
                return null;
            }

            String className = destination.D();
            // A class name starting with "." is relative to the app package.
            if (className.startsWith(".")) {
                className = context.getPackageName() + className;
            }

            // The destination id is the fragment tag, so each destination keeps a single fragment
            // instance that is reused.
            final String tag = Integer.toString(destination.p());
            final t ft = fragmentManager.i();

            Fragment primaryNavigationFragment = fragmentManager.j0();
            if (primaryNavigationFragment != null) {
                ft.n(primaryNavigationFragment);
            }

            Fragment fragment = fragmentManager.X(tag);
            if (fragment == null) {
                fragment = fragmentManager.e0()
                        .a(context.getClassLoader(), className);
                ft.b(containerId, fragment, tag);
            } else {
                // A reused fragment must implement FragmentRefreshable, otherwise this cast
                // throws. It is refreshed instead of recreated.
                FragmentRefreshable refresher = (FragmentRefreshable) fragment;
                refresher.refreshContent();
            }

            fragment.m1(args);
            ft.u(fragment);
            ft.s(fragment);
            ft.h();
            return destination;
        }

        private final Context context;
        private final m fragmentManager;
        private final int containerId;
}
