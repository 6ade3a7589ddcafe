/*
 * Shows two toggles for engines A and B in a container that collapses to a square and expands
 * sideways through a layout transition. showAnimated collapses the view and 10 ms later widens it
 * and spreads the buttons out; hideAnimated collapses it and sets it GONE 300 ms later unless
 * showAnimated ran in between, which pendingHide tracks. Button clicks change the control type
 * shared through BluetoothControl and restyle both buttons. The casts require this view,
 * shadowView and both buttons to sit inside ConstraintLayouts.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.graphics.Color;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

public class ControlTypeSelector extends FrameLayout implements View.OnClickListener {
	private TextView btnA;
	private TextView btnB;
	private View shadowView;
	/**
	 * The hide runnable that may still set this view GONE; it acts only while it is still the
	 * current value, so showAnimated, which clears it, or a newer hide cancels an older one.
	 */
	private Runnable pendingHide;

	public ControlTypeSelector(@NonNull Context context) {
		super(context);
		initViews(context);
	}

	public ControlTypeSelector(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ControlTypeSelector(@NonNull Context context, @Nullable AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		View rootView = View.inflate(context, R.layout.view_control_type_selector, null);
		addView(rootView);

		shadowView = rootView.findViewById(R.id.shadow_view);
		btnA = (TextView) rootView.findViewById(R.id.btn_a);
		btnB = (TextView) rootView.findViewById(R.id.btn_b);

		btnA.setOnClickListener(this);
		btnB.setOnClickListener(this);

		updateABUI();
	}

	/**
	 * Collapsed state: the shadow becomes a square of its own height, both buttons get the same
	 * right margin that centres a button of B's width in that square, and this view shrinks to the
	 * square.
	 */
	private void prepareAnimated() {
		ConstraintLayout.LayoutParams thisLP = (ConstraintLayout.LayoutParams) getLayoutParams();
		ConstraintLayout.LayoutParams shadowLP = (ConstraintLayout.LayoutParams) shadowView.getLayoutParams();
		ConstraintLayout.LayoutParams bLP = (ConstraintLayout.LayoutParams) btnB.getLayoutParams();
		ConstraintLayout.LayoutParams aLP = (ConstraintLayout.LayoutParams) btnA.getLayoutParams();

		shadowLP.width = shadowLP.height;
		bLP.rightMargin = (shadowLP.height - bLP.width)/2;
		aLP.rightMargin = (shadowLP.height - bLP.width)/2;
		thisLP.width = shadowLP.width;

		setLayoutParams(thisLP);
		shadowView.setLayoutParams(shadowLP);
		btnB.setLayoutParams(bLP);
		btnA.setLayoutParams(aLP);
	}

	/**
	 * Does not change visibility, so after hideAnimated has set GONE the caller must make the view
	 * visible again. The collapse is applied first so the expansion posted 10 ms later starts from
	 * the collapsed sizes.
	 */
	public void showAnimated() {
		pendingHide = null;
		prepareAnimated();
		MainHandler.getInstance().postDelayed(new Runnable() {
			@Override
			public void run() {
				didShowAnimated();
			}
		}, 10);
	}

	private void didShowAnimated() {
		int move = Dimen.dpToPixel(15);

		ConstraintLayout.LayoutParams thisLP = (ConstraintLayout.LayoutParams) getLayoutParams();
		ConstraintLayout.LayoutParams shadowLP = (ConstraintLayout.LayoutParams) shadowView.getLayoutParams();
		ConstraintLayout.LayoutParams bLP = (ConstraintLayout.LayoutParams) btnB.getLayoutParams();
		ConstraintLayout.LayoutParams aLP = (ConstraintLayout.LayoutParams) btnA.getLayoutParams();

		// Uses the collapsed shadow width set by prepareAnimated. Example with move 45, a 150
		// square and buttons 120 wide: B's margin is 195, A's is 150+45+120+45 = 360, and the
		// width becomes 150+120+120+135 = 525.
		bLP.rightMargin = shadowLP.width + move;
		aLP.rightMargin = shadowLP.width + move + bLP.width + move;
		thisLP.width = shadowLP.width = shadowLP.width + bLP.width + aLP.width + move * 3;

		setLayoutParams(thisLP);
		shadowView.setLayoutParams(shadowLP);
		btnB.setLayoutParams(bLP);
		btnA.setLayoutParams(aLP);

		TransitionManager.beginDelayedTransition(this);
	}

	public void hideAnimated() {
		ConstraintLayout.LayoutParams thisLP = (ConstraintLayout.LayoutParams) getLayoutParams();
		ConstraintLayout.LayoutParams shadowLP = (ConstraintLayout.LayoutParams) shadowView.getLayoutParams();
		ConstraintLayout.LayoutParams bLP = (ConstraintLayout.LayoutParams) btnB.getLayoutParams();
		ConstraintLayout.LayoutParams aLP = (ConstraintLayout.LayoutParams) btnA.getLayoutParams();

		shadowLP.width = shadowLP.height;
		bLP.rightMargin = (shadowLP.height - bLP.width)/2;
		aLP.rightMargin = (shadowLP.height - bLP.width)/2;
		thisLP.width = shadowLP.width;

		setLayoutParams(thisLP);
		shadowView.setLayoutParams(shadowLP);
		btnB.setLayoutParams(bLP);
		btnA.setLayoutParams(aLP);

		TransitionManager.beginDelayedTransition(this);

		// Each call replaces pendingHide, so when hideAnimated runs twice both runnables are
		// posted but only the latest sets GONE.
		pendingHide = new Runnable() {
			@Override
			public void run() {
				// Hidden only after the collapse transition has had time to run, unless shown again since.
				if (pendingHide == this) {
					pendingHide = null;
					setVisibility(GONE);
				}
			}
		};
		MainHandler.getInstance().postDelayed(pendingHide, 300);
	}

	/**
	 * Same toggle as the panel's A button: B alone becomes AB, AB becomes B, and A alone stays A
	 * so one engine stays on.
	 */
	private void menuButtonAClick() {
		RejoEnum.DeviceControlType controlType = BluetoothControl.getInstance().getControlType();
		if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeB) {
			controlType = RejoEnum.DeviceControlType.DeviceControlTypeAB;
		} else if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeAB) {
			controlType = RejoEnum.DeviceControlType.DeviceControlTypeB;
		}
		BluetoothControl.getInstance().setControlType(controlType);
		updateABUI();
	}

	/**
	 * Mirror for engine B: A becomes AB, AB becomes A, and B alone stays B.
	 */
	private void menuButtonBClick() {
		RejoEnum.DeviceControlType controlType = BluetoothControl.getInstance().getControlType();
		if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeA) {
			controlType = RejoEnum.DeviceControlType.DeviceControlTypeAB;
		} else if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeAB) {
			controlType = RejoEnum.DeviceControlType.DeviceControlTypeA;
		}
		BluetoothControl.getInstance().setControlType(controlType);
		updateABUI();
	}

	/**
	 * Active engines get the highlighted shape with white text, inactive ones the normal shape
	 * with the title colour; any other type leaves the current styling unchanged.
	 */
	private void updateABUI() {
		RejoEnum.DeviceControlType controlType = BluetoothControl.getInstance().getControlType();
		if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeA) {
			btnA.setBackground(getContext().getDrawable(R.drawable.shape_control_ab_h));
			btnA.setTextColor(Color.WHITE);
			btnB.setBackground(getContext().getDrawable(R.drawable.shape_control_ab_normal));
			btnB.setTextColor(getContext().getColor(R.color.main_title_color));
		} else if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeB) {
			btnA.setBackground(getContext().getDrawable(R.drawable.shape_control_ab_normal));
			btnA.setTextColor(getContext().getColor(R.color.main_title_color));
			btnB.setBackground(getContext().getDrawable(R.drawable.shape_control_ab_h));
			btnB.setTextColor(Color.WHITE);
		} else if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeAB){
			btnA.setBackground(getContext().getDrawable(R.drawable.shape_control_ab_h));
			btnA.setTextColor(Color.WHITE);
			btnB.setBackground(getContext().getDrawable(R.drawable.shape_control_ab_h));
			btnB.setTextColor(Color.WHITE);
		}
	}

	@Override
	public void onClick(View v) {
		// Matched by view id; clicks from any other view are ignored.
		if (btnA.getId() == v.getId()) {
			menuButtonAClick();
		} else if (btnB.getId() == v.getId()) {
			menuButtonBClick();
		}
	}
}
