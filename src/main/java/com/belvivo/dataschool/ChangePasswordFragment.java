/*
 * Lets the user change their password through three fields for the current, new and repeated
 * password, which are checked locally before ApiClient sends a request with id 6. The reply
 * arrives in onMessageReceived, which hides the progress view. It then shows either the server's
 * error or a success dialog whose button closes the dialog and goes back. Row sizes are set in
 * code by layoutViews after the layout is inflated.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.yizhouxiaoxue.R;

public class ChangePasswordFragment extends CommonFragment
{
  private static final String TAG = ChangePasswordFragment.class.getSimpleName();
  private EditText currentPasswordInput, newPasswordInput, confirmPasswordInput;
  private Dialog successDialog = null;
  public ChangePasswordFragment() {}
  /**
   * Gives the container, label and input of each password row the same sizing, so a row added to
   * the layout needs only one more call here.
   */
  private void layoutPasswordRows(int containerId, int labelId, int editTextId)
  {
    adaptView(720, rootView, containerId, 0, 95,
        0, 0, 0, 0, 0, 0, 0, 0);
    adaptView(720, rootView, labelId, 140, 0, 0, 0, 0,
        0, 0, 0, 0, 0);
    adaptTextView(720, rootView, labelId, 30, null);
    adaptView(720, rootView, editTextId, 0, 0, 0, 0, 0,
        0, 20, 0, 20, 0);
    adaptTextView(720, rootView, editTextId, 30, null);
  }
  /**
   * Checks run in order and each failure throws with its own message, so only the first problem is
   * shown in a dialog and the method returns false. It returns true only when every check passes.
   */
  private boolean validateInputs()
  {
    boolean result = false;
    try
    {
      if(currentPasswordInput.getText().length() == 0)
        throw new Exception(getString(R.string.modify_password_current_hint));
      if(newPasswordInput.getText().length() == 0)
        throw new Exception(getString(R.string.modify_password_new_hint));
      // The new password must have at least 4 characters. For example, a 3-character entry passes
      // the empty check above and fails here.
      if(newPasswordInput.getText().length() < 4)
        throw new Exception(getString(R.string.modify_password_error_length));
      if(confirmPasswordInput.getText().length() == 0)
        throw new Exception(getString(R.string.modify_password_confirm_new_hint));
      // The repeated password must equal the new one exactly, compared as strings, case included.
      if(!confirmPasswordInput.getText().toString().equals(newPasswordInput.getText().toString()))
        throw new Exception(getString(R.string.modify_password_confirm_error));
      result = true;
    }
    catch(Exception e)
    {
      showMessageDialog(e.getMessage());
    }
    return result;
  }
  private void layoutViews()
  {
    layoutPasswordRows(R.id.old_password_container, R.id.old_password_label_textView, R.id.old_password_editText);
    layoutPasswordRows(R.id.new_password_container, R.id.new_password_label_textView, R.id.new_password_editText);
    layoutPasswordRows(R.id.confirm_password_container, R.id.confirm_password_label_textView, R.id.confirm_password_editText);
    adaptView(720, rootView, R.id.new_password_main_container, 0, 0, 0, 35, 0,
        0, 0, 0, 0, 0);
    adaptView(720, rootView, R.id.change_pwd_btn, 0, 95, 20, 35, 20, 0,
        0, 0, 0, 0);
    adaptTextView(720, rootView, R.id.change_pwd_btn, 28, null);
  }
  @Override
  public void onMessageReceived(Message msg, ServerResponse serverResponse)
  {
    switch(msg.what)
    {
      // Matches the request id given to changePassword in the button handler.
      case 6:
        hideProgress();
        if(serverResponse.getErrorCode() != 10000)
          showMessageDialog(serverResponse.getErrorMessage());
        else
          successDialog = showConfirmDialog(getString(R.string.modify_password_success), new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              // The reference is cleared together with the dialog; the back step runs whether or
              // not it was still set.
              if(successDialog != null)
              {
                successDialog.dismiss();
                successDialog = null;
              }
              getActivity().onBackPressed();
            }
          });
        break;
    }
  }
  
  @Override
  public void onClick(View v)
  {
    super.onClick(v);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(R.layout.fragment_changepassword, container, false);
    setTitleBar(true, getString(R.string.title_change_password), null);
    currentPasswordInput = (EditText) findView(R.id.old_password_editText);
    newPasswordInput = (EditText) findView(R.id.new_password_editText);
    confirmPasswordInput = (EditText) findView(R.id.confirm_password_editText);
    Button btn = (Button) findView(R.id.change_pwd_btn);
    btn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Nothing is sent and no progress view appears unless validation passes.
        if(validateInputs())
        {
          showProgress();
          ApiClient client = new ApiClient(getActivity());
          // Request 6 is answered in onMessageReceived; requestCount goes up on every send.
          client.changePassword(handler, 6, ++requestCount, currentPasswordInput.getText().toString(),
              newPasswordInput.getText().toString());
        }
      }
    });
    layoutViews();
    return rootView;
  }
  
}
