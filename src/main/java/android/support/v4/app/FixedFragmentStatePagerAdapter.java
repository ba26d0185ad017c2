package android.support.v4.app;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * FragmentStatePagerAdapter whose restored pages get their own class loader on the saved
 * fragment state, so state holding the app's Parcelables unmarshals (the stock adapter leaves
 * the system class loader there). Lives in this package to reach Fragment.mSavedFragmentState.
 */
public abstract class FixedFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public FixedFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        Bundle savedFragmentState = f.mSavedFragmentState;
        if (savedFragmentState != null) {
            savedFragmentState.setClassLoader(f.getClass().getClassLoader());
        }
        return f;
    }
}
