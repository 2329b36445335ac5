/*
 * Finds the four login views by id in a view tree, casts them and stores them in the LoginActivity
 * fields; unbind clears those fields and lets go of the activity.
 */
package vn.com.torbero.smartbike.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import vn.com.torbero.smartbike.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // Without an explicit view, the lookup searches the whole activity window through its decor
    // view.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // A missing view, or one of another type, makes the required lookup throw with the field named
    // in the message.
    target.mBtnLogin = Utils.findRequiredViewAsType(source, R.id.btn_login, "field 'mBtnLogin'", Button.class);
    target.mBtnLater = Utils.findRequiredViewAsType(source, R.id.btn_later, "field 'mBtnLater'", Button.class);
    target.mEdtUserName = Utils.findRequiredViewAsType(source, R.id.edt_account, "field 'mEdtUserName'", EditText.class);
    target.mEdtPassword = Utils.findRequiredViewAsType(source, R.id.edt_password, "field 'mEdtPassword'", EditText.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // Unbinding twice fails here because the first call nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnLogin = null;
    target.mBtnLater = null;
    target.mEdtUserName = null;
    target.mEdtPassword = null;
  }
}
