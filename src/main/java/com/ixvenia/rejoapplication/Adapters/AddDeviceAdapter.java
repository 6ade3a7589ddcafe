/*
 * Shows a header at position 0 followed by one row per BTDeviceInfo, with device i at position i +
 * 1. The header layout depends on SettingManager.IsMaleDevice(). The male variant shows the count
 * texts and starts three endless rotation animations kept in oa1 to oa3 for cancelAnimation. The
 * other variant shows a Bluetooth state button and a guide button, both handled in onClick.
 * Setters store their values and also write into the header views captured at creation, so a
 * header built later still shows the latest values. A row's connect button reports its device
 * index to cellSelectedListener.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CustomViews.CommonViews.SearchButton;
import com.ixvenia.rejoapplication.DataModels.BTDeviceInfo;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.WebViewActivity;

import java.util.List;

public class AddDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    static final int VIEW_TYPE_HEADER = 0;
    static final int VIEW_TYPE_NORMLA = 1;

    private List<BTDeviceInfo> deviceInfos;
    private CellSelectedListener cellSelectedListener;
    private boolean isGranted = false;     // bluetooth is on or not
    /**
     * Cached so that a header created after setCountTitle still shows the title; public, so it can
     * also be set directly.
     */
    public String countTitle = "0";
    /**
     * Header text views captured in onCreateViewHolder; null until a header exists, which is why
     * every setter checks them.
     */
    private TextView mTextView;
    private int deviceCount = 0;
    private TextView mDevicesTextView;
    /**
     * Assigned only by the non-male header, as is guideButton.
     */
    private SearchButton onOffButton;

    public AddDeviceAdapter() {

    }

    public interface AddDeviceListener {
        void onOffBtnClicked();
    }

    public AddDeviceListener addDeviceListener;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Read on every creation, so the layout follows the current setting at the time each view
        // is built.
        boolean isMaleDevice = SettingManager.IsMaleDevice();
        if (viewType == VIEW_TYPE_HEADER) {
            if (isMaleDevice) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_add_device_male, parent, false);
                RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) { };
                mTextView = view.findViewById(R.id.count_title);
                mTextView.setText(countTitle);
                mDevicesTextView = view.findViewById(R.id.device_count);
                mDevicesTextView.setText("" + deviceCount);

                ImageView imageView = view.findViewById(R.id.progress_bar1);
                LinearInterpolator interpolator = new LinearInterpolator();
                // Spins from 0 to 360 degrees every 5000 ms at constant speed; a repeat count of
                // -1 means it repeats forever, until cancelAnimation stops it.
                oa1 = ObjectAnimator.ofFloat(imageView, "rotation", 0.0F, 360.0F);
                oa1.setDuration(5000);
                oa1.setInterpolator(interpolator);
                oa1.setRepeatCount(-1);
                oa1.start();

                imageView = view.findViewById(R.id.progress_bar2);
                interpolator = new LinearInterpolator();
                // This ring turns the opposite way, from 0 to -360 degrees.
                oa2 = ObjectAnimator.ofFloat(imageView, "rotation", 0.0f, -360.0f);
                oa2.setDuration(5000);
                oa2.setInterpolator(interpolator);
                oa2.setRepeatCount(-1);
                oa2.start();

                imageView = view.findViewById(R.id.progress_bar3);
                interpolator = new LinearInterpolator();
                oa3 = ObjectAnimator.ofFloat(imageView, "rotation", 0.0f, 360.0f);
                oa3.setDuration(5000);
                oa3.setInterpolator(interpolator);
                oa3.setRepeatCount(-1);
                oa3.start();

                return holder;
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_add_device, parent, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) { };

            onOffButton = view.findViewById(R.id.add_device_onoff);
            // Applies the isGranted state cached before the header existed to the newly found
            // button.
            updateGranted(isGranted);
            onOffButton.setOnClickListener(this);

            String title = view.getContext().getString(R.string.user_guide);
            String subtitle = view.getContext().getString(R.string.Help);
            guideButton = view.findViewById(R.id.add_device_guide);
            guideButton.setTitle(title, subtitle, false);
            guideButton.setOnClickListener(this);

            mTextView = view.findViewById(R.id.count_title);
            mTextView.setText(countTitle);

            mDevicesTextView = view.findViewById(R.id.device_count);
            mDevicesTextView.setText("" + deviceCount);
            return holder;
        }
        if (isMaleDevice) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_add_device_male, parent, false);
            // Both cell layouts must contain device_name and connect_btn, which ViewHolder looks
            // up.
            return new ViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_add_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (position > 0) {
            // Shifts past the header, e.g. position 3 shows deviceInfos.get(2).
            final int index = position - 1;
            String itemName = deviceInfos.get(index).displayName;
            AddDeviceAdapter.ViewHolder viewHolder = (AddDeviceAdapter.ViewHolder)holder;
            viewHolder.nameTextView.setText(itemName);
            // The listener is read when the click happens, so a later setCellSelectedListener call
            // still takes effect on rows already bound.
            final AddDeviceAdapter weakSelf = this;
            viewHolder.connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( weakSelf.cellSelectedListener != null ) {
                        weakSelf.cellSelectedListener.didSelectedAtIndex(index);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if ( deviceInfos != null ) {
            // One header row plus one row per device; with no list only the header is shown.
            return 1 + deviceInfos.size();
        }
        return 1;
    }

    @Override
    public void onClick(View v) {
        // Both buttons are wired only in the non-male header, and the on/off callback fires only
        // while Bluetooth is reported off; a tap while it is on does nothing.
        if ( v.getId() == onOffButton.getId() ) {   // on/off button
            if ( this.isGranted == false && addDeviceListener != null ) {
                addDeviceListener.onOffBtnClicked();
            }
        } else if ( v.getId() == guideButton.getId() ) {    // help button
            // Opens the help page in WebViewActivity, passing the address under the "webUrl"
            // extra.
            Context context = guideButton.getContext();
            String url = "https://mp.weixin.qq.com/s/IaIl6UzPyPnp4oLOS9KsHg";
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("webUrl", url);
            context.startActivity(intent);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return VIEW_TYPE_HEADER;
        return VIEW_TYPE_NORMLA;
    }

    // MARK: - public api
    public void setCountTitle(String title) {
        this.countTitle = title;
        if ( mTextView != null ) {
            mTextView.setText(title);
        }
    }

    public void setDeviceCount(int count) {
        this.deviceCount = count;
        if ( mDevicesTextView != null ) {
            String str = "" + count;
            mDevicesTextView.setText(str);
        }
    }

    public void updateList(List<BTDeviceInfo> list) {
        this.deviceInfos = list;
        // The list must be non-null; its size replaces any value given earlier through
        // setDeviceCount.
        deviceCount = list.size();
        String str = "" + deviceCount;
        if ( mDevicesTextView != null ) {
            mDevicesTextView.setText(str);
        }
        notifyDataSetChanged();
    }

    public List<BTDeviceInfo> getDeviceInfos() {
        return deviceInfos;
    }

    public void setCellSelectedListener(CellSelectedListener listener) {
        this.cellSelectedListener = listener;
    }


    public void updateGranted(boolean isGranted) {
        // On a male device the call is ignored completely, so isGranted stays false there.
        if ( !SettingManager.IsMaleDevice() ) {
            this.isGranted = isGranted;
            if (onOffButton != null) {
                String title = onOffButton.getContext().getString(R.string.Bluetooth);
                String stateTitle = onOffButton.getContext().getString(R.string.State);
                String subtitle;
                if (isGranted) {
                    // The subtitle joins the State label with the on or off label.
                    subtitle = stateTitle + onOffButton.getContext().getString(R.string.State_on);
                } else {
                    subtitle = stateTitle + onOffButton.getContext().getString(R.string.State_off);
                }
                onOffButton.setTitle(title, subtitle, true);
                onOffButton.updateState(isGranted);
            }
        }
    }

    public void cancelAnimation() {
        // Each animator stays null until a male header has been created, hence the checks.
        if ( oa1 != null ) {
            oa1.cancel();
        }
        if ( oa2 != null ) {
            oa2.cancel();
        }
        if ( oa3 != null ) {
            oa3.cancel();
        }
    }

    /**
     * Rotation animators for the three progress images of the male header.
     */
    ObjectAnimator oa1, oa2, oa3;

    private SearchButton guideButton;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView nameTextView;
        public TextView connectButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.device_name);
            connectButton = itemView.findViewById(R.id.connect_btn);
        }
    }
}
