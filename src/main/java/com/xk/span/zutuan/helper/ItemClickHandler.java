/*
 * Builds a share link and caption for one goods item and opens a ShareDialog with them, all inside
 * the constructor. The tag chooses the item type: "tag_goods", "tag_appSearch" or "tag_apiSearch",
 * and the item is cast to the matching model class. Each branch writes the item's fields and
 * AppConfig values into a query string with keys a to p. It Base64-encodes that string without
 * line breaks, URL-encodes the result and appends it to AppConfig.shareUrl as parameter A. The
 * public fields keep the intermediate strings after construction.
 */
package com.xk.span.zutuan.helper;

import android.content.Context;
import android.util.Base64;

import com.xk.span.zutuan.common.ShareDialog;
import com.xk.span.zutuan.model.GoodsSearchData;
import com.xk.span.zutuan.model.TbGoodsSearchData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import model.Pid;

public class ItemClickHandler {
    public String shareParams;
    public String encodedUrl;
    public String encodedParams;
    /**
     * Set only by the "tag_goods" branch; the other branches build their caption inline and leave
     * it null.
     */
    public String couponText;

    /**
     * item must be an instance of the class the tag names, otherwise the cast throws
     * ClassCastException. A null tagTbType throws on isEmpty, and a tag matching none of the three
     * opens no dialog.
     */
    public <T> ItemClickHandler(Context context, final T item, String taobaoUrl, String tagTbType) {
        AppConfig config = new AppConfig(context);
        String shareUrl = config.shareUrl;
        final String kouling = config.kouling;
        final String wechat = config.wechat;
        final String pid = config.androidPid;
        final String shareYu = config.shareYu;
        final int qudao = config.channel;
        final String weixinUrl =config.orCode;
        final String androidUrl = config.androidUrl;
        final String iOSUrl = config.iosUrl;

        try {
            // taobaoUrl is encoded once for all branches. A null URL makes encode throw, the catch
            // leaves encodedUrl null, and "h=null" is sent.
            encodedUrl = URLEncoder.encode(taobaoUrl, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (!tagTbType.isEmpty() && tagTbType.equals("tag_goods")) {
            Pid.ItemModel itemModel = (Pid.ItemModel) item;

            String quan = "";
            // Full-reduction case: the coupon threshold exceeds getEHYPrice, or the coupon amount
            // exceeds the shown price. Example with integral values: a threshold of 3000 and an
            // amount of 500 give quan "30.0元减5".
            if (itemModel.getQuanStarFee()>itemModel.getEHYPrice() || (itemModel.getShowPrice() - itemModel.getQuanAmount() <0)) {
                // 满减
                quan = itemModel.getQuanStarFee()/100.00 +"元减"+itemModel.getQuanAmount()/100;
            }
            String title = itemModel.getShowTitle();

            // Prices are kept in hundredths and divided by 100 for display. c is the shown price
            // and d the price after the coupon, so 9900 and 500 give c=99.0 and d=94.0.
            shareParams = "a="+
                   title+
                    "&b="+ itemModel.getPic()+
                    "&c="+ itemModel.getShowPrice()/100.00+ //原价
                    "&d="+ (itemModel.getShowPrice()-itemModel.getQuanAmount())/100.00+ //券后价
                    "&e="+ quan+
                    "&f="+ kouling +
                    "&g="+ pid +
                    "&h="+ encodedUrl +
                    "&i="+
                    shareYu+
                    "&j="+itemModel.getItemId()+
                    "&k="+ wechat +
                    "&l="+qudao+
                    "&m="+weixinUrl +
                    "&n="+androidUrl+
                    "&o="+
                    iOSUrl+
                    "&p=";

            if (itemModel.getQuanStarFee()> itemModel.getEHYPrice() ||  ((itemModel.getShowPrice() - itemModel.getQuanAmount()) <0)) {
                // 满减
                couponText = "【满" + itemModel.getQuanStarFee() / 100 + "减" + itemModel.getQuanAmount() / 100 + "】";
            } else {
                // Whole-yuan test: the integer division is compared with the value after adding
                // 0.9 and truncating. So 2900 passes and shows "29", while 2950 gives 29 against
                // 30 and shows "29.5".
                if((itemModel.getShowPrice()-itemModel.getQuanAmount())/100==(int)((itemModel.getShowPrice()-itemModel.getQuanAmount())/100.0+0.9)){
                    couponText = "【券后价:" + (itemModel.getShowPrice() - itemModel.getQuanAmount()) / 100;
                    couponText += "元】";
                }
                else {
                    couponText = "【券后价:" + (itemModel.getShowPrice() - itemModel.getQuanAmount()) / 100.0;
                    couponText += "元】";
                }
            }

            // Base64 output can contain +, / and =, and URLEncoder escapes them so the value
            // survives as a single query parameter.
            String encode = Base64.encodeToString(shareParams.getBytes(), Base64.NO_WRAP);
            try {
                encodedParams = URLEncoder.encode(encode, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // 结尾判断
            if(shareUrl.endsWith("e")){
                // A shareUrl ending in "e" gets "&A=" and any other ending gets "?A="; the caption
                // is couponText followed by the title.
                new ShareDialog(context, couponText + itemModel.getShowTitle(), itemModel.getRecommend(), itemModel.getPic(), shareUrl + "&A=" + encodedParams,itemModel, "tag_goods");
            }else{
                new ShareDialog(context, couponText + itemModel.getShowTitle(), itemModel.getRecommend(), itemModel.getPic(), shareUrl + "?A=" + encodedParams,itemModel, "tag_goods");
            }


        }
        // Prices from the app search model are sent exactly as returned, without division, and e
        // is always empty.
        if (!tagTbType.isEmpty() && tagTbType.equals("tag_appSearch")) {
            GoodsSearchData.ResultBean.ItemsBean appModel = (GoodsSearchData.ResultBean.ItemsBean) item;
            final String title = appModel.getTitle();

            shareParams = "a="+
                    title+
                    "&b="+ appModel.getPic()+
                    "&c="+appModel.getSKUPrice()+
                    "&d="+appModel.getPrice()+
                    "&e="+ ""+
                    "&f="+ kouling +
                    "&g="+ pid +
                    "&h="+ encodedUrl +
                    "&i="+
                    shareYu+
                    "&j="+appModel.getItemType()+
                    "&k="+ wechat +
                    "&l="+qudao+
                    "&m="+weixinUrl +
                    "&n="+androidUrl+
                    "&o="+
                    iOSUrl+
                    "&p=";

            String encode = Base64.encodeToString(shareParams.getBytes(),Base64.NO_WRAP);
            try {
                encodedParams = URLEncoder.encode(encode, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // 结尾判断
            if(shareUrl.endsWith("e")){
                new ShareDialog(context, "【券后价:"+appModel.getPrice()+"元】"+appModel.getTitle(), appModel.getRecommend(), appModel.getPic(), shareUrl + "&A=" + encodedParams,appModel, "tag_appSearch");
            }else{
                new ShareDialog(context, "【券后价:"+appModel.getPrice()+"元】"+appModel.getTitle(), appModel.getRecommend(), appModel.getPic(), shareUrl + "?A=" + encodedParams,appModel, "tag_appSearch");
            }

        }

        if (!tagTbType.isEmpty() && tagTbType.equals("tag_apiSearch")) {
            TbGoodsSearchData.ResultsBean apiModel = (TbGoodsSearchData.ResultsBean) item;
            final String coupon_info = apiModel.getCoupon_info();
            final String price = apiModel.getZk_final_price();

            // 截取: coupon text like "满30元减5元"; none, or text of another shape, counts as no coupon.
            boolean hasCoupon = coupon_info != null && coupon_info.matches("满\\d+(\\.\\d+)?元减\\d+(\\.\\d+)?元");
            String quan = hasCoupon ? coupon_info.substring(1, coupon_info.indexOf("元")) : "";
            // Example: "满30元减5元" matches, so quan becomes "30" and amount 5.0. With a price of
            // "99.00", couponPrice is 94.0 and couponPriceText "94.00". Text that does not match
            // counts as no coupon, and the after-coupon price then equals the final price.
            double amount = hasCoupon ? Double.parseDouble(coupon_info.substring(coupon_info.indexOf("减")+1, coupon_info.lastIndexOf("元"))) : 0;
            // getZk_final_price must parse as a number; a null or non-numeric value makes
            // parseDouble throw out of the constructor.
            double couponPrice = Double.parseDouble(apiModel.getZk_final_price()) - amount;
            String couponPriceText = String.format("%.2f", couponPrice);
            try {
                encodedUrl = URLEncoder.encode(taobaoUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            final String title = apiModel.getTitle();

            // Unlike the other branches, p carries the price before the coupon and j is empty.
            shareParams = "a="+
                    title+
                    "&b="+ apiModel.getPict_url()+
                    "&c="+price+
                    "&d="+couponPriceText+
                    "&e="+ ""+
                    "&f="+ kouling +
                    "&g="+ pid +
                    "&h="+ encodedUrl +
                    "&i="+
                    shareYu+
                    "&j="+""+
                    "&k="+ wechat +
                    "&l="+qudao+
                    "&m="+weixinUrl +
                    "&n="+androidUrl+
                    "&o="+
                    iOSUrl+
                    "&p="+
                    apiModel.getZk_final_price()  //优惠前的价格
                    ;

            String encode = Base64.encodeToString(shareParams.getBytes(), Base64.NO_WRAP);
            try {
                encodedParams = URLEncoder.encode(encode, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // 结尾判断
            if(shareUrl.endsWith("e")){
                // The caption uses the two-decimal after-coupon price, and the description comes
                // from getItem_description.
                new ShareDialog(context, "【券后价:"+couponPriceText+"元】"+apiModel.getTitle(), apiModel.getItem_description(), apiModel.getPict_url(), shareUrl + "&A=" + encodedParams, apiModel, "tag_apiSearch");
            }else{
                new ShareDialog(context, "【券后价:"+couponPriceText+"元】"+apiModel.getTitle(), apiModel.getItem_description(), apiModel.getPict_url(), shareUrl + "?A=" + encodedParams, apiModel, "tag_apiSearch");
            }

        }
    }
}
