/*
 * Serves as the singleton entry point that the game calls. init wires the sign-in plugins, the
 * repositories and an InitPresenter, then starts it. switchAccount, bindAccount, pay and initPay
 * each build a fresh TaskRepository and presenter on every call. The host activity must forward
 * onActivityResult and onRequestPermissionsResult here, and results are routed by request code to
 * the init presenter, the Google plugin, the pay presenter, or otherwise the Facebook plugin.
 * initLogin stores the activity and creates the plugins, handlers, callback manager and share
 * dialog that switching, binding, logout and sharing later use. Login state is read from the
 * shared UserInfo map and from a first-login flag kept in preferences.
 */
package com.dormefen.sdk.abroadlib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMedia;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.dormefen.sdk.abroadlib.base.BaseApplication;
import com.dormefen.sdk.abroadlib.base.BaseListener;
import com.dormefen.sdk.abroadlib.billing.AndroidPayHelper;
import com.dormefen.sdk.abroadlib.billing.XianyuPayContract;
import com.dormefen.sdk.abroadlib.billing.XianyuPayPresenter;
import com.dormefen.sdk.abroadlib.entity.PayInfo;
import com.dormefen.sdk.abroadlib.entity.UserInfo;
import com.dormefen.sdk.abroadlib.login.facebook.FaceBookSignIn;
import com.dormefen.sdk.abroadlib.login.google.GoogleSignIn;
import com.dormefen.sdk.abroadlib.login.handler.facebook.FaceBookSignInHandler;
import com.dormefen.sdk.abroadlib.login.handler.google.GoogleSignInHandler;
import com.dormefen.sdk.abroadlib.repository.TaskRepository;
import com.dormefen.sdk.abroadlib.repository.local.TaskLocalRepository;
import com.dormefen.sdk.abroadlib.repository.remote.TaskRemoteRepository;
import com.dormefen.sdk.abroadlib.uc.XianyuUserCenterActivity;
import com.dormefen.sdk.abroadlib.uc.bind.XianyuBindContract;
import com.dormefen.sdk.abroadlib.uc.bind.XianyuBindPresenter;
import com.dormefen.sdk.abroadlib.uc.bind.XianyuLoginActivity;
import com.dormefen.sdk.abroadlib.uc.sw.XianyuSwitchContract;
import com.dormefen.sdk.abroadlib.uc.sw.XianyuSwitchPresenter;
import com.dormefen.sdk.abroadlib.util.DeviceUtil;
import com.dormefen.sdk.abroadlib.util.FileUtil;
import com.dormefen.sdk.abroadlib.util.LogUtils;
import com.dormefen.sdk.abroadlib.util.ResourceUtil;
import com.dormefen.sdk.abroadlib.util.SharePrefUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class XianyuSDK {


    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static XianyuSDK sInstance;
    /**
     * Set by initLogin. logOut, setOrientation and shareCallback read it, so these rely on init
     * having stored an activity.
     */
    private Activity activity;

    private XianyuBindContract.Presenter mBindPresenter;//绑定状态
    private XianyuSwitchContract.Presenter mSwitchPresenter;//切换状态
    private InitContract.Presenter mInitPresenter;//init状态
    /**
     * Replaced by each pay or initPay call. Only the latest presenter receives activity results
     * and onDestroy.
     */
    private XianyuPayContract.Presenter mPayPresenter;

    private FaceBookSignInHandler mFaceBookSignInHandler;
    private GoogleSignInHandler mGoogleSignInHandler;
    private FaceBookSignIn mFaceBookSignIn;
    private GoogleSignIn mGoogleSignIn;
    private ShareDialog shareDialog; //fb分享dialog
    /**
     * Defaults to PORT. init writes the current value to preferences, so a setOrientation call
     * made before init is still saved at init time.
     */
    private int orientation = XianyuSDK.PORT;

    /**
     * onActivityResult dispatches on these codes and on AndroidPayHelper.RC_REQUEST. Every other
     * code falls through to the Facebook plugin, so these codes must stay distinct from one
     * another.
     */
    public static final int REQUEST_PERMISSION_CODE = 20;//权限请求，授权
    public static final int REQUEST_GOOGLE_CODE = 10;    //google登录请求code

    public static final int PORT = 1;
    public static final int LAND = 6;

    /**
     * These type strings are passed to the switch and bind presenters through setType.
     */
    public static final String TYPE_FACEBOOK = "facebook";//切换，绑定facebook标识
    public static final String TYPE_GOOGLE = "google";    //切换，绑定google标识

    /**
     * The same manager is given to the Facebook sign-in plugin and to the share dialog's callback
     * registration.
     */
    private CallbackManager mCallbackManager;//fb分享回调


    private XianyuSDK() {
    }

    public static XianyuSDK getInstance() {

        // The second null check inside the lock keeps two threads that both saw null from creating
        // two instances.
        if (sInstance == null) {
            synchronized (XianyuSDK.class) {
                if (sInstance == null) {
                    sInstance = new XianyuSDK();
                }
            }
        }

        return sInstance;
    }

    /**
     * 初始化：初始化登录插件，获取渠道ID，构造仓库，
     * 设置游戏参数后检查权限并默认登录
     */
    public void init(Activity context, String id, String secret, BaseListener listener) {

        // A null activity stops init before anything is set up, so the plugins, handlers and init
        // presenter stay unset.
        if (context == null) {
            LogUtils.e(" XianyuSDK init activity is null");
            return;
        }
        // initLogin runs first so that the activity, the stored language and the sign-in plugins
        // exist before the presenter starts.
        this.initLogin(context);

        String channelID = DeviceUtil.getChannelID(context);
        SharePrefUtil.saveInt(context, Common.CommonKey.ORIENTATION, orientation);

        TaskLocalRepository localRepository = new TaskLocalRepository(context);

        TaskRemoteRepository remoteRepository = new TaskRemoteRepository(context);

        TaskRepository repository = new TaskRepository(context, localRepository, remoteRepository);

        LogUtils.e("init Repository ");

        // The presenter gets its own repository and keeps it for the permission and login
        // callbacks that arrive later.
        mInitPresenter = new InitPresenter(context, repository, listener);

        mInitPresenter.setGameID(id);//初始化游戏id
        mInitPresenter.setChannelID(channelID);//初始化渠道id
        mInitPresenter.setSecret(secret);
        // start may end in a blocking dialog, a permission request or a default login; only the
        // login reports to listener.
        mInitPresenter.start();//初始化权限监听，开启任务

        LogUtils.e("init over ");


    }

    /**
     * 账号切换
     *
     * @param activity
     * @param type
     * @param listener
     */
    public void switchAccount(Activity activity, String type, BaseListener listener) {

        // Every switch call gets a new repository and presenter, which reuse the handlers and
        // plugins created by initLogin.
        TaskLocalRepository localRepository = new TaskLocalRepository(activity);
        TaskRemoteRepository remoteRepository = new TaskRemoteRepository(activity);
        TaskRepository repository = new TaskRepository(activity, localRepository, remoteRepository);

        mSwitchPresenter = new XianyuSwitchPresenter(activity, repository, listener, mFaceBookSignInHandler, mGoogleSignInHandler);

        mSwitchPresenter.setPlugins(mFaceBookSignIn, mGoogleSignIn);

        mSwitchPresenter.setType(type);

        mSwitchPresenter.start();
    }

    public void setLanguage(Activity activity, String language) {

        TaskLocalRepository localRepository = new TaskLocalRepository(activity);
        // A null language is ignored and the stored value stays. Once a non-empty value is stored,
        // initLanguage keeps it.
        if (language != null) {
            localRepository.put(Common.CommonKey.LANGUAGE, language);
        }
    }

    //    从缓存中初始化语言
    private void initLanguage(Activity activity) {

        TaskLocalRepository localRepository = new TaskLocalRepository(activity);
        String language = localRepository.get(Common.CommonKey.LANGUAGE);
        // A stored non-empty language always wins, and the device locale is used only when nothing
        // is stored.
        if (!"".equals(language) && language != null) {
            return;
        } else {
            Locale locale = Locale.getDefault();
            language = locale.getLanguage();
            String country = locale.getCountry();
            // Country decides first and language code second. Example: zh-TW or zh-HK stores
            // "zh_HK", zh-CN stores "zh", and en-US stores "en".
            if (country.equals("TW") || country.equals("HK")) {
                localRepository.put(Common.CommonKey.LANGUAGE, "zh_HK");
            } else if (country.equals("CN")) {
                localRepository.put(Common.CommonKey.LANGUAGE, "zh");
            } else {
                localRepository.put(Common.CommonKey.LANGUAGE, language);
            }
        }
    }

    public void logOut() {

        // Logout only acts when ads are enabled, and it uses the activity stored by initLogin
        // rather than a parameter.
        if (BaseApplication.isNeedGoogleAd) {
            TaskLocalRepository localRepository = new TaskLocalRepository(activity);
            localRepository.logoutUser(activity.getPackageName());
        }

    }

    public void bindAccount(Activity activity, String type, BaseListener listener) {

        // A missing listener throws before any repository or presenter is built.
        if (listener == null) {
            throw new NullPointerException("callback is null");
        }

        TaskLocalRepository localRepository = new TaskLocalRepository(activity);
        TaskRemoteRepository remoteRepository = new TaskRemoteRepository(activity);
        TaskRepository repository = new TaskRepository(activity, localRepository, remoteRepository);

        mBindPresenter = new XianyuBindPresenter(activity, repository, listener, mFaceBookSignInHandler, mGoogleSignInHandler);

        mBindPresenter.setType(type);

        mBindPresenter.setPlugins(mFaceBookSignIn, mGoogleSignIn);

        mBindPresenter.start();

    }

    /**
     * 打开个人中心activity
     *
     * @param activity
     */
    public void openUsercenter(Activity activity, BaseListener baseListener) {

        // With no stored user data this returns silently, and the listener is neither registered
        // nor called.
        if (UserInfo.getInstance().getUserInfo().isEmpty()) {
            return;
        }
        CallBackManager.getInstance().regist(baseListener);
        Intent intent = new Intent(activity, XianyuUserCenterActivity.class);
        activity.startActivity(intent);

    }

    /**
     * 登陆接口
     *
     * @param activity
     * @param baseListener
     */
    public void loginXianyuSDK(Activity activity, BaseListener baseListener) {
        boolean isBindGoogle = UserInfo.getInstance().isBindGoogle();
        boolean isBindFB = UserInfo.getInstance().isBindFacebook();
        LogUtils.e("XianyuSDK isBindGoogle " + isBindGoogle + " isBindFb : " + isBindFB);

        // Once set to true, this flag sends every later login straight to the token check below,
        // even for an account with no Google or Facebook binding.
        boolean isFirstLogin = SharePrefUtil.getBoolean(activity, Common.CommonKey.IS_FIRST_LOGIN);
        // The bind screen opens only when the user map is empty or neither Google nor Facebook is
        // bound, and only while the first-login flag is not true. The listener is registered for
        // that screen, and the method returns without calling it.
        if (UserInfo.getInstance().getUserInfo().isEmpty() || UserInfo.getInstance().getUserInfo() == null || (!isBindGoogle && !isBindFB)) {

            if (!isFirstLogin) {

                //第一次登陆 打开绑定账户页面
                CallBackManager.getInstance().regist(baseListener);
                Intent intent = new Intent(activity, XianyuLoginActivity.class);
                activity.startActivity(intent);
                SharePrefUtil.saveBoolean(activity, Common.CommonKey.IS_FIRST_LOGIN, true);
                return;
            }
        }

        //不是第一次登陆 直接登录
        String uid = UserInfo.getInstance().getUserInfo().get("member_id");
        String cpToken = UserInfo.getInstance().getUserInfo().get("app_token");

        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(cpToken)) {
            baseListener.onSuccess();
        } else {
            String loginInfoMsgFailed = activity.getResources().getString(ResourceUtil.getStringId(activity, "login_info_msg_failed"));
            baseListener.onFail(loginInfoMsgFailed);
        }

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwards to the presenter created by init.
        mInitPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.e("XianyuSDK  requestCode " + requestCode);
        // Any exception thrown by a handler is printed and otherwise dropped, so the caller never
        // sees it.
        try {
            //init 授权请求
            if (requestCode == XianyuSDK.REQUEST_PERMISSION_CODE) {
                mInitPresenter.onActivityResult(requestCode, resultCode, data);
            }
            //google绑定、登录、切换请求
            else if (requestCode == REQUEST_GOOGLE_CODE) {
                mGoogleSignIn.handleResult(requestCode, resultCode, data);
            }
            //pay请求
            else if (requestCode == AndroidPayHelper.RC_REQUEST) {
                // The pay presenter exists only after pay or initPay has been called; before that,
                // pay results are dropped.
                if (mPayPresenter != null) {
                    mPayPresenter.onActivityResult(requestCode, resultCode, data);
                }
            }  //fb绑定、登录、切换请求
            else {
                // Every code not matched above is handed to the Facebook plugin.
                mFaceBookSignIn.handleResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置横竖屏
     * PORT 1
     * LAND 6
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        // The value is saved only once an activity is known; otherwise init saves it later.
        if (activity != null) {
            SharePrefUtil.saveInt(activity, Common.CommonKey.ORIENTATION, this.orientation);
        }
    }

    /**
     * 支付
     *
     * @param activity
     * @param payInfo
     * @param listener
     */
    public void pay(Activity activity, PayInfo payInfo, BaseListener.XianyuPayListener listener) {
        // Every pay call builds a new repository and presenter, replacing any earlier pay
        // presenter.
        TaskLocalRepository localRepository = new TaskLocalRepository(activity);
        TaskRemoteRepository remoteRepository = new TaskRemoteRepository(activity);
        TaskRepository repository = new TaskRepository(activity, localRepository, remoteRepository);
        mPayPresenter = new XianyuPayPresenter(activity, repository, listener);
        mPayPresenter.setPayInfo(payInfo);
        mPayPresenter.start();
    }


    public void initPay(Activity activity, BaseListener.XianyuPayListener listener) {

        TaskLocalRepository localRepository = new TaskLocalRepository(activity);
        TaskRemoteRepository remoteRepository = new TaskRemoteRepository(activity);
        TaskRepository repository = new TaskRepository(activity, localRepository, remoteRepository);
        // Assigned before the stored-order check, so mPayPresenter is non-null for activity
        // results and onDestroy even when no order is stored.
        mPayPresenter = new XianyuPayPresenter(activity, repository, listener);


        // A non-empty stored string is deserialized back into a PayInfo and submitted again.
        String info = SharePrefUtil.getString(activity, Common.CommonKey.ORDER_INFO_RECEIPT);

        LogUtils.e("initPay");

        if (info != null && !"".equals(info)) {
            try {
                LogUtils.e("start initPay");
                PayInfo order = (PayInfo) FileUtil.deSerialization(info);
                // Both fields get the current time in milliseconds as a string. They come from two
                // separate calls, so their values can differ.
                order.setAppOrderID(System.currentTimeMillis() + "");
                order.setExtInfo(System.currentTimeMillis() + "");
                LogUtils.e("start initPay info " + order.getProductID());
                mPayPresenter = new XianyuPayPresenter(activity, repository, listener);
                mPayPresenter.setPayInfo(order);
                mPayPresenter.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns the shared UserInfo instance, the same object the login and user-center checks read.
     */
    public UserInfo getUserInfo() {

        return UserInfo.getInstance();

    }

    public void onCreate(Activity activity) {
    }

    public void onResume(Activity activity) {
        // Runs the language fallback again, which only fills in a value when none is stored.
        initLanguage(activity);
    }

    public void onDestroy() {
        // Clearing the map makes later loginXianyuSDK and openUsercenter calls treat the user as
        // absent.
        UserInfo.getInstance().getUserInfo().clear();
        if (mPayPresenter != null) {
            mPayPresenter.onDestroy();
        }
    }

    public void initLogin(Activity activity) {

        // This activity is kept and later used for logout, orientation saving and showing share
        // dialogs.
        this.activity = activity;
        shareDialog = new ShareDialog(activity);

        initLanguage(activity);

        //FB初始化 CallbackManager
        mCallbackManager = CallbackManager.Factory.create();
        //CallbackManager，注册回调回调函数FaceBookSignInHandler，初始化FaceBookSignIn插件
        mFaceBookSignInHandler = new FaceBookSignInHandler();
        mFaceBookSignIn = new FaceBookSignIn.Builder(activity).setCallbackManager(mCallbackManager).setHandler(mFaceBookSignInHandler).build();

        //Google初始化GoogleSignIn
        mGoogleSignInHandler = new GoogleSignInHandler();
        // A new handler and plugin replace any created by an earlier initLogin call.
        mGoogleSignIn = new GoogleSignIn.Builder(activity).setHandler(mGoogleSignInHandler).build();

    }


    public void fbShareLink(String url, BaseListener.XianyuShareListener shareListener) {

        //1.构造分享内容
        ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();

        shareCallback(shareListener, linkContent);

    }

    /**
     * Shows the dialog for the given content with the stored activity, then registers the result
     * callback on the dialog created in initLogin through the shared callback manager. Success and
     * cancel go to the listener only if it is non-null, an error passes its message to onFail, and
     * any exception while showing or registering is only printed.
     */
    private void shareCallback(final BaseListener.XianyuShareListener shareListener, ShareContent shareContent) {

        try {
            //3.显示分享对话框
            ShareDialog.show(activity, shareContent);

            //4.注册回调
            shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    if (shareListener != null) {
                        shareListener.onSuccess();
                    }
                }

                @Override
                public void onCancel() {
                    if (shareListener != null) {
                        shareListener.onCancel();
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    if (shareListener != null) {
                        String msg = error.getMessage();
                        shareListener.onFail(msg);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();

        }


    }


    public void fbShareLink(String url, String hashTag, BaseListener.XianyuShareListener shareListener) {

        //1.构造分享内容
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag(hashTag).build()).build();

        shareCallback(shareListener, linkContent);
    }


    public void fbSharePhoto(Bitmap bitmap, BaseListener.XianyuShareListener shareListener) {

        //1.构造封面图
        SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bitmap).build();

        //2.构造分享内容
        SharePhotoContent shareLinkContent = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();

        shareCallback(shareListener, shareLinkContent);

    }

    public void fbSharePhoto(Bitmap bitmap, String hashTag, BaseListener.XianyuShareListener shareListener) {

        //1.构造封面图
        SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bitmap).build();

        //2.构造分享内容
        SharePhotoContent shareLinkContent = new SharePhotoContent.Builder()
                .addPhoto(sharePhoto)
                .setShareHashtag(new ShareHashtag.Builder().setHashtag(hashTag).build())
                .build();

        shareCallback(shareListener, shareLinkContent);

    }


    public void fbShareVideo(String path, BaseListener.XianyuShareListener shareListener) {

        //1.构造视频内容
        Uri videoFileUrl = Uri.fromFile(new File(path));
        ShareVideo shareVideo = new ShareVideo.Builder().setLocalUrl(videoFileUrl).build();

        //2.构造连接英容
        ShareVideoContent shareVideoContent = new ShareVideoContent.Builder().setVideo(shareVideo).build();

        shareCallback(shareListener, shareVideoContent);

    }

    public void fbShareVideo(String path, String hashTag, BaseListener.XianyuShareListener shareListener) {

        //1.构造视频内容
        Uri videoFileUrl = Uri.fromFile(new File(path));
        ShareVideo shareVideo = new ShareVideo.Builder().setLocalUrl(videoFileUrl).build();

        //2.构造连接英容
        ShareVideoContent shareVideoContent = new ShareVideoContent.Builder()
                .setVideo(shareVideo)
                .setShareHashtag(
                        new ShareHashtag.Builder().setHashtag(hashTag).build()
                )
                .build();

        shareCallback(shareListener, shareVideoContent);

    }

    public void fbShareMedia(List<Bitmap> bitmaps, List<String> paths, BaseListener.XianyuShareListener shareListener) {

        //1.构造图片和视频内容
        List<ShareMedia> shareMediaList = new ArrayList<>();
        // Photos are added first and videos after, each in list order. A null or empty list simply
        // contributes nothing. Example: two bitmaps and one path give a three-item list, photo,
        // photo, video.
        if (bitmaps != null && bitmaps.size() > 0) {

            for (Bitmap bitmap : bitmaps) {
                SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bitmap).build();
                shareMediaList.add(sharePhoto);
            }
        }

        if (paths != null && paths.size() > 0) {
            for (String path : paths) {
                Uri videoFileUrl = Uri.fromFile(new File(path));
                ShareMedia shareMedia = new ShareVideo.Builder().setLocalUrl(videoFileUrl).build();
                shareMediaList.add(shareMedia);
            }
        }

        //2.构造连接英容
        ShareMediaContent shareMediaContent = new ShareMediaContent.Builder().addMedia(shareMediaList).build();

        shareCallback(shareListener, shareMediaContent);

    }


    public void fbShareMedia(List<Bitmap> bitmaps, List<String> paths, String hashTag, BaseListener.XianyuShareListener shareListener) {

        //1.构造图片和视频内容
        List<ShareMedia> shareMediaList = new ArrayList<>();
        // Builds the list in the same photos-then-videos order as the version without a hashtag.
        if (bitmaps != null && bitmaps.size() > 0) {

            for (Bitmap bitmap : bitmaps) {
                SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bitmap).build();
                shareMediaList.add(sharePhoto);
            }
        }

        if (paths != null && paths.size() > 0) {
            for (String path : paths) {
                Uri videoFileUrl = Uri.fromFile(new File(path));
                ShareMedia shareMedia = new ShareVideo.Builder().setLocalUrl(videoFileUrl).build();
                shareMediaList.add(shareMedia);
            }
        }

        //2.构造连接英容
        ShareMediaContent shareMediaContent = new ShareMediaContent.Builder()
                .addMedia(shareMediaList)
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag(hashTag)
                        .build())
                .build();

        shareCallback(shareListener, shareMediaContent);


    }

}
