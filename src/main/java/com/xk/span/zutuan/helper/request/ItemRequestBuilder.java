/*
 * Turns screen parameters into serialized protobuf messages for HttpHelper.post, covering item
 * lists, search, login, invite and exchange. Only buildExchangeRequest uses the stored Context,
 * reading the signed-in tbId from the login preferences file.
 */
package com.xk.span.zutuan.helper.request;

import android.content.Context;

import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.helper.PrefUtil;

import model.ExchangeInvite;
import model.Invite;
import model.ShopInfor;
import model.TbNewLogin;

/**
 * Writes the protobuf bodies of the app's server requests.
 */
public class ItemRequestBuilder {
    private final Context context;

    public ItemRequestBuilder(Context context) {
        this.context = context;
    }

    public byte[] buildItemRequest(int page, int pid, int category, int sort, int filter) {
        return ShopInfor.ShopInfoParams.newBuilder().setPage(page).setPid(pid).setCategory(category)
                .setSort(sort).setFilter(filter).build().toByteArray();
    }

    /**
     * Unlike buildItemRequest, this sets outId and leaves filter unset.
     */
    public byte[] buildItemMidRequest(int page, int pid, int outId, int sort, int category) {
        return ShopInfor.ShopInfoParams.newBuilder().setPage(page).setPid(pid).setOutId(outId)
                .setSort(sort).setCategory(category).build().toByteArray();
    }

    public byte[] buildRequest(String keyword, int page, int sort) {
        // Protobuf builders throw on a null string, so keyword must not be null.
        return ShopInfor.ShopSearchParams.newBuilder().setKeyword(keyword).setPage(page).setSort(sort)
                .build().toByteArray();
    }

    public byte[] buildLoginRequest(String openId, String nick, String headImageUrl, String sessionId) {
        // The same rule holds here: each of the four strings must be non-null, or the builder
        // throws.
        return TbNewLogin.TbNewLoginParams.newBuilder().setOpenId(openId).setNick(nick)
                .setHeadImageUrl(headImageUrl).setSessionId(sessionId).build().toByteArray();
    }

    public byte[] buildInviteRequest(String tbId, String nick) {
        // Both strings must be non-null for the builder.
        return Invite.InviteParams.newBuilder().setTbId(tbId).setNick(nick).build().toByteArray();
    }

    /** The exchange is for the signed-in user's tbId. */
    public byte[] buildExchangeRequest() {
        // The key and the file both come from the same PrefKeys constant; when no tbId is stored,
        // the default given here is sent.
        String tbId = PrefUtil.get(context, PrefKeys.LoginKeys.STRING_TB_ID.key, "",
                PrefKeys.LoginKeys.STRING_TB_ID.fileName);
        return ExchangeInvite.ExchangeInviteParams.newBuilder().setTbId(tbId).build().toByteArray();
    }
}
