/*
 * Builds a popup menu whose rows are inflated one at a time into a container layout and close the
 * popup when tapped before running their listener. Icon color, title color and background resource
 * are read when a row is added, so they must be set before addSubMenuItem to affect that row.
 * measureWidth estimates a row's pixel width from its padding, text and icon sizes.
 */
package com.syvitec.xfwsfw.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvitec.xfwsfw.R;

public class SubMenuPopupWindow extends PopupWindow {
    private static final String TAG = "SubMenuPopupWindow";
    private Context mContext;
    private View mMenuView;
    private LinearLayout mSubMenuLayout;
    /**
     * Counts rows added; nothing removes rows, so it only grows.
     */
    private int mItemCnt = 0;
    private int mMenuIconColor;
    private int mMenuTitleColor;
    private int mMenuItemBackgroundRes;

    public interface SubMenuClickListener {
        void onClick();
    }

    public SubMenuPopupWindow(final Context context) {
        super(context);
        mContext = context;
        // Defaults are set before inflation; the Res setters need mContext, which is assigned just
        // above.
        setMenuIconColorRes(android.R.color.white);
        setMenuTitleColorRes(android.R.color.white);
        setMenuItemBackgroundRes(R.drawable.gzb_pop_menu_item_selector);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.gzb_sub_menu_popview, null);
        mSubMenuLayout = mMenuView.findViewById(R.id.submenu_pop_layout);

        // 设置View
        setContentView(mMenuView);
        // 设置宽高
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置可触
        setFocusable(true);
        setTouchable(true);
        // The alpha byte is zero, so nothing visible is drawn, but the drawable is non-null as
        // dismissal needs.
        setBackgroundDrawable(new ColorDrawable(0x000000FF));
        setOutsideTouchable(true);
        // dismiss的逻辑只有setOutsideTouchable属性（控制点击区域）和setBackgroundDrawable(非空)属性（控制点击及返回键）
        // 都满足的情况下才会触发dismiss事件
        mMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The context must be an Activity, because the inflater is taken from it. A null icon hides
     * the icon view; otherwise the given drawable itself is tinted with SRC_IN in the current icon
     * color.
     */
    public void addSubMenuItem(Drawable icon, String text, final SubMenuClickListener l) {
        View itemLayout = ((Activity) mContext).
                getLayoutInflater().inflate(R.layout.gzb_submenu_item, null);
        TextView textView = itemLayout.findViewById(R.id.menu_text);
        if (icon == null) {
            itemLayout.findViewById(R.id.menu_icon).setVisibility(View.GONE);
        } else {
            itemLayout.findViewById(R.id.menu_icon).setVisibility(View.VISIBLE);
            icon.setColorFilter(mMenuIconColor, PorterDuff.Mode.SRC_IN);
            ImageView imageView = itemLayout.findViewById(R.id.menu_icon);
            imageView.setImageDrawable(icon);
        }

        textView.setText(text);
        textView.setTextColor(mMenuTitleColor);
        itemLayout.setBackgroundDrawable(mContext.getResources().getDrawable(mMenuItemBackgroundRes));
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the listener runs; a null listener only closes it.
                dismiss();
                if (l != null) {
                    l.onClick();
                }
            }
        });
        mSubMenuLayout.addView(itemLayout);
        mItemCnt ++;
    }

    public int getItemCnt() {
        return mItemCnt;
    }

    public void setMenuIconColor(int color) {
        this.mMenuIconColor = color;
    }

    /**
     * Resolves the resource to a color now, so a later change applies only to rows added
     * afterward.
     */
    public void setMenuIconColorRes(int resId) {
        this.mMenuIconColor = mContext.getResources().getColor(resId);
    }

    public void setMenuTitleColor(int color) {
        this.mMenuTitleColor = color;
    }

    public void setMenuTitleColorRes(int resId) {
        this.mMenuTitleColor = mContext.getResources().getColor(resId);
    }

    public void setMenuItemBackgroundRes(int resId) {
        this.mMenuItemBackgroundRes = resId;
    }

    public int getMenuTitleColor() {
        return mMenuTitleColor;
    }

    public int getMenuIconColor() {
        return mMenuIconColor;
    }

    public int getMenuItemBackgroundRes() {
        return mMenuItemBackgroundRes;
    }

    /**
     * Sums horizontal padding of twice dim_12_dp, each character's width at dim_16_sp rounded up,
     * and dim_22_dp when an icon is shown. With 36 px padding, "Ab" measuring 10.2 and 9.5, and a
     * 66 px icon: 72 + 11 + 10 + 66 = 159. Null or empty text adds nothing.
     */
    public static int measureWidth(Context context, String text, boolean showIcon) {
        // 计算水平padding
        int width = context.getResources().getDimensionPixelSize(R.dimen.dim_12_dp) * 2;

        Paint textPaint = new Paint();
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.dim_16_sp));
        // 计算文本宽度
        if (text != null && text.length() > 0) {
            int len = text.length();
            float[] widths = new float[len];
            textPaint.getTextWidths(text, 0, text.length(), widths);
            for (int j = 0; j < len; j++) {
                width += (int) Math.ceil(widths[j]);
            }
        }

        if (showIcon) {
            // 计算icon宽度
            width += context.getResources().getDimensionPixelSize(R.dimen.dim_22_dp);
        }

        return width;
    }
}
