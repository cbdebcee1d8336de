// Stand-in for the UC pay SDK's result listener (the UC pay SDK cannot be had here).
package cn.uc.paysdk.face.commons;

public interface SDKCallbackListener {
    void onSuccessful(int paramsType, Response response);

    void onErrorResponse(SDKError error);
}
