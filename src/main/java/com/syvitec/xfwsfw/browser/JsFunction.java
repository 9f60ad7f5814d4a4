/*
 * Collects the string names under which the page can call native features, the parameter keys and
 * value strings those calls use, and a list of every method name. The list is filled once in a
 * static block when the class first loads, in the order the constants are added. It holds plain
 * strings, so names that share a value appear in it more than once, and the parameter keys and
 * values are not part of it.
 */
package com.syvitec.xfwsfw.browser;

import java.util.ArrayList;
import java.util.List;

/**
 * 描 述 :
 * native和html5 js交互方法: 所有方法名
 *                         所有参数 <br>
 * <br>
 */
public class JsFunction {
    /**
     * 系统打电话操作方法名
     */
    public static final String MAKE_CALL = "makeCallToNumber";
    /**
     * 系统编写短信操作方法名
     */
    public static final String SEND_SMS = "sendSmsToNumber";
    /**
     * 系统打开照相机操作方法名
     */
    public static final String OPEN_CAMERA = "openCamera";
    /**
     * 系统打开相册操作方法名
     */
    public static final String OPEN_ALBUM = "openAlbum";
    /**
     * 系统打视频操作方法名
     */
    public static final String OPEN_VIDEO = "openVideo";
    /**
     * 系统打开文件操作方法名
     */
    public static final String OPEN_FILE = "openFile";
    /**
     * 退出应用操作方法名
     */
    public static final String EXIT_WEBAPP = "exitWebApp";
    /**
     * 显示导航条操作方法名
     */
    public static final String SHOW_BAR = "showBar";
    /**
     * 设置状态栏颜色操作方法名
     */
    public static final String SET_BAR_COLOR = "setBarColor";

    /**
     * 设置Activity标题
     */
    public static final String SET_WEB_TITLE = "setWebTitle";

    /**
     * 主页导航
     */
    public static final String MAIN_BAR = "mainbar";
    /**
     * 设置APP返回URL地址
     */
    public static final String MAIN_BAR_RE = "mainbarRe";
    /**
     * Deprecated, yet still registered in jsFunctionNames below, so callers that pass it keep
     * matching.
     */
    @Deprecated
    public static final String OPEN_CONTACT = "openContact";
    /**
     * Registered beside the deprecated name above.
     */
    public static final String OPEN_CONTACT_ITEM = "openContactItem";
    /**
     * 打开日期操作方法名
     */
    public static final String OPEN_DATE = "openDate";
    /**
     * 打开链接操作方法名
     */
    public static final String OPEN_URL = "openUrl";
    /**
     * 打开邮件操作方法名
     */
    public static final String OPEN_MAIL = "openMail";

    /**
     * 打开会话操作方法名
     */
    public static final String OPEN_CHAT_MESSAGE_ACTIVITY = "openDialog";
    /**
     * 打开退出会话窗口方法名
     */
    public static final String OPEN_DIALOG = "openDialog";
    /**
     * 设置GPS操作方法名
     */
    public static final String SET_GPS = "setGps";
    /**
     * 获取GPS操作方法名
     */
    public static final String GET_LOCATION = "getLocation";
    /**
     * 获取api列表操作方法名
     */
    @Deprecated
    public static final String GET_API_LIST = "apiList";
    /**
     * Deprecated but still registered below.
     */
    @Deprecated
    public static final String WEB_LOG = "webLog";

    /**
     * 扫二维码
     */
    public static final String SCAN_QR_CODE = "scanQRCode";

    /**
     * 设置navbar
     */
    public static final String SET_BAR = "setBar";
    /**
     * 打开APP
     */
    @Deprecated
    public static final String OPEN_WEB_APP = "openWebApp";

    /**
     * 分享内容至指定渠道
     */
    public static final String SHARE_TO = "shareTo";
    /**
     * 拍照或者从摄像头中选取一张
     */
    public static final String CHOOSE_IMAGE = "chooseImg";

    /**
     * 选取会话
     */
    public static final String SELECT_SESSION = "selectSession";

    /**
     * 获取当前语言版本
     */
    public static final String GET_LANGUAGE = "getLanguage";

    /**
     * 设置 native menu item
     */
    public static final String SET_NATIVE_MENU = "setNativeMenuItem";

    /**
     * 删除 native menu item
     */
    public static final String REMOVE_MENU_ITEM = "removeMenuItem";

    /**
     * 增加 menu item
     */
    public static final String ADD_MENU_ITEM = "addMenuItem";

    /**
     * 预览图片等文件
     */
    public static final String PREVIEW_IMAGE = "previewImg";

    /**
     * 启动地图导航
     */
    public static final String GEO_NAVIGATE = "geoNavigate";


    /**
     * Keys read from call arguments; several map to the same text, e.g. PARAM_DATE_TYPE and
     * PARAM_PICK_TYPE are both "type", so what that key means depends on which call carries it.
     */
    public static final String PARAM_CALL_NUMBER = "callNumber";
    public static final String PARAM_SMS_BODY = "body";
    public static final String PARAM_CONTACT_ID = "id"; // 联系人id参数
    public static final String PARAM_USER = "user";
    public static final String PARAM_URL = "url";
    public static final String PARAM_SESSION_ID = "sessionId";
    public static final String PARAM_SESSION_TYPE = "sessionType";
    /**
     * Value strings kept beside PARAM_SESSION_TYPE above.
     */
    public static final String VALUE_SESSION_TYPE_USER = "user";
    public static final String VALUE_SESSION_TYPE_CHATROOM = "chatroom";
    public static final String VALUE_SESSION_TYPE_LOCALCONTACT = "localContact";
    public static final String VALUE_SESSION_TYPE_PUBLICACCOUNT = "publicAccount";
    public static final String VALUE_SESSION_TYPE_VISITOR = "visitor";
    public static final String PARAM_TENEMENT_IDS = "tenementIds";
    public static final String PARAM_TENEMENT_ID = "tenementId";
    public static final String PARAM_HIDEMOREBTN = "hideMoreBtn";
    public static final String PARAM_MORETEXT = "moreText";
    public static final String PARAM_HIDDEN = "hidden";
    public static final String PARAM_HIDECLOSEBTN = "hideCloseBtn";
    public static final String PARAM_GOBACK_URL = "gobackUrl";
    public static final String PARAM_LOG_TEXT = "text";
    public static final String PARAM_DATE_TYPE = "type";
    public static final String PARAM_DATE_DEFAULT = "default";
    public static final String PARAM_CENTER_TEXT = "centerText";
    public static final String PARAM_COLOR = "color";
    public static final String PARAM_MAIL = "email";
    public static final String PARAM_FLAG = "flag";
    public static final String PARAM_FORMAT = "format";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_PICK_TYPE = "type";
    /**
     * Value strings kept next to the two "type" keys; like all the values here they are matched as
     * exact text.
     */
    public static final String VALUE_TIME = "time";
    public static final String VALUE_DATE_TIME = "dateTime";
    public static final String VALUE_DATE = "date";
    public static final String VALUE_SINGLE = "single";
    public static final String VALUE_MULTIPLE = "multiple";


    /**
     * Further parameter keys; like those above they are plain strings and are not added to
     * jsFunctionNames.
     */
    public static final String PARAM_RECENTCONTACTS = "recentContacts";
    public static final String PARAM_SELECTED = "selected";
    public static final String PARAM_UNSELECT = "unselect";
    public static final String PARAM_ONLY_SHOW_ITEMS = "onlyShowItems";  // 指定显示的项目
    public static final String PARAM_ITEMS = "items";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_SHOW_MODE ="showMode";

    public static final String PARAM_LEFT ="left";

    public static final String RPC = "rpc";

    /**
     * Public and mutable, so any class can add or remove entries; its contents come from the
     * static block below.
     */
    public static final List<String> jsFunctionNames = new ArrayList<>();

    static {
        // Runs once on class initialization, so the list is complete before any other code can
        // read it.
        jsFunctionNames.add(MAKE_CALL);
        jsFunctionNames.add(SEND_SMS);
        jsFunctionNames.add(OPEN_CAMERA);
        jsFunctionNames.add(OPEN_ALBUM);
        jsFunctionNames.add(OPEN_VIDEO);
        jsFunctionNames.add(OPEN_FILE);
        jsFunctionNames.add(EXIT_WEBAPP);
        jsFunctionNames.add(SHOW_BAR);
        jsFunctionNames.add(SET_BAR_COLOR);
        jsFunctionNames.add(SET_WEB_TITLE);
        jsFunctionNames.add(MAIN_BAR);
        jsFunctionNames.add(MAIN_BAR_RE);
        // Deprecated names are still added, here and further down.
        jsFunctionNames.add(OPEN_CONTACT);
        jsFunctionNames.add(OPEN_CONTACT_ITEM);
        jsFunctionNames.add(OPEN_DATE);
        jsFunctionNames.add(OPEN_URL);
        jsFunctionNames.add(OPEN_MAIL);
        // This constant and OPEN_DIALOG both hold "openDialog", so that string is added twice.
        jsFunctionNames.add(OPEN_CHAT_MESSAGE_ACTIVITY);
        jsFunctionNames.add(SET_GPS);
        jsFunctionNames.add(GET_LOCATION);
        jsFunctionNames.add(GET_API_LIST);
        jsFunctionNames.add(WEB_LOG);
        jsFunctionNames.add(SET_BAR);
        jsFunctionNames.add(SCAN_QR_CODE);
        jsFunctionNames.add(OPEN_DIALOG);
        jsFunctionNames.add(OPEN_WEB_APP);
        // Qualifying with the class name changes nothing inside the class itself.
        jsFunctionNames.add(JsFunction.SHARE_TO);
        jsFunctionNames.add(JsFunction.CHOOSE_IMAGE);
        jsFunctionNames.add(JsFunction.SELECT_SESSION);
        jsFunctionNames.add(JsFunction.GET_LANGUAGE);
        jsFunctionNames.add(JsFunction.SET_NATIVE_MENU);
        jsFunctionNames.add(JsFunction.REMOVE_MENU_ITEM);
        jsFunctionNames.add(JsFunction.ADD_MENU_ITEM);
        jsFunctionNames.add(JsFunction.PREVIEW_IMAGE);
        jsFunctionNames.add(JsFunction.GEO_NAVIGATE);
        // RPC is added last.
        jsFunctionNames.add(JsFunction.RPC);
    }
}
