/*
 * Popup with a rating bar and two buttons. OK passes the bar's rating, truncated to a whole
 * number, to the callback when one is set, then closes the popup. Cancel only closes it. The
 * change listener reacts only to changes made by the user.
 */
package com.zenronix.app.ui.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.zenronix.app.R;

/**
 * 评分窗口
 */
public class RatingPicker extends PopupWindow implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    Context context;
    private CallBack callBack;

    private View rootView;
    private Button btnOK;
    private Button btnCancel;
    private RatingBar ratingBar;

    public interface CallBack {
        void onRatingSet(int rating);
    }

    public RatingPicker(Context context, CallBack callBack) {
        this.context = context;
        this.callBack = callBack;
        rootView = View.inflate(context, R.layout.popup_rating_picker, null);
        setContentView(rootView);

        btnOK = (Button) rootView.findViewById(R.id.btn_ok);
        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);
        ratingBar = (RatingBar) rootView.findViewById(R.id.rtb_rating);
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        ratingBar.setOnRatingBarChangeListener(this);

        // The popup window wraps its content in both directions.
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                if (callBack != null) {
                    // The float rating is truncated, so 3.5 stars reports 3.
                    callBack.onRatingSet((int) ratingBar.getRating());
                }
                dismiss();
                break;

            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Ratings set from code are ignored, and a user value below zero is replaced by one star.
        if (fromUser) {
            if (rating < 0) {
                ratingBar.setRating(1);
            }
        }
    }
}
