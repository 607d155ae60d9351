/*
 * Lets the user set a new password for the phone number passed in the launching intent under
 * "nativePhoneNum". A click on the reset button checks that the input is non-empty, shows a
 * non-cancelable progress dialog, disables the button and starts a worker thread. That thread
 * calls UserCenterApi.resetPassword, and its callback posts a message carrying the dialog to
 * resultHandler. The handler finishes the activity on success, or clears the field and re-enables
 * the button on failure, and cancels the dialog in both cases.
 */
package com.zenvanex.charge;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvanex.charge.sync.UserCenterApi;
import com.zenvanex.charge.utils.ResultCallback2;

public class ReSetPasswordActivity extends ActionBarActivity {


    /**
     * Set from the intent extra in onCreate and read later by the worker thread when it calls
     * resetPassword.
     */
    String phoneNum = "";

    EditText newPasswordInput;

    Button resetButton;

    private TextView  phoneNumberView;

    /**
     * Copied from the input field on the main thread before the worker starts, so the worker reads
     * this field rather than the view.
     */
    String newPassword = "";
    /**
     * 处理重置密码的结果
     */
    Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            ProgressDialog dialog = (ProgressDialog) message.obj;
            switch(message.arg1){
                case 0:
                    Toast.makeText(ReSetPasswordActivity.this, "恭喜您,密码已经重置成功！请重新登录！", Toast.LENGTH_LONG).show();
                    ReSetPasswordActivity.this.finish();
                    break;
                case 1:
                    Toast.makeText(ReSetPasswordActivity.this, "密码重置失败，请查重新尝试！", Toast.LENGTH_LONG).show();
                    // On failure the field is cleared and the button re-enabled so the user can
                    // retry; on success the button stays disabled because the activity finishes.
                    newPasswordInput.setText("");
                    resetButton.setEnabled(true);
                    break;
            }
            dialog.cancel();
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_re_set_password);
        phoneNum = getIntent().getStringExtra("nativePhoneNum");

        phoneNumberView = (TextView) findViewById(R.id.textViewPhoneNum);
        newPasswordInput = (EditText) findViewById(R.id.editTextNewPassword);
        // Appending "" makes a missing extra show as the text "null" instead of passing null to
        // setText.
        phoneNumberView.setText(phoneNum + "");
        resetButton = (Button) findViewById(R.id.buttonReSetPassword);
        resetButton.setOnClickListener(new ResetPasswordClickListener(this));
    }



    class ResetPasswordClickListener implements View.OnClickListener {

        final ReSetPasswordActivity resetActivity;

        ResetPasswordClickListener(ReSetPasswordActivity resetActivity){
            this.resetActivity = resetActivity;
        }

        @Override
        public void onClick(View v) {

            // Only emptiness is checked, so any non-empty text, including spaces, is accepted as
            // the new password.
            if (!TextUtils.isEmpty(resetActivity.newPasswordInput.getText().toString())) {

                resetActivity.newPassword = resetActivity.newPasswordInput.getText().toString();

            }else {
                Toast.makeText(resetActivity, "密码不能为空", Toast.LENGTH_LONG).show();
                return ;
            }

            //显示重置密码时的等待框
            final ProgressDialog dialog = new ProgressDialog(resetActivity);
            dialog.setTitle("正在执行重置密码");
            dialog.setMessage("正在执行重置密码,请等待！");
            dialog.setCancelable(false);
            dialog.show();
            // Disabling the button together with the non-cancelable dialog keeps a second reset
            // from starting while one is in flight.
            resetActivity.resetButton.setEnabled(false);

            // The network call runs off the main thread; its result comes back through
            // ResetPasswordResultCallback and resultHandler.
            new Thread(new ResetPasswordTask(this, dialog)).start();
        }
    }

    class ResetPasswordTask implements Runnable {

        final ResetPasswordClickListener listener;
        final ProgressDialog dialog;

        ResetPasswordTask(ResetPasswordClickListener listener, ProgressDialog dialog){
            this.listener = listener;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            UserCenterApi userCenterApi = new UserCenterApi();
            // The callback receives this task so it can reach both the dialog and, through the
            // listener, the activity's handler.
            userCenterApi.resetPassword(listener.resetActivity.phoneNum, listener.resetActivity.newPassword, new ResetPasswordResultCallback(this));
        }
    }

    class ResetPasswordResultCallback implements ResultCallback2 {
        final ResetPasswordTask task;

        ResetPasswordResultCallback(ResetPasswordTask task){
            this.task = task;
        }

        @Override
        public void onFailure() {
            Message message = new Message();
            message.arg1 = 1;
            message.obj = task.dialog;
            task.listener.resetActivity.resultHandler.sendMessage(message);
        }

        @Override
        public void onSuccess() {
            Message message = new Message();
            message.arg1 = 0;
            message.obj = task.dialog;
            task.listener.resetActivity.resultHandler.sendMessage(message);
        }
    }
}
