/*
 * Binds FragmentDevices' list view and outer layout to their ids in the inflated layout, failing
 * if either is missing or has another type. unbind clears the stored target before nulling both
 * fields, so calling it a second time throws IllegalStateException.
 */
package vn.com.torbero.smartbike.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import vn.com.torbero.smartbike.R;

public class FragmentDevices_ViewBinding implements Unbinder {
  private FragmentDevices target;

  @UiThread
  public FragmentDevices_ViewBinding(FragmentDevices target, View source) {
    this.target = target;

    target.mLvBikes = Utils.findRequiredViewAsType(source, R.id.lv_bike, "field 'mLvBikes'", ListView.class);
    target.mLayoutOuter = Utils.findRequiredViewAsType(source, R.id.outer, "field 'mLayoutOuter'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentDevices target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLvBikes = null;
    target.mLayoutOuter = null;
  }
}
