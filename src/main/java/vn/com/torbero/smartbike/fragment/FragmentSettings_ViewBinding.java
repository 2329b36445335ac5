/*
 * ButterKnife view binding for FragmentSettings. The constructor finds each annotated view in the
 * inflated root by id and assigns it to the matching fragment field, and unbind sets those fields
 * back to null. The constructor has to run before the fragment reads any bound field, and unbind
 * can succeed only once.
 */
package vn.com.torbero.smartbike.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.widget.HorizontalPicker;

public class FragmentSettings_ViewBinding implements Unbinder {
  /**
   * Held until unbind, after which null marks the binding as cleared.
   */
  private FragmentSettings target;

  /**
   * source is the root view passed to ButterKnife.bind. Each lookup throws, naming the field in
   * its message, when the id is absent or the view has another type.
   */
  public FragmentSettings_ViewBinding(FragmentSettings target, View source) {
    this.target = target;

    target.mTvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.tv_toolbar_title, "field 'mTvToolbarTitle'", TextView.class);
    target.mBtnLogout = Utils.findRequiredViewAsType(source, R.id.btn_account, "field 'mBtnLogout'", Button.class);
    target.mBtnNear = Utils.findRequiredViewAsType(source, R.id.btn_near, "field 'mBtnNear'", Button.class);
    target.mBtnFar = Utils.findRequiredViewAsType(source, R.id.btn_far, "field 'mBtnFar'", Button.class);
    target.mSwNotifyLock = Utils.findRequiredViewAsType(source, R.id.tg_set_notify, "field 'mSwNotifyLock'", SwitchCompat.class);
    target.mSwAutoLock = Utils.findRequiredViewAsType(source, R.id.tg_set_auto, "field 'mSwAutoLock'", SwitchCompat.class);
    target.mSwSetConnect = Utils.findRequiredViewAsType(source, R.id.tg_set_connect, "field 'mSwSetConnect'", SwitchCompat.class);
    target.mTvAccount = Utils.findRequiredViewAsType(source, R.id.tv_account, "field 'mTvAccount'", TextView.class);
    target.mTvCurrentBike = Utils.findRequiredViewAsType(source, R.id.tv_current_bike, "field 'mTvCurrentBike'", TextView.class);
    target.mLayoutBikes = Utils.findRequiredView(source, R.id.rl_bike_list, "field 'mLayoutBikes'");
    target.mLayoutAccount = Utils.findRequiredView(source, R.id.rl_account, "field 'mLayoutAccount'");
    target.mLayoutBluetoothFeature = Utils.findRequiredViewAsType(source, R.id.ll_bluetooth_feature, "field 'mLayoutBluetoothFeature'", LinearLayout.class);
    target.mVibratePicker = Utils.findRequiredViewAsType(source, R.id.hp_vibrate, "field 'mVibratePicker'", HorizontalPicker.class);
    target.mIvBeforeAccount = Utils.findRequiredViewAsType(source, R.id.iv_before_account, "field 'mIvBeforeAccount'", ImageView.class);
    target.mIvAfterAccount = Utils.findRequiredViewAsType(source, R.id.iv_after_account, "field 'mIvAfterAccount'", ImageView.class);
  }

  @Override
  public void unbind() {
    FragmentSettings target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the views. The receiver and
    // checkBluetooth test mLayoutBluetoothFeature for null and skip their work when it is cleared.
    target.mTvToolbarTitle = null;
    target.mBtnLogout = null;
    target.mBtnNear = null;
    target.mBtnFar = null;
    target.mSwNotifyLock = null;
    target.mSwAutoLock = null;
    target.mSwSetConnect = null;
    target.mTvAccount = null;
    target.mTvCurrentBike = null;
    target.mLayoutBikes = null;
    target.mLayoutAccount = null;
    target.mLayoutBluetoothFeature = null;
    target.mVibratePicker = null;
    target.mIvBeforeAccount = null;
    target.mIvAfterAccount = null;
  }
}
