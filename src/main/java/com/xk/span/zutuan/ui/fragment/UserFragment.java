/*
 * Runs the user account page: it logs in through the AlibcLogin SDK, registers the session with
 * the backend, saves the returned identity in preferences, switches to the logged-in views, and
 * then loads invite counts and score. onCreateView registers with EventBus and binds views through
 * initViews, which also builds the AppConfig that showUserInfo, onClick and exchangeInvite read,
 * so those need the view to exist first. Network callbacks store their results in fields and pass
 * UI work to a Handler, and onResume rebuilds the logged-in view from preferences. Other screens
 * request a login or the taobao id through EventBus events, and the fragment answers with
 * LoginSuccessEvent or LoginFailedEvent.
 */
package com.xk.span.zutuan.ui.fragment;

import okhttp3.Response;
import okhttp3.Call;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.auth.third.core.model.Session;
import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.android.trade.page.AlibcMyCartsPage;
import com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.common.CopiedTextHandler;
import com.xk.span.zutuan.common.LoadingDialog;
import com.xk.span.zutuan.constant.PrefKeys;
import com.xk.span.zutuan.helper.request.ItemRequestBuilder;
import com.xk.span.zutuan.helper.net.HttpHelper;
import com.xk.span.zutuan.helper.CacheUtil;
import com.xk.span.zutuan.helper.CircleTransform;
import com.xk.span.zutuan.helper.DensityUtil;
import com.xk.span.zutuan.helper.LoginEvents;
import com.xk.span.zutuan.helper.AppConfig;
import com.xk.span.zutuan.helper.HttpCallback;
import com.xk.span.zutuan.helper.LocalStore;
import com.xk.span.zutuan.helper.PrefUtil;
import com.xk.span.zutuan.trade.pushsuffix.service.SixSuffixService;
import com.xk.span.zutuan.ui.activity.BaseWebViewActivity;
import com.xk.span.zutuan.ui.activity.InviteWebViewActivity;
import com.xk.span.zutuan.ui.activity.JifenActivity;
import com.xk.span.zutuan.ui.activity.SignDataActivity;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import model.ExchangeInvite;
import model.Invite;
import model.TbNewLogin;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UserFragment extends Fragment implements View.OnClickListener {

    protected TextView jifenText;
    protected ImageView jifenImage;
    protected AutoRelativeLayout jifenLayout;
    protected TextView duihuanText;
    protected TextView jiangliText;
    protected TextView numText;
    protected TextView currText;
    protected ImageView yaoqingImage;
    protected AutoRelativeLayout yaoqingLayout;
    protected AutoRelativeLayout playVideoLayout;
    protected View rootView;
    protected ImageView backLoginImage;
    protected ImageView wxIconImage;
    protected TextView nickText;
    protected ImageView loginImage;
    protected ImageView signImage;
    protected AutoRelativeLayout unLoginLayout;
    protected AutoRelativeLayout loggedInLayout;
    protected ImageView clearImage;
    protected AutoRelativeLayout cacheClearLayout;
    protected ImageView shareAppImage;
    protected AutoRelativeLayout shareAppLayout;
    protected ImageView versionImage;
    protected TextView versionText;
    protected AutoRelativeLayout checkVersionLayout;
    protected TextView loginWxText;
    protected TextView signText;
    protected TextView clearText;
    protected TextView codeText;
    protected LinearLayout backLayout;
    protected AutoRelativeLayout serviceLayout;
    protected TextView tbOrderText;
    protected TextView shopCarText;
    protected LinearLayout inviteLayout;
    protected AutoRelativeLayout codeLayout;
    protected AutoLinearLayout linearLayout;

    protected ImageView serviceImage;
    protected ImageView newVersionImage;
    /**
     * Last result from loadInviteData. It stays null until the first successful invite response,
     * and the invite entry in onClick does nothing while it is null.
     */
    Invite.InviteResult inviteResult;
    /**
     * Boxed flag set to true only after the backend accepts a login in uploadLogin; it is null
     * before then.
     */
    public Boolean loggedIn;
    /**
     * Created with the fragment, so runnables posted by network callbacks run on the looper of the
     * thread that constructed the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Assigned in initViews; showUserInfo, onClick and exchangeInvite dereference it, so they must
     * not run before onCreateView.
     */
    public AppConfig config;
    /**
     * Score from the last invite response, compared with config.inviteMinScore before an exchange
     * and passed on to the invite screen.
     */
    public int inviteScore;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_user, null, false);
        // Registering also delivers any TbidRequestEvent posted as sticky before this point, so
        // getTbid may start an upload before the views are bound; its UI work runs later on the
        // handler, after initViews.
        EventBus.getDefault().register(this);
        initViews(rootView);
        return rootView;
    }

    /**
     * Any LoginRequestEvent on the bus opens the SDK login UI directly.
     */
    @Subscribe
    public void eventTbLogin(LoginEvents.LoginRequestEvent event)
    {
          login();
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d("tag_on", "onResume");
        boolean isLogin = PrefUtil.get(getContext(), PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, false, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
        // Defaults to "1" when nothing is stored; the value becomes a suffix of the sign-day key,
        // e.g. openid "abc" reads INT_SIGN_DAY.key + "abc".
        String openid = PrefUtil.get(getContext(), PrefKeys.LoginKeys.STRING_OPENID.key, "1", PrefKeys.LoginKeys.STRING_OPENID.fileName);
        if (isLogin) {

            int signDay = PrefUtil.get(getActivity(), PrefKeys.SignKeys.INT_SIGN_DAY.key+openid, 0, PrefKeys.SignKeys.INT_SIGN_DAY.fileName);
            showUserInfo(PrefUtil.get(getContext(), PrefKeys.LoginKeys.STRING_USER_NAME.key, "", PrefKeys.LoginKeys.STRING_USER_NAME.fileName), signDay, PrefUtil.get(getContext(), PrefKeys.LoginKeys.STRING_USER_ICON.key, "", PrefKeys.LoginKeys.STRING_USER_ICON.fileName));

        }
        String tbid=PrefUtil.get(getActivity(),PrefKeys.LoginKeys.STRING_TB_ID.key,"", PrefKeys.LoginKeys.STRING_TB_ID.fileName);

        // Invite data loads only when the login flag is set and uploadLogin has stored a taobao
        // id; a login that never reached the backend shows the profile without invite numbers.
        if(PrefUtil.get(getContext(),PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key,false, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName)&&!TextUtils.isEmpty(tbid))
        {
            String nick=PrefUtil.get(getActivity(),PrefKeys.LoginKeys.STRING_USER_NAME.key,"", PrefKeys.LoginKeys.STRING_USER_NAME.fileName);
            loadInviteData(tbid,nick);

        }

    }

    /**
     * A successful SDK login only reaches the backend through uploadLogin, which posts
     * LoginSuccessEvent after the backend answers, while a failure posts LoginFailedEvent right
     * away so that requesters can stop waiting.
     */
    public void login() {

        final AlibcLogin alibcLogin = AlibcLogin.getInstance();

        alibcLogin.showLogin(new AlibcLoginCallback() {

            @Override
            public void onSuccess(int loginResult) {
                Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_SHORT).show();


                Session session = alibcLogin.getSession();
                // Session fields are read right after success; uploadLogin saves them to
                // preferences only once the backend call succeeds.
                uploadLogin(session.openId, session.nick, session.avatarUrl, session.openSid);

            }

            @Override
            public void onFailure(int code, String msg) {

                Log.d("tag_login_error", "错误码:" + code + "错误信息:" + msg);
                Toast.makeText(getActivity(), "登录失败", Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new LoginEvents.LoginFailedEvent());
            }
        });
    }

    /**
     * Sticky subscription, so a request posted before this fragment registered is still delivered
     * when it registers.
     */
    @Subscribe(sticky = true)
    public void  getTbid  (LoginEvents.TbidRequestEvent event)
    {
       final AlibcLogin alibcLogin = AlibcLogin.getInstance();
        Session session = alibcLogin.getSession();

        String openId = session == null ? null : session.openId;
        String nick = session == null ? null : session.nick;
        String avatarUrl = session == null ? null : session.avatarUrl;
        String openSid = session == null ? null : session.openSid;

        // fall back to the stored login data when there is no Taobao session
        if(session==null|| TextUtils.isEmpty(session.openId))
        {
            openId=PrefUtil.get(getContext(),PrefKeys.LoginKeys.STRING_OPENID.key,"",PrefKeys.LoginKeys.STRING_OPENID.fileName);
            nick=PrefUtil.get(getContext(),PrefKeys.LoginKeys.STRING_USER_NAME.key,"",PrefKeys.LoginKeys.STRING_USER_NAME.fileName);
            avatarUrl=PrefUtil.get(getContext(),PrefKeys.LoginKeys.STRING_USER_ICON.key,"",PrefKeys.LoginKeys.STRING_USER_ICON.fileName);
            openSid=PrefUtil.get(getContext(),PrefKeys.LoginKeys.STRING_OPENSID.key,"",PrefKeys.LoginKeys.STRING_OPENSID.fileName);
        }
        // With no session and nothing stored the openId is the empty default, and no upload or
        // event follows.
        if (!TextUtils.isEmpty(openId)) {
            uploadLogin(openId, nick, avatarUrl, openSid);
        }
    }

    /**
     * Sends the login payload built by ItemRequestBuilder. The openid header comes from
     * preferences, not from the argument, so a first login sends the default "1", because
     * preferences change only after this call succeeds.
     */
    private void uploadLogin(final String openid, final String nickName, final String headImageUrl, final String sessionId) {

        byte[] bytes = new ItemRequestBuilder(getActivity()).buildLoginRequest(openid, nickName, headImageUrl, sessionId);
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("url", "https://app.backend.example/api/newlogin");
        headers.put("etag", "1");
        headers.put("openid", PrefUtil.get(getContext(), PrefKeys.LoginKeys.STRING_OPENID.key, "1", PrefKeys.LoginKeys.STRING_OPENID.fileName));

        HttpHelper.post(bytes, headers, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                // A failed response does nothing: no event is posted, nothing is saved, and the
                // view stays logged out.
                if (response.isSuccessful()) {
                    byte[] responseBytes = response.body().bytes();
                    TbNewLogin.TbNewLoginData loginData;
                    TbNewLogin.LoginModel loginResult;
                    // A payload that fails to parse throws out of onResponse, so none of the steps
                    // below run.
                    loginData = TbNewLogin.TbNewLoginData.parseFrom(responseBytes);
                    loginResult = loginData.getData();
                    final String tbId = loginResult.getTbId();
                    final String message = loginResult.getMessage();
                    loggedIn=true;
                    // UI work goes through the handler: it disables SixSuffixService, shows the
                    // profile with zero sign days, and loads invite data using the taobao id that
                    // the backend just returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SixSuffixService.setEnabled(getActivity(),false);
                            showUserInfo(nickName, 0, headImageUrl);
                            loadInviteData(tbId,nickName);
                        }
                    });
                    // These writes run on the callback thread after the runnable is posted, so
                    // they may land before or after it runs.
                    PrefUtil.put(getContext(), PrefKeys.LoginKeys.STRING_OPENID.key, openid, PrefKeys.LoginKeys.STRING_OPENID.fileName);
                    PrefUtil.put(getContext(), PrefKeys.LoginKeys.STRING_USER_NAME.key, nickName, PrefKeys.LoginKeys.STRING_USER_NAME.fileName);
                    PrefUtil.put(getContext(), PrefKeys.LoginKeys.STRING_USER_ICON.key, headImageUrl, PrefKeys.LoginKeys.STRING_USER_ICON.fileName);
                    PrefUtil.put(getContext(), PrefKeys.LoginKeys.STRING_OPENSID.key, sessionId, PrefKeys.LoginKeys.STRING_OPENID.fileName);
                    PrefUtil.put(getContext(), PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, loggedIn, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
                    PrefUtil.put(getContext(), PrefKeys.LoginKeys.STRING_TB_ID.key, tbId, PrefKeys.LoginKeys.STRING_TB_ID.fileName);
                    // Posted after the taobao id is saved, so subscribers that read preferences on
                    // this event see the new id.
                    EventBus.getDefault().post(new LoginEvents.LoginSuccessEvent());

                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
            }
        });
    }

    /**
     * Switches from the logged-out layout to the logged-in one; the sign entry appears only when
     * config.openSign is 1.
     */
    private void showUserInfo(String nick, int signDays, String headImageUrl) {
        if(config.openSign==1) {
            unLoginLayout.setVisibility(View.GONE);
            backLoginImage.setVisibility(View.VISIBLE);
            loggedInLayout.setVisibility(View.VISIBLE);
            signImage.setVisibility(View.VISIBLE);
            signText.setVisibility(View.VISIBLE);
        } else
        {
            unLoginLayout.setVisibility(View.GONE);
            backLoginImage.setVisibility(View.VISIBLE);
            loggedInLayout.setVisibility(View.VISIBLE);
            signImage.setVisibility(View.GONE);
            signText.setVisibility(View.GONE);
        }

        nickText.setText(nick);
        // getActivity() is null once the fragment is detached, and the avatar load is skipped
        // then.
        if (getActivity() != null) {
            // CircleTransform is applied before the image goes into the avatar view.
            Glide.with(getActivity()).load(headImageUrl).transform(new CircleTransform(getActivity())).into(wxIconImage);
        }

       // Only shows the invite block; it is hidden again only in logout.
       if(config.openInvite==1)
       {
           inviteLayout.setVisibility(View.VISIBLE);
       }

    }

    public void logout() {

        // Skips the SDK logout when detached, since the callbacks use the context and the views.
        if (getActivity() == null) {
            return;
        }

        AlibcLogin.getInstance().logout(new AlibcLoginCallback() {

            @Override
            public void onSuccess(int loginResult) {
                // Only the login flag is cleared; openid, name, icon and taobao id stay stored, so
                // onResume no longer restores the profile but getTbid can still fall back to the
                // stored openid.
                PrefUtil.put(getContext(), PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, false, PrefKeys.LoginKeys.STRING_OPENID.fileName);
                // Resets the header to the logged-out text and default icon and hides every
                // logged-in-only view.
                nickText.setText("未登录");
                backLoginImage.setVisibility(View.GONE);
                loggedInLayout.setVisibility(View.GONE);
                signImage.setVisibility(View.GONE);
                signText.setVisibility(View.GONE);
                wxIconImage.setImageResource(R.drawable.unlogin);
                unLoginLayout.setVisibility(View.VISIBLE);
                inviteLayout.setVisibility(View.GONE);
                PrefUtil.get(getContext(), PrefKeys.SuffixKeys.BOOLEAN_EXIST_SIX_SUFFIX.key, false, PrefKeys.SuffixKeys.BOOLEAN_EXIST_SIX_SUFFIX.fileName);
            }

            @Override
            public void onFailure(int code, String msg) {

                Toast.makeText(getActivity(), "退出登录失败", Toast.LENGTH_SHORT).show();
                loggedIn=false;
            }
        });

    }


    public void showLoginDialog() {
        // Confirming starts the SDK login; cancelling does nothing.
        new AlertDialog.Builder(getActivity())
                .setTitle("您还未登录，是否授权登录？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        login();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

    }

    public void showLogoutDialog() {
        // Confirming runs logout; cancelling leaves the session as it is.
        new AlertDialog.Builder(getActivity())
                .setTitle("确认退出吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //执行退出登录
                        logout();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();

    }


    /**
     * Shows a loading dialog, clears the cache, then after 1000 ms dismisses the dialog and shows
     * the recomputed size.
     */
    private void clearCache() {

        final LoadingDialog dialog = new LoadingDialog(getActivity(), "清除中");
        dialog.show();

        CacheUtil.clear(getActivity());

        CacheUtil.computeSize(getActivity().getFilesDir(), getActivity().getCacheDir());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();

                // Any exception here, including a null activity when the fragment detaches during
                // the delay, is caught and logged, and the label keeps its old size.
                try {
                    String cacheSize = CacheUtil.computeSize(getActivity().getFilesDir(), getActivity().getCacheDir());

                    clearText.setText(cacheSize);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 1000);
    }

    /**
     * Opens an SDK trade page in H5 mode with an isv_code extra parameter; both trade callbacks
     * ignore the result.
     */
    private void openTaobaoPage(AlibcBasePage page) {
        Map<String, String> exParams = new HashMap<String, String>();
        exParams.put("isv_code", "appisvcode");

        AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, false);

        AlibcTrade.show(getActivity(), page, showParams, null, exParams, new AlibcTradeCallback() {
            @Override
            public void onTradeSuccess(AlibcTradeResult alibcTradeResult) {
            }

            @Override
            public void onFailure(int i, String s) {

            }
        });
    }



    /**
     * Dispatches on view id. The avatar, the linear container and the back layout also use this
     * listener, but no branch matches their ids, so their clicks fall through.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_backlogin) {
            showLogoutDialog();

        } else if (v.getId() == R.id.image_login) {
            Toast.makeText(getActivity(), "授权中，请稍后...", Toast.LENGTH_LONG).show();
            login();

        } else if (v.getId() == R.id.image_sign) {
            MobclickAgent.onEvent(getActivity(), "_sign");

            Intent intent = new Intent(getActivity(), SignDataActivity.class);
            getActivity().startActivity(intent);
        } else if (v.getId() == R.id.chear_cash) {
            MobclickAgent.onEvent(getActivity(), "_clearCache");

            clearCache();

        } else if (v.getId() == R.id.shareApp) {
            MobclickAgent.onEvent(getActivity(), "_shareApp");
            CopiedTextHandler.shareApp(getActivity());

        } else if (v.getId() == R.id.serice) {

            CopiedTextHandler.contactService(getActivity(), config.wechat, config.qq);

        } else if (v.getId() == R.id.check_version)
        {
            // The version check runs only when the config has an update URL, the same condition
            // that shows the new-version badge.
            if(!TextUtils.isEmpty(config.apkUpdateUrl)) {
                new CopiedTextHandler(getActivity()).checkVersion();
            }
        }
        else if (v.getId() == R.id.tbOrder) {
            MobclickAgent.onEvent(getActivity(), "_tbOrder");

            AlibcBasePage alibcMyOrdersPage = new AlibcMyOrdersPage(0, true);
            openTaobaoPage(alibcMyOrdersPage);
        } else if (v.getId() == R.id.shopCar) {
            MobclickAgent.onEvent(getActivity(), "_tbCart");
            AlibcBasePage alibcMyCartsPage = new AlibcMyCartsPage();
            openTaobaoPage(alibcMyCartsPage);
        }else if (v.getId() == R.id.yaoqing) {
            // There are three outcomes: not logged in shows the login dialog, logged in without a
            // taobao id starts login, and with an id the invite screen opens only once
            // inviteResult has loaded.
            boolean isLogin = PrefUtil.get(getContext(), PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, false, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
             if(isLogin) {
                 String tbid = PrefUtil.get(getActivity(), PrefKeys.LoginKeys.STRING_TB_ID.key, "", PrefKeys.LoginKeys.STRING_TB_ID.fileName);
                 if (TextUtils.isEmpty(tbid)) {
                     login();
                 }
                 else
                 {
                     if(inviteResult!=null) {
                         Intent intent = new Intent(getContext(), InviteWebViewActivity.class);
                         // Builds a fresh AppConfig to read inviteUrl instead of using the config
                         // field.
                         intent.putExtra(BaseWebViewActivity.IntentParam.INTENT_PARAM_URL.value, new AppConfig(getContext()).inviteUrl);
                         intent.putExtra(InviteWebViewActivity.IntentParamsEnum.INVITE_NUM.value, inviteResult.getInviteNum());
                         intent.putExtra(InviteWebViewActivity.IntentParamsEnum.INVITE_POINT.value, inviteScore);
                         startActivity(intent);
                     }
                 }
             }
             else
             {
                 showLoginDialog();
             }
        }else if (v.getId() == R.id.text_duihuan) {

               // An exchange needs inviteScore of at least inviteMinScore, e.g. minimum 100 with
               // score 80 shows the hint, while a score of 100 opens the confirm dialog. The score
               // is 0 until invite data loads.
               if(config.inviteMinScore>inviteScore)
               {
                   CopiedTextHandler.showMinScoreHint("min",config.inviteMinScore,getActivity());
               }
               else
               {
                   showExchangeDialog();
               }

        }
        else if (v.getId() == R.id.jifen) {
            // Same login and taobao-id gating as the invite entry, but it does not wait for invite
            // data.
            boolean isLogin = PrefUtil.get(getContext(), PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.key, false, PrefKeys.LoginKeys.BOOLEAN_IS_LOGIN.fileName);
            if(isLogin) {
                String tbid = PrefUtil.get(getActivity(), PrefKeys.LoginKeys.STRING_TB_ID.key, "", PrefKeys.LoginKeys.STRING_TB_ID.fileName);
                if (TextUtils.isEmpty(tbid)) {
                    login();
                }
                else {

                    Intent intent = new Intent(getContext(), JifenActivity.class);
                    getActivity().startActivity(intent);
                }
            }
            else
            {
                showLoginDialog();
            }
        }
        else if (v.getId() == R.id.code)
        {
            Toast.makeText(getActivity(),"激活码复制成功",Toast.LENGTH_SHORT).show();
            // Copies the code from the config to the clipboard and also saves it in LocalStore
            // under "appCopy"; the toast is shown before the copy happens.
            ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(config.kouling);
            final LocalStore localStore = new LocalStore(getActivity(), "appCopy");
            localStore.put("appCopy", config.kouling);
        }else if (v.getId() == R.id.playVideo) {
            // The video plays only when the config has a video URL, the same condition that makes
            // this entry visible in initViews.
            if (!config.videoUrl.isEmpty()) {
                new CopiedTextHandler(getActivity()).playVideo(config.videoUrl);
            }
        }
    }

    //加载邀请数据

    private void loadInviteData(String tbid,String nick)
    {

        // Posts the taobao id and nickname, stores the parsed result and score in fields on the
        // callback thread, then updates the count and score labels on the handler. A failed
        // response or network error leaves the fields and labels as they were.
        Log.d("tag_on", "getInviteData");
        final String openid = PrefUtil.get(getContext(), PrefKeys.LoginKeys.STRING_OPENID.key, "1", PrefKeys.LoginKeys.STRING_OPENID.fileName);
        final byte[] bytes = new ItemRequestBuilder(getActivity()).buildInviteRequest(tbid,nick);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("url", "http://app.backend.example/api/appset/invite");
        headers.put("etag", "1");
        headers.put("openid", openid);

        HttpHelper.post(bytes, headers, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                if (!response.isSuccessful()) {
                    return;
                }

                Invite.InviteData inviteData = Invite.InviteData.parseFrom(response.body().bytes());
                // The fields are set before the post, so later clicks on invite or exchange use
                // this response even before the labels refresh.
                inviteResult = inviteData.getInviteResult();
                inviteScore=inviteResult.getInviteScore();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An invite count of 3 shows as "3 人", and the score shows with the " 积分"
                        // suffix.
                        numText.setText(inviteResult.getInviteNum()+" 人");
                        jifenText.setText(inviteScore+" 积分");
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
            }
        });

    }

    private void showExchangeDialog() {

        final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
        // The dialog is shown before its window is changed, because an AlertDialog installs its
        // own content when it is shown, and the custom layout set below replaces that content.
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Fixes the dialog width at 300 dp converted to pixels for the device density.
        params.width = DensityUtil.dpToPx(getActivity(), 300f);
        dialog.getWindow().setAttributes(params);
        window.setContentView(R.layout.dialog_my_record);
        Button success = (Button) window.findViewById(R.id.text_commit);
        TextView textContent=(TextView)window.findViewById(R.id.text_content);
        textContent.setText("满足邀请积分兑换条件，是否确认兑换");

        success.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request starts; there is no progress feedback until
                // the response arrives.
                dialog.dismiss();

                exchangeInvite();
            }
        });
    }

    /**
     * Posts an exchange request that carries no fields of its own, identified only by the stored
     * openid header. The response decides the label reset and the text that is copied and shown.
     */
    private void exchangeInvite()
    {
        final String openid = PrefUtil.get(getContext(), PrefKeys.LoginKeys.STRING_OPENID.key, "1", PrefKeys.LoginKeys.STRING_OPENID.fileName);
        final byte[] bytes = new ItemRequestBuilder(getActivity()).buildExchangeRequest();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("url", "http://app.backend.example/api/appset/exchangeinvite");
        headers.put("etag", "1");
        headers.put("openid", openid);

        HttpHelper.post(bytes, headers, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                if (!response.isSuccessful()) {
                    return;
                }

                ExchangeInvite.ExchangeInviteData exchangeInviteData = ExchangeInvite.ExchangeInviteData.parseFrom(response.body().bytes());

                final ExchangeInvite.ExchangeInviteResult exchangeInviteResult=exchangeInviteData.getResult();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exchange status 1 or 2 resets the score label to "0"; any other status
                        // leaves it unchanged.
                        if (exchangeInviteResult.getExchangeStatus()==1||exchangeInviteResult.getExchangeStatus()==2) {
                             jifenText.setText("0");
                        }
                        String message=exchangeInviteResult.getMessage();
                        // Fills the template placeholders: for the message "code {Code}" with
                        // exchange code "AB12", the result is "code AB12", and {WeiXin} becomes
                        // config.wechat.
                        message=message.replace("{Code}",exchangeInviteResult.getExchangeCode()).replace("{WeiXin}",config.wechat);

                        // Passes the copy text, the exchange code and the filled message to
                        // CopiedTextHandler.copyAndShow.
                        CopiedTextHandler.copyAndShow(exchangeInviteResult.getCopyText(),getActivity(),exchangeInviteResult.getExchangeCode(),message);
                    }
                });

            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
            }
        });

    }

    /**
     * Binds every view and click listener, fills the version and cache-size labels, then builds
     * the config that decides which entries are visible.
     */
    private void initViews(View contentView) {
        backLoginImage = (ImageView) contentView.findViewById(R.id.image_backlogin);
        backLoginImage.setOnClickListener(this);
        wxIconImage = (ImageView) contentView.findViewById(R.id.image_wxicon);
        wxIconImage.setOnClickListener(this);
        nickText = (TextView) contentView.findViewById(R.id.text_nick);
        loginImage = (ImageView) contentView.findViewById(R.id.image_login);
        loginImage.setOnClickListener(this);
        signImage = (ImageView) contentView.findViewById(R.id.image_sign);
        signImage.setOnClickListener(this);
        unLoginLayout = (AutoRelativeLayout) contentView.findViewById(R.id.layout_unLogin);
        loggedInLayout = (AutoRelativeLayout) contentView.findViewById(R.id.layout_Logined);
        clearImage = (ImageView) contentView.findViewById(R.id.image_clear);
        cacheClearLayout = (AutoRelativeLayout) contentView.findViewById(R.id.chear_cash);
        cacheClearLayout.setOnClickListener(this);
        shareAppImage = (ImageView) contentView.findViewById(R.id.image_shareApp);
        shareAppLayout = (AutoRelativeLayout) contentView.findViewById(R.id.shareApp);
        shareAppLayout.setOnClickListener(this);
        versionImage = (ImageView) contentView.findViewById(R.id.image_version);
        versionText = (TextView) contentView.findViewById(R.id.text_version);
        checkVersionLayout = (AutoRelativeLayout) contentView.findViewById(R.id.check_version);
        checkVersionLayout.setOnClickListener(this);
        loginWxText = (TextView) contentView.findViewById(R.id.text_loginWX);

        signText = (TextView) contentView.findViewById(R.id.text_sign);
        clearText = (TextView) contentView.findViewById(R.id.text_clear);
        codeText = (TextView) contentView.findViewById(R.id.text_code);
        currText = (TextView) contentView.findViewById(R.id.text_curr);
        yaoqingImage = (ImageView) contentView.findViewById(R.id.image_yaoqing);
        yaoqingLayout = (AutoRelativeLayout) contentView.findViewById(R.id.yaoqing);
        yaoqingLayout.setOnClickListener(this);
        numText = (TextView) contentView.findViewById(R.id.text_num);
        jiangliText = (TextView) contentView.findViewById(R.id.text_jiangli);
        jifenText = (TextView) contentView.findViewById(R.id.text_jifen);
        duihuanText = (TextView) contentView.findViewById(R.id.text_duihuan);

        duihuanText.setOnClickListener(this);
        jifenImage = (ImageView) contentView.findViewById(R.id.image_jifen);
        jifenLayout = (AutoRelativeLayout) contentView.findViewById(R.id.jifen);
        jifenLayout.setOnClickListener(this);
        inviteLayout = (LinearLayout) contentView.findViewById(R.id.linear_invite);
        linearLayout = (AutoLinearLayout) contentView.findViewById(R.id.linear);
        linearLayout.setOnClickListener(this);
        codeLayout=(AutoRelativeLayout)contentView.findViewById(R.id.code);
        codeLayout.setOnClickListener(this);
        playVideoLayout = (AutoRelativeLayout) contentView.findViewById(R.id.playVideo);
        playVideoLayout.setOnClickListener(this);
        // If the package lookup fails, the stack trace is printed and the version label keeps its
        // layout text.
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            String version = info.versionName;
            versionText.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stays null when computing the size throws, and setText(null) then leaves the label
        // empty.
        String cacheSize = null;
        try {
            cacheSize = CacheUtil.computeSize(getActivity().getFilesDir(), getActivity().getCacheDir());

        } catch (Exception e) {
            e.printStackTrace();
        }
        clearText.setText(cacheSize);
        backLayout = (LinearLayout) contentView.findViewById(R.id.linear_back);
        backLayout.setOnClickListener(this);
        serviceLayout = (AutoRelativeLayout) contentView.findViewById(R.id.serice);
        serviceLayout.setOnClickListener(this);
        tbOrderText = (TextView) contentView.findViewById(R.id.tbOrder);
        tbOrderText.setOnClickListener(this);
        shopCarText = (TextView) contentView.findViewById(R.id.shopCar);
        shopCarText.setOnClickListener(this);
        serviceImage = (ImageView) contentView.findViewById(R.id.imageService);
        newVersionImage = (ImageView) contentView.findViewById(R.id.image_newVersion);
        // The config is created only here, so anything that reads the config field depends on
        // initViews having run.
        config = new AppConfig(getActivity());
        // The contact-service entry is hidden only when neither a QQ nor a WeChat contact is
        // configured.
        if (TextUtils.isEmpty(config.qq) && TextUtils.isEmpty(config.wechat)) {
            serviceLayout.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(config.apkUpdateUrl)) {
            newVersionImage.setVisibility(View.GONE);
        }
        codeText.setText(config.kouling);
        // openInvite 0 hides the invite entry; any other value shows it.
        if(config.openInvite==0)
        {
            yaoqingLayout.setVisibility(View.GONE);
        }
        else
        {
            yaoqingLayout.setVisibility(View.VISIBLE);
        }
        if(!config.videoUrl.isEmpty())
        {
            playVideoLayout.setVisibility(View.VISIBLE);
        }else
        {
            playVideoLayout.setVisibility(View.GONE);
        }
        // openOrder 0 hides the points entry; any other value shows it.
        if(config.openOrder==0)
        {
            jifenLayout.setVisibility(View.GONE);
        }
        else
        {
            jifenLayout.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register in onCreateView. Without it the bus keeps delivering login
        // events to a fragment whose views are gone, and the next onCreateView would register the
        // same subscriber a second time, which EventBus rejects.
        EventBus.getDefault().unregister(this);
    }
}
