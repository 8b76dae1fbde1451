/*
 * Maps short endpoint keys to relative REST paths and builds full request URLs from them,
 * alongside string constants naming server-side exception classes. A static initializer fills the
 * shared map once when the class is loaded, so getUrl can be used from the first call on. getUrl
 * puts one of two base URLs in front of the path, each overridable through a JVM system property,
 * and picks the update host only for the APK download key.
 */
package com.calrilia.app.mgb.consts;

import java.util.HashMap;
import java.util.Map;

public class NetConsts {
    /**
     * Held as plain strings, so the client can refer to these server and framework exception types
     * without any of those classes on its classpath.
     */
    public static final String REST_CLIENT_EXCEPTION="org.springframework.web.client.RestClientException";
    public static final String REDIS_CONNECTION_EXCEPTION ="org.springframework.data.redis.RedisConnectionFailureException";
    public static final String RETRY_EXCEPTION="org.springframework.retry.RetryException";
    public static final String HTTP_CLIENT_ERROR_EXCEPTION="org.springframework.web.client.HttpClientErrorException";
    public static final String HTTP_SERVER_ERROR_EXCEPTION="org.springframework.web.client.HttpServerErrorException";
    public static final String AUTH_EXCEPTION="com.calrilia.framework.core.exception.AuthException";
    public static final String TOKEN_INVALID_EXCEPTION="com.calrilia.framework.app.zuul.core.exception.TokenInvalidException";
    public static final String METHOD_ARGUMENT_NOT_VALID_EXCEPTION="org.springframework.web.bind.MethodArgumentNotValidException";
    public static final String PARAMETER_VALID_EXCEPTION="com.calrilia.framework.core.exception.ParameterValidException";
    public static final String PERMISSION_EXCEPTION="com.calrilia.framework.core.exception.PermissionException";
    public static final String ILLEGAL_STATE_EXCEPTION="java.lang.IllegalStateException";
    /**
     * Unlike the other constants this is a piece of message text, not a class name.
     */
    public static final String ILLEGAL_STATE_EXCEPTION_NO_INSTANCES_AVAILABLE_FOR_MESSAGE="No instances available for";
    public static final String HYSTRIX_RUNTIME_EXCEPTION="com.netflix.hystrix.exception.HystrixRuntimeException";

    /**
     * Both defaults end in a slash because getUrl appends the relative path directly, with no
     * separator of its own.
     */
    private static final String URL = "https://app.example/tozuul/udp/";
    private static final String UPDATE_URL = "https://app.example:91/";
    /**
     * Filled only by initBase during class initialization; nothing else in this class writes to
     * it.
     */
    private static Map<String, String> map = new HashMap<>();

    /**
     * The base is read from the system property on every call, so setting mgb.url or
     * mgb.update.url at runtime changes every later URL. Example: key "login" with no property set
     * yields URL followed by "zuul/company/login".
     */
    public static String getUrl(String key){
        // A null key throws NullPointerException here. An unknown key is not rejected: map.get
        // returns null and the concatenation yields the base followed by the text "null".
        if(key.equals("getAndroidAPK")){
            return System.getProperty("mgb.update.url", UPDATE_URL) + map.get(key);
        }else {
            return System.getProperty("mgb.url", URL) + map.get(key);
        }
    }

    static {
        // Must stay below the map field declaration: static initializers run in textual order, and
        // map would still be null here otherwise.
        initBase();
    }

    /**
     * All keys are distinct, so no put overwrites an earlier one; a repeated key would silently
     * replace its first path.
     */
    private static void initBase(){
        // Paths have no leading slash, which matches the trailing slash on both base URLs.
        map.put("login", "zuul/company/login");
        map.put("logout", "zuul/company/logout");
        map.put("loginAutoWX", "zuul/company/loginAutoWX");
        map.put("loginBindWX", "zuul/company/loginBindWX");

        // Relative to the update host, because getUrl special-cases this exact key.
        map.put("getAndroidAPK", "service/phone/getAndroidAPK");
        map.put("modifyPasswordForWX", "hgb/service/sysUserExt/modifyPasswordForWX"); //修改密码
        map.put("getUserUpdateForWX", "hgb/service/sysUserExt/getUserUpdateForWX"); //用户信息修改控制器(用户)
        map.put("wangjimimaForWX", "hgb/service/sysUserExt/wangjimimaForWX"); //发送修改密码短信
        map.put("updateForWX", "hgb/service/sysUserExt/updateForWX");   //个人信息修改
        // Some paths already carry a query string, with the Chinese values stored unencoded; a
        // caller adding parameters to these must append with & rather than ?.
        map.put("getMxForWXPer", "hgb/service/rwXieyi/getMxForWX?typeName=个人"); //服务协议（个人即typeName）
        map.put("getMxForWXEnterprise", "hgb/service/rwXieyi/getMxForWX?typeName=公司"); //服务协议（公司即typeName）
        map.put("uploadToFastDFSForWX", "hgb/service/sysUserExt/uploadToFastDFSForWX"); //图片上传
        map.put("registerForWX", "hgb/service/sysUserExt/registerForWX");   //用户注册
        map.put("registerEnterprise", "hgb/service/sysOrgExt/register");    //企业用户注册
        map.put("getImgArrayForWx", "hgb/service/hgbComm/getImgArrayForWx");    //轮播图


        map.put("getZuixinFabuzhongRwListForWX", "hgb/service/rwTask/getZuixinFabuzhongRwListForWX");   //项目任务列表

        map.put("getShouyeRwNoticeListForWX", "hgb/service/rwNotice/getShouyeRwNoticeListForWX");   //通知任务（个人版的）
        map.put("getFirstRwNoticeForWXIntroduction", "hgb/service/rwNotice/getFirstRwNoticeForWX?search_columnName=简介");  //项目简介
        map.put("getFirstRwNoticeForWXkf", "hgb/service/rwNotice/getFirstRwNoticeForWX?search_columnName=客服"); //关于我们图片
        map.put("getRwNoticeForWX", "hgb/service/rwNotice/getRwNoticeForWX");   //条一条咨询数据
        map.put("getZixunSearchForWX", "hgb/service/rwNotice/getZixunSearchForWX"); //条件查询咨询任务

        map.put("getApplyRwListForWX", "hgb/service/rwTaskApply/getApplyRwListForWX");  //已接项目

        map.put("saveTaskZhanshiImgForWX", "hgb/service/rwTaskProcess/saveTaskZhanshiImgForWX");    //展示流程照片
        map.put("uploadPicForWX", "hgb/service/sysOrgExt/uploadPicForWX");  //附加信息图片上传
        map.put("jiedanForWX", "hgb/service/rwTaskApply/jiedanForWX");  //我要接单

        map.put("toubiaoClickForWX", "hgb/service/rwTaskTouBiao/toubiaoClickForWX");    //我要投标
        map.put("toubiaoSubmitForWX", "hgb/service/rwTaskTouBiao/toubiaoSubmitForWX");  //投标提交

        map.put("getYiJiedanAndLishiRwListForWX", "hgb/service/rwTaskProcess/getYiJiedanAndLishiRwListForWX");  //历史项目

        //招聘模块
        map.put("getZhiweiListForWX", "hgb/service/zpZhiwei/getZhiweiListForWX");   //获取可投递职位
        map.put("getZpZhiweixiangqingForWX", "hgb/service/zpZhiwei/getZpZhiweixiangqingForWX"); //职位详细信息
        map.put("touajianliForWX", "hgb/service/zpTjl/touajianliForWX");    //我要投简历
        map.put("getYitouzhiweiListForWX", "hgb/service/zpZhiwei/getYitouzhiweiListForWX"); //已投简历
        map.put("getByUserIdForWX", "hgb/service/zpJianli/getByUserIdForWX"); //个人信息
        map.put("getByIdForWX", "hgb/service/zpJianli/getByIdForWX"); //个人信息（主要id获取本人）
        map.put("addZpJianliForWX", "hgb/service/zpJianli/addZpJianliForWX"); //保存个人信息
        map.put("updateZpJianliForWX", "hgb/service/zpJianli/updateZpJianliForWX"); //修改个人信息
        map.put("getGzjlByUserIdForWX", "hgb/service/zpJianliGzjl/getGzjlByUserIdForWX");   //工作简历
        map.put("saveZpJianliGzjlForWX", "hgb/service/zpJianliGzjl/saveZpJianliGzjlForWX");   //保存工作简历
        map.put("getGzjlByIdForWX", "hgb/service/zpJianliGzjl/getGzjlByIdForWX"); //根据id获取工作经历
        map.put("deleteGzjlForWX", "hgb/service/zpJianliGzjl/deleteGzjlForWX"); //删除工作经历
        map.put("getJyjlByJianliIdForWX", "hgb/service/zpJianliJyjl/getJyjlByJianliIdForWX"); //教育经历
        map.put("saveZpJianliJyjlForWX", "hgb/service/zpJianliJyjl/saveZpJianliJyjlForWX"); //保存教育经历
        map.put("getJyjlByIdForWX", "hgb/service/zpJianliJyjl/getJyjlByIdForWX"); //id获取教育经历
        map.put("deleteJyjlForWX", "hgb/service/zpJianliJyjl/deleteJyjlForWX"); //删除教育经历
        // Key spellings differ in case (ForWx here, ForWX elsewhere), and HashMap lookup is
        // case-sensitive, so callers must use the exact spelling.
        map.put("getXmjlByJianliIdForWx", "hgb/service/zpJianliXmjl/getXmjlByJianliIdForWx");   //项目简历列表
        map.put("saveZpJianliXmjlForWX", "hgb/service/zpJianliXmjl/saveZpJianliXmjlForWX"); //项目经历修改或者保存
        map.put("getXmjlByIdForWX", "hgb/service/zpJianliXmjl/getXmjlByIdForWX"); //根据主键id 项目经历详情
        map.put("deleteXmjlForWX", "hgb/service/zpJianliXmjl/deleteXmjlForWX"); //项目简历删除
        map.put("getPxjlByJianLiIdForWX", "hgb/service/zpJianliPxjl/getPxjlByJianLiIdForWX");   //培训简历列表
        map.put("saveZpJianliPxjlForWX", "hgb/service/zpJianliPxjl/saveZpJianliPxjlForWX"); //培训经历新增或者修改
        map.put("getPxjlByIdForWX", "hgb/service/zpJianliPxjl/getPxjlByIdForWX"); //根据id获取培训经历
        map.put("deletePxjlForWX", "hgb/service/zpJianliPxjl/deletePxjlForWX"); //删除某一条培训经历
        map.put("getHdzslByJianliIdForWx", "hgb/service/zpJianliHdzs/getHdzslByJianliIdForWx");   //获得证书记录
        map.put("saveZpJianliHdzsForWX", "hgb/service/zpJianliHdzs/saveZpJianliHdzsForWX"); //新增或者修改证书记录
        map.put("getHdzsByIdForWX", "hgb/service/zpJianliHdzs/getHdzsByIdForWX"); //根据id获取证书记录
        map.put("deleteHdzsForWX", "hgb/service/zpJianliHdzs/deleteHdzsForWX"); //删除某一项证书记录
        map.put("uploadHdzsPicToFastDFS0ForWX", "hgb/service/zpJianliHdzs/uploadHdzsPicToFastDFS0ForWX"); //处理前端上传的图片到fastDfs
        //公用基础数据
        map.put("getListData", "hgb/service/sysEnumExt/getListData"); //获取小程序需要的各种枚举数据
        // This key and the next share the same list path and differ only in the fixed parentId
        // query value.
        map.put("getQwzwData", "hgb/service/sysEnum/list?parentId=3af74d48fa134c08a71a2131281eb386"); //期望职位
        map.put("getSshyData", "hgb/service/sysEnum/list?parentId=0c8b7ca7c11f491a9fddf32c3ad4a758"); //所属行业
        map.put("getShengAndShi", "hgb/service/sysDq/getShengAndShi");  //省市


        //毕业生微信小程序接口
        map.put("getAreaBilieById", "hgb/service/hbxYueGzb/getAreaBilieById");  //获取地区名称和比例
        // Keys in this group do not always equal the last path segment; for example
        // hbxYueGzbGetBaseCount maps to a path ending in getBaseCount.
        map.put("hbxYueGzbGetBaseCount","hgb/service/hbxYueGzb/getBaseCount"); //获取基准数
        map.put("hbxYjDzbGetAll","hgb/service/hbxYjDzb/getAll"); //学历对照表
        map.put("unifiedOrder","hgb/service/hbxCbDdxx/unifiedOrder"); //购买服务接口
        map.put("hbxGetDdxxForWX","hgb/service/hbxCbDdxx/getDdxxForWX"); //所有的服务订单信息
        map.put("hbxjfxqlist","hgb/service/hbxCbYjfqk/list"); //每个月缴费详情
        map.put("payUnifiedOrder","hgb/service/hbxCbDdxx/payUnifiedOrder"); //已经有订单号，进行微信支付


        //税务系统（电子税务局）
        map.put("getAreaRuleList","hgb/service/areaRule/getAreaRuleList"); //城市列表
        map.put("getTaxesMoney","hgb/service/payOrder/getTaxesMoney"); //缴纳税务
        map.put("payment","hgb/service/payOrder/payment"); //购买税务系统的时候获取订单
        map.put("getUserOrder","hgb/service/payOrder/getUserOrder"); //获取订单信息
    }

}
