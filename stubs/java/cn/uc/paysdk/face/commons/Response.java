// Stand-in for the UC pay SDK's answer (the UC pay SDK cannot be had here): a type (100 pay init,
// 101 pay result) and its JSON data.
package cn.uc.paysdk.face.commons;

public class Response {
    public static final int LISTENER_TYPE_INIT = 100;
    public static final int LISTENER_TYPE_PAY = 101;

    private final int mType;
    private final String mData;
    private String mMessage;

    public Response(int type, String data) {
        mType = type;
        mData = data;
    }

    public int getType() {
        return mType;
    }

    public String getData() {
        return mData;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
