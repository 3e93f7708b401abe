/*
 * Talks to the sync server in two steps. getServiceJsonInfo posts the robot model, language and
 * media version to the version-compare endpoint after several guards. It then records the returned
 * file name, saves the JSON if the response carries it or falls back to getServiceUpdateInfo, and
 * opens the sync dialog for any files to download. getServiceUpdateInfo posts the same fields to
 * the JSON endpoint, saves the result, and reports the resulting file path or an error to an
 * optional listener.
 */
package com.dalmelia.apdemo.sri.util;

import android.content.Context;
import android.text.TextUtils;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.sri.ApiUtils.ApiConstantPath;
import com.dalmelia.apdemo.sri.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.sri.domain.RobotJsonInfo;
import com.dalmelia.apdemo.sri.domain.RobotUpdateInfo;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.example.mylibrary.utils.FileUtils;
import com.example.mylibrary.utils.JsonUtil;
import com.example.mylibrary.utils.OkHttpStopCallback;
import com.example.mylibrary.utils.OkHttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class ServiceUtils {

    /**
     * 获取json信息--根据语言和型号请求返回最新的版本
     */
    public static void getServiceJsonInfo(final Context context) {
        // Guards run in this order: sync enabled, a known media version with updates allowed, a
        // supported model, and firmware not below that model's minimum. Any failure logs and
        // returns without sending a request.
        if (!GlobalConfig.IS_OPEN_FILE_SYNC) {
            // 关闭同步功能
            LogMgr.d("--同步-同步功能关闭-->"+ GlobalConfig.IS_OPEN_FILE_SYNC);
            return;
        }

        int typeNumber = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
        String robotName = RobotEnum.getRobotType(typeNumber).getName();
        String version = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(context);
        String robotVersion = ScanQRAsyncTask.getAsyncTask().getConnectedBrainDVersion();

        if (version == null || !ActivityConfigs.isUpdateSyncFile) {
            // 不更新文件
            LogMgr.d("--同步-不更新文件-->"+ActivityConfigs.isUpdateSyncFile);
            return;
        }
        if (!ServiceCtrl.isSupportRobot(robotName)) {
            LogMgr.d("同步功能不支持该机器"+robotName);
            return;
        }
        if (!ServiceCtrl.isNeedGetService(robotName, robotVersion)) {
            LogMgr.d("同步功能 当前机器人版本无法同步"+robotVersion);
            return;
        }
        // M2_1 is requested under the M1_1 name, so both models use the same server JSON.
        if (robotName.equals(RobotEnum.M2_1.getName())) {
            robotName = RobotEnum.M1_1.getName();
        }

        Map<String, String> param = new HashMap<String, String>();

        String lang = ServiceCtrl.getLang(context);
        robotName = robotName.toLowerCase();

        param.put("model", robotName);
        param.put("lang", lang);
        param.put("version", version);
        // A media version of 0 sets the local file name with version 1 before the request, so
        // language cn gives a name ending in _cn_1.
        if (version != null) {
            if (Integer.parseInt(version) == 0) {
                DownLoadPath.setJsonFileName(context, robotName.toLowerCase(), lang.toLowerCase(), "" + 1);
            }
        }

        OkHttpStopCallback<RobotJsonInfo> okHttpCallback = new OkHttpStopCallback<RobotJsonInfo>() {
            @Override
            public void onSuccess(Response response, RobotJsonInfo robotJsonInfo) {
                LogMgr.d("--sync--http-post->" + JsonUtil.toJson(robotJsonInfo));

                // The file name is updated from the response's model, language and ver_name before
                // the JSON is saved.
                if (robotJsonInfo!=null){
                    //获取json 版本
                    DownLoadPath.setJsonFileName(context,
                            robotJsonInfo.getModel()
                            , robotJsonInfo.getLang()
                            , "" + robotJsonInfo.getVer_name());


                    /**
                     * 保存json
                     */
                    if (robotJsonInfo.getJson_data() !=null && !TextUtils.isEmpty(robotJsonInfo.getJson_data())){
                        JsonFileUtils.saveJsonFile(context,robotJsonInfo.getJson_data());
                    }else {
                        getServiceUpdateInfo(context,null);
                    }
                }

                // With code 1, the audio folder is created under the folder of the name just set,
                // and a non-empty sync list opens the dialog; any other code is logged as already
                // up to date.
                if (robotJsonInfo != null && robotJsonInfo.getCode() == 1) {
                    String audioPath = DownLoadPath.getDownLoadAudio(context);
                    FileUtils.mkdirs(audioPath);

                    List<String> urlList = robotJsonInfo.getSync_list();
                    if (urlList != null && urlList.size() > 0) {
                        ServiceCtrl.showSyncFragment(context, urlList);
                        return;
                    }
                } else {
                    LogMgr.d("已经是最新的json 版本了");
                }

            }

            @Override
            public void onFailure(Request request, Exception e) {
                // Both error callbacks only delegate to the base class.
                super.onFailure(request, e);
            }

            @Override
            public void onError(Response response, int errorCode, Exception e) {
                super.onError(response, errorCode, e);
            }
        };
        OkHttpUtils.getInstance().post(ApiConstantPath.stmContrastUrl, param, RobotJsonInfo.class, okHttpCallback);
    }

    /**
     * 获取json信息--根据语言和型号请求返回最新的版本
     */
    public static void getServiceUpdateInfo(final Context context, final GetJsonFileInterface getJsonFileInterface) {
        // Unlike getServiceJsonInfo, no guards run here, and the model is sent as the enum name
        // without lowercasing or the M2_1 mapping.
        final String lang = ServiceCtrl.getLang(context);
        String jsonVersion = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(context);
        int typeNumber = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
        String model = RobotEnum.getRobotType(typeNumber).getName();

        Map<String, String> param = new HashMap<String, String>();
        param.put("model", model);
        param.put("lang", lang);
        param.put("version", jsonVersion);

        OkHttpStopCallback<RobotUpdateInfo> okHttpCallback = new OkHttpStopCallback<RobotUpdateInfo>() {
            @Override
            public void onSuccess(Response response, RobotUpdateInfo robotUpdateInfo) {
                LogMgr.d("----http-post->" + JsonUtil.toJson(robotUpdateInfo));

                if (robotUpdateInfo != null) {
                    // The name is set before saving, so getJsonFile below builds the path from the
                    // response's model, language and version, for example FILE_SYNC +
                    // m1_cn_3/m1_cn_3.json.
                    DownLoadPath.setJsonFileName(context
                            , robotUpdateInfo.getModel()//品号
                            , robotUpdateInfo.getLang()//语言
                            , "" + robotUpdateInfo.getVersion());//版本号

                    //把json数据 保存至文件
                    JsonFileUtils.saveJsonFile(context, robotUpdateInfo.getJson_data());

                    if (getJsonFileInterface != null) {
                        getJsonFileInterface.onSuccess(DownLoadPath.getJsonFile(context));
                    }
                } else {
                    // A null body and both HTTP error callbacks all reach the listener's
                    // onFailure, with either a fixed message or the exception's message.
                    if (getJsonFileInterface != null) {
                        getJsonFileInterface.onFailure("未获取到json数据");
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                super.onFailure(request, e);
                if (getJsonFileInterface != null) {
                    getJsonFileInterface.onFailure(e.getMessage());
                }
            }

            @Override
            public void onError(Response response, int errorCode, Exception e) {
                super.onError(response, errorCode, e);
                if (getJsonFileInterface != null) {
                    getJsonFileInterface.onFailure(e.getMessage());
                }
            }
        };
        OkHttpUtils.getInstance().post(ApiConstantPath.stmUpdateUrl, param, RobotUpdateInfo.class, okHttpCallback);
    }
}
