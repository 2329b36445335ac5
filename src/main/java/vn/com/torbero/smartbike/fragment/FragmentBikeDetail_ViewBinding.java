/*
 * Binds FragmentBikeDetail's five annotated view fields to views in the inflated layout and clears
 * them again. The constructor looks up each id in the source view and fails if a required view is
 * missing or has the wrong type. unbind nulls the stored target before anything else, so a second
 * call throws IllegalStateException. It then drops the fragment's references to all five views.
 */
package vn.com.torbero.smartbike.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import vn.com.torbero.smartbike.R;

public class FragmentBikeDetail_ViewBinding implements Unbinder {
  private FragmentBikeDetail target;

  @UiThread
  public FragmentBikeDetail_ViewBinding(FragmentBikeDetail target, View source) {
    this.target = target;

    target.cTvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.tv_toolbar_title, "field 'cTvToolbarTitle'", TextView.class);
    target.cTvDeviceName = Utils.findRequiredViewAsType(source, R.id.tv_device_name, "field 'cTvDeviceName'", TextView.class);
    target.cTvDeviceId = Utils.findRequiredViewAsType(source, R.id.tv_device_id, "field 'cTvDeviceId'", TextView.class);
    target.cTvDeviceSim = Utils.findRequiredViewAsType(source, R.id.tv_device_sim, "field 'cTvDeviceSim'", TextView.class);
    target.cBtnSelect = Utils.findRequiredViewAsType(source, R.id.btn_select, "field 'cBtnSelect'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentBikeDetail target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cTvToolbarTitle = null;
    target.cTvDeviceName = null;
    target.cTvDeviceId = null;
    target.cTvDeviceSim = null;
    target.cBtnSelect = null;
  }
}
