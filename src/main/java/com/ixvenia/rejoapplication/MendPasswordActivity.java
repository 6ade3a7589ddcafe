/*
 * Change-password screen: the save button reads the old and new password fields from the adapter,
 * checks them, transforms each with StringRegx.md5 and sends both to ApiUser.updatePassword. The
 * checks stop at the first failure with a toast, in this order: old empty, new empty, old outside
 * 6 to 20 characters, new outside 6 to 20 characters. A successful response code shows a
 * confirmation and closes the screen two seconds later. A null response is shown as a timeout, and
 * any other code shows the server message when one is present.
 */
package com.ixvenia.rejoapplication;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.MendPasswordAdapter;
import com.ixvenia.rejoapplication.Apis.ApiUser;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.StringRegx;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MendPasswordActivity extends RejoBaseActivity {
    private MendPasswordAdapter adapter;
    private RecyclerView recyclerView;
    private ApiUser apiUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mend_password);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(0xffffffff);
        initViews();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.Mend_password));
        navigationBar.setRightItemText(getString(R.string.save));

        MendPasswordActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sender) {
                weakSelf.okButtonClick();
            }
        };
        recyclerView  = findViewById(R.id.recycle_view);
        adapter = new MendPasswordAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void okButtonClick() {
        String pwd1 = adapter.getPassword1();
        String pwd2 = adapter.getPassword2();

        // StringUtils.isEmpty treats both null and an empty string as missing.
        if (StringUtils.isEmpty(pwd1)) {
            Toast.makeText(this, R.string.Please_input_old_password, Toast.LENGTH_LONG).show();
            return;
        }
        if (StringUtils.isEmpty(pwd2)) {
            Toast.makeText(this, R.string.Please_input_new_password, Toast.LENGTH_LONG).show();
            return;
        }
        // Length is checked on the raw text before hashing; for example, a 5-character password
        // fails, while 6 or 20 characters pass.
        if (pwd1.length() < 6 || pwd1.length() > 20) {
            Toast.makeText(this, R.string.Wrong_password_format, Toast.LENGTH_LONG).show();
            return;
        }
        if (pwd2.length() < 6 || pwd2.length() > 20) {
            Toast.makeText(this, R.string.Wrong_password_format, Toast.LENGTH_LONG).show();
            return;
        }
        String oldPassword = StringRegx.md5(pwd1);
        String newPassword = StringRegx.md5(pwd2);
        Map<String, String> params = new HashMap<>();
        // The key oldPassword holds the current value and the key password holds the new one.
        params.put("oldPassword", oldPassword);
        params.put("password", newPassword);

        showLoading(getResources().getString(R.string.Please_waitting));

        // Created on the first save and reused for later attempts.
        if (apiUser == null) {
            apiUser = new ApiUser(this);
        }
        MendPasswordActivity weakSelf = this;
        apiUser.updatePassword(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                // Loading is hidden before any branch, so the dialog closes on every outcome,
                // including timeout and server errors.
                weakSelf.hideLoading();
                if (data == null) {
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (data.code != ResponseData.successCode) {
                    // A failure code without a message closes the dialog with no toast.
                    if (data.message != null) {
                        Toast.makeText(weakSelf, data.message, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                weakSelf.updatePasswordResponse(data);
            }
        });
    }

    private void updatePasswordResponse(ResponseData data) {
        showSuccessWithText(getString(R.string.Mend_password_done));
        // Finishing is posted 2000 ms later, so the success message shows first.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }
}
