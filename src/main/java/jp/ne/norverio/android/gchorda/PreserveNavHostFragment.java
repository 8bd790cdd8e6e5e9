/*
 * Extends the navigation host so its controller, after the default navigators are added, also gets
 * a PreservedFragmentNavigator built from this fragment's child fragment manager and container id.
 */
package jp.ne.norverio.android.gchorda;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

public class PreserveNavHostFragment extends NavHostFragment {
    @Override
    protected void onCreateNavController(NavController navController) {
        super.onCreateNavController(navController);
        navController.getNavigatorProvider().addNavigator(new PreservedFragmentNavigator(
                requireContext(), getChildFragmentManager(), getId()));
    }
}
