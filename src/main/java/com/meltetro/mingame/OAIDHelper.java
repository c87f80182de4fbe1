/*
 * Gets the device OAID through the MSA SDK and reports it through Callback, or reports an empty
 * string on any failure. The SDK first needs its native library and a certificate. initEnvironment
 * loads the library, tries a PEM from the app's assets, and falls back to fetching one over HTTP.
 * It records success in isCertInit, so later calls go straight to the SDK. getOAID then
 * initializes the SDK with a five-second timeout and answers either from its supplier callback or
 * from its return code.
 */
package com.meltetro.mingame;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.pojo.IdSupplierImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class OAIDHelper {
    private static final String TAG = "OAIDHelper";
    /**
     * Set to true only after InitCert succeeds. A failed attempt leaves it false, so the next call
     * retries both the asset and the remote certificate.
     */
    private static boolean isCertInit = false;

    public interface Callback {
        void onResult(String value, String msg);
    }

    public static void getOAID(Context context, Callback callback) {
        initEnvironment(context, (result) -> {
            if (result) {
                MdidSdkHelper.setGlobalTimeout(5000);
                // A null supplier reports an empty id; FullscreenActivity then uses a UUID
                // instead.
                int err = MdidSdkHelper.InitSdk(context, false, (supplier) -> {
                    if (supplier == null) {
                        callback.onResult("", "");
                    } else {
                        callback.onResult(supplier.getOAID(), "");
                    }
                });
                new IdSupplierImpl();
                // InitSdk 返回的错误码
                if (err == 1008616) {
                    callback.onResult("", "");
                } else if (err == 1008612) {
                    callback.onResult("", "");
                } else if (err == 1008613) {
                    callback.onResult("", "");
                } else if (err == 1008611) {
                    callback.onResult("", "");
                } else if (err == 1008615) {
                    callback.onResult("", "");
                }
            } else { // initEnvironment error
                callback.onResult("", "");
            }
        });
    }

    interface InitCallback {
        void onResult(boolean result);
    }

    private static void initEnvironment(Context context, InitCallback callback) {
        // 在获取oaid之前需要初始化证书，初始化一次即可，不要在获取oaid的时候反复调用。
        // 方式1. 从文件中获取证书并初始化
        // 方式2. 从网络中获取证书并初始化
        if (!isCertInit) {
            try {
                // The library is loaded inside the try, so a missing native library raises
                // UnsatisfiedLinkError and is reported as false instead of crashing.
                System.loadLibrary("msaoaidsec");

                // 方式1
                String cert = loadPemFromAssetFile(context, context.getApplicationContext().getPackageName() + ".cert.pem");
                // The assignment both records and tests the result. When the asset certificate is
                // rejected, the remote certificate is tried next.
                if (isCertInit = MdidSdkHelper.InitCert(context, cert)) {
                    callback.onResult(isCertInit);
                } else {
                    loadRemotePem(context, (pem) -> {
                        // 方式2
                        if (isCertInit = MdidSdkHelper.InitCert(context, pem)) {
                            callback.onResult(isCertInit);
                        } else { // MdidSdkHelper.InitCert error
                            callback.onResult(isCertInit);
                        }
                    });
                }

            } catch (RuntimeException | UnsatisfiedLinkError e) {
                e.printStackTrace();
                callback.onResult(false);
            }
        } else {
            callback.onResult(true);
        }
    }

    /**
     * Reads the asset as text with one newline after each line. A missing or unreadable asset
     * returns an empty string.
     */
    private static String loadPemFromAssetFile(Context context, String fileName) {
        InputStream in;
        try {
            in = context.getAssets().open(fileName);
            // pem是ca证书的文本，不是证书路径
            BufferedReader bf = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = bf.readLine()) != null) {
                builder.append(line).append('\n');
            }
            bf.close();
            return builder.toString();
        } catch (IOException e) {
            return "";
        }
    }

    interface RemotePemCallback {
        void onSuccess(String value);
    }

    /**
     * Builds the certificate address from the package name, the same name used for the asset file.
     * Every outcome calls back, with an empty string when the request fails or the body is empty.
     */
    private static void loadRemotePem(Context context, RemotePemCallback callback) {
        HttpUtils.httpGet(String.format(Locale.CHINA,"https://res.gamehost.example/Android/OAIDCERT/%s.cert.pem",
                context.getApplicationContext().getPackageName()), new HttpUtils.StringRequestListener() {
            @Override
            public void onSuccess(String pem) {
                if (pem.length() > 0) {
                    if (callback != null) callback.onSuccess(pem);
                } else {
                    callback.onSuccess("");
                }
            }

            @Override
            public void onFail(JSONObject resp) {
                callback.onSuccess("");
            }
        });
    }
}
