/*
 * Looks up the bike list, toolbar and toolbar title views by id in the root view and assigns them
 * to the device settings fragment's fields. unbind nulls all three fields; it may run only once,
 * and a second call throws IllegalStateException.
 */
package vn.com.torbero.smartbike.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import vn.com.torbero.smartbike.R;

public class FragmentSettingDevices_ViewBinding implements Unbinder {
  private FragmentSettingDevices target;

  public FragmentSettingDevices_ViewBinding(FragmentSettingDevices target, View source) {
    this.target = target;

    target.mLvBikes = Utils.findRequiredViewAsType(source, R.id.lv_bikes, "field 'mLvBikes'", ListView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.tv_toolbar_title, "field 'mTvToolbarTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    FragmentSettingDevices target = this.target;
    // target is cleared before the fields, so a later unbind finds null here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLvBikes = null;
    target.mToolbar = null;
    target.mTvToolbarTitle = null;
  }
}
