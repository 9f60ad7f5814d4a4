/*
 * Identifies the device from Build fields. isOs compares a maker name with Build.MANUFACTURER,
 * ignoring case. Each model check tests Build.MODEL against its own group of model-code constants
 * and returns false for an empty model. isCurvedDisplay and isWaterDropDisplay combine those
 * groups into screen-shape answers.
 */
package com.syvitec.xfwsfw.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public class OSUtils {
    /**
     * Lowercase maker names for isOs; because it ignores case, they match however the build
     * capitalises the manufacturer.
     */
    public static final String HUAWEI = "huawei";
    public static final String MEIZU = "meizu";
    public static final String XIAOMI = "xiaomi";

    /**
     * Model codes in groups, each group matched by one of the model check methods below.
     */
    public static final String MATE_30_1 = "LIO-AL00";
    public static final String MATE_30_2 = "TAS-AL00";
    public static final String MATE_30_3 = "LIO-AN00";

    public static final String P20_1 = "EML-TL00";
    public static final String P20_2 = "EML-TL01";
    public static final String P20_3 = "EML-AL01";
    public static final String P20_4 = "EML-AL00";

    public static final String P30_1 = "ELE-TL00";
    public static final String P30_2 = "ELE-TL01";
    public static final String P30_3 = "ELE-AL01";
    public static final String P30_4 = "ELE-AL00";

    public static final String OPPO_R15_1 = "PAAT00";
    public static final String OPPO_R15_2 = "PAAM00";

    /**
     * 判断手机制造商是否为指定厂商
     */
    public static boolean isOs(String os){
        if (os.equalsIgnoreCase(Build.MANUFACTURER)){
            return true;
        }
        return false;
    }

    /**
     * 系统型号
     * model
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * 安卓系统品牌
     *
     * @return 手机品牌
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }


    private void showSystemParameter() {
        Log.e("系统参数：", "手机厂商：" + getDeviceBrand());
        Log.e("系统参数：", "手机型号：" + getSystemModel());
    }

    /**
     * 是否是华为mate30
     * @return true if it is mate30
     */
    public static boolean isMate30() {
        String model = getSystemModel();
        if (TextUtils.isEmpty(model)) {
            return false;
        }

        // A switch on a String compares with equals, so a model code that differs only in letter
        // case does not match.
        switch (model) {
            case MATE_30_1:
            case MATE_30_2:
            case MATE_30_3:
                return true;
        }

        return false;
    }

    /**
     * 是否是华为p20
     * @return true if it is p20
     */
    public static boolean isP20() {
        String model = getSystemModel();
        if (TextUtils.isEmpty(model)) {
            return false;
        }
        switch (model) {
            case P20_1:
            case P20_2:
            case P20_3:
            case P20_4:
                return true;
        }
        return false;
    }

    /**
     * 是否是欧珀 r15
     * @return true if it is r15
     */
    public static boolean isOppoR15() {
        String model = getSystemModel();
        if (TextUtils.isEmpty(model)) {
            return false;
        }
        switch (model) {
            case OPPO_R15_1:
            case OPPO_R15_2:
                return true;
        }
        return false;
    }

    /**
     * 是否是华为 p30
     * @return true if it is p30
     */
    public static boolean isP30() {
        String model = getSystemModel();
        if (TextUtils.isEmpty(model)) {
            return false;
        }

        switch (model) {
            case P30_1:
            case P30_2:
            case P30_3:
            case P30_4:
                return true;
        }

        return false;
    }


    /**
     *
     * 是否是曲面屏
     */
    public static boolean isCurvedDisplay() {
        // Only the model codes checked by isMate30 count as curved.
        return isMate30() ;
    }


    /**
     *
     * 是否是水滴屏
     */
    public static boolean isWaterDropDisplay() {
        // True when the model is in any of these three groups; the group checked by isP30 is not
        // part of this test.
        return isMate30() || isP20() || isOppoR15();
    }


}
