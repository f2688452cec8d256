/*
 * Caches the child views of one product row so that bind code can set them without repeated
 * lookups. The constructor finds every field by id in the inflated row. A field whose id the
 * inflated layout lacks stays null, so an adapter must touch only the fields its layout provides.
 * The adapters in this package that use it inflate item_recy_shopinfor, item_linear_shopingor or
 * item_recy_star.
 */
package com.xk.span.zutuan.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xk.span.zutuan.R;
import com.zhy.autolayout.AutoLinearLayout;

class ItemViewHolder extends RecyclerView.ViewHolder {
    public TextView skuPrice;
    protected TextView title;
    protected TextView price;
    protected TextView scoreText;
    protected TextView soldCount;
    protected TextView shopType;
    protected TextView dateText;
    protected TextView timeText;
    protected TextView fullReduction;
    protected TextView couponValue;
    protected TextView afterCoupon;
    protected TextView shareButton;
    protected TextView recommendText;

    protected TextView endTime;
    protected LinearLayout openLayout;
    protected ImageView picture;
    protected ImageView todayIcon;
    protected ImageView promoIcon;
    protected RelativeLayout scoreLayout;
    protected LinearLayout priceLayout;
    protected LinearLayout claimLayout;
    protected LinearLayout closeLayout;
    public ImageView tapeIcon;

    /**
     * tagContainer and tagLayoutAuto refer to the same view, R.id.addIange_linear. The adapters
     * add and remove tag icons through tagContainer only.
     */
    public LinearLayout tagContainer;


    protected AutoLinearLayout tagLayoutAuto;
    protected ImageView brandIcon;

    protected AutoLinearLayout gydContainer;
    protected View separator;


    public ItemViewHolder(View view) {
        super(view);
        // Lines without a cast rely on the generic findViewById, which takes its type from the
        // field being assigned.
        skuPrice=view.findViewById(R.id.text_skuprice);
        tapeIcon=view.findViewById(R.id.itemTape);
        tagContainer =  view.findViewById(R.id.addIange_linear);
        picture = (ImageView) view.findViewById(R.id.image_pic);
        todayIcon=view.findViewById(R.id.image_today);
        brandIcon=view.findViewById(R.id.image_pinpai);
        promoIcon=view.findViewById(R.id.image_baokuan);
        // This looks up the same id as tagContainer, so both fields hold one view. The implicit
        // cast to AutoLinearLayout throws ClassCastException if that view in the layout is of
        // another type.
        tagLayoutAuto =  view.findViewById(R.id.addIange_linear);

        title= (TextView) view.findViewById(R.id.text_title);
        price = (TextView) view.findViewById(R.id.text_price);
        priceLayout = (LinearLayout) view.findViewById(R.id.linear_price);
        scoreText= (TextView) view.findViewById(R.id.text_score);
        scoreLayout = (RelativeLayout) view.findViewById(R.id.rl_score);
        soldCount = (TextView) view.findViewById(R.id.text_count);
        shopType = (TextView) view.findViewById(R.id.text_type);
        shareButton= (TextView)view.findViewById(R.id.text_share);
        couponValue= (TextView)view.findViewById(R.id.quanzhi);
        fullReduction = (TextView) view.findViewById(R.id.text_manjian);
        claimLayout= (LinearLayout) view.findViewById(R.id.linear_lingquan);
        separator = view.findViewById(R.id.view_sep);
        afterCoupon = (TextView) view.findViewById(R.id.text_quanhou);
        gydContainer =  view.findViewById(R.id.linear_addGYD);

        endTime= (TextView) view.findViewById(R.id.text_endTime);
        recommendText = (TextView) view.findViewById(R.id.text_recommend);
        dateText = (TextView) view.findViewById(R.id.text_date);
        timeText = (TextView) view.findViewById(R.id.text_time);
        openLayout =  view.findViewById(R.id.linear_kaiqiang);
        closeLayout = (LinearLayout) view.findViewById(R.id.linear_shouqing);

    }

}
