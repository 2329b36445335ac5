/*
 * Connects FragmentStatus's annotated fields to views in an inflated layout, failing fast when a
 * required view is missing, and clears those fields once on unbind.
 */
package vn.com.torbero.smartbike.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import vn.com.torbero.smartbike.R;

public class FragmentStatus_ViewBinding implements Unbinder {
    private FragmentStatus target;

    public FragmentStatus_ViewBinding(FragmentStatus target, View source) {
        this.target = target;

        // findRequiredView throws with the given field description when the id is absent from the
        // source view.
        target.mFrameLayoutDevices = Utils.findRequiredView(source, R.id.section_list_devices, "field 'mFrameLayoutDevices'");
        target.mIvDivider = Utils.findRequiredView(source, R.id.iv_divider, "field 'mIvDivider'");
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mTvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.tv_toolbar_title, "field 'mTvToolbarTitle'", TextView.class);
    }

    @Override
    public void unbind() {
        FragmentStatus target = this.target;
        // A second unbind is an error rather than a silent no-op.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // The views are nulled so the fragment holds no references to a destroyed layout.
        target.mFrameLayoutDevices = null;
        target.mIvDivider = null;
        target.mToolbar = null;
        target.mTvToolbarTitle = null;
    }
}
