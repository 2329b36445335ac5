/*
 * Looks up the route and report text views by id in the given root view and stores them in the map
 * fragment's fields; unbind clears both fields and works only once.
 */
package vn.com.torbero.smartbike.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import vn.com.torbero.smartbike.R;

public class FragmentMap_ViewBinding implements Unbinder {
  private FragmentMap target;

  public FragmentMap_ViewBinding(FragmentMap target, View source) {
    this.target = target;

    target.mTvRoute = Utils.findRequiredViewAsType(source, R.id.tv_route, "field 'mTvRoute'", TextView.class);
    target.mTvReport = Utils.findRequiredViewAsType(source, R.id.tv_report, "field 'mTvReport'", TextView.class);
  }

  @Override
  public void unbind() {
    FragmentMap target = this.target;
    // A second unbind finds target already null and throws, so each binding can be released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvRoute = null;
    target.mTvReport = null;
  }
}
