/*
 * AccessController exchanges access-control XML messages over HTTP between a set-top box and a
 * phone. On the receiving side, a HiHttpServer passes each request body to onHttpMsgReceived,
 * which parses it into an Action, hands it to the registered AccessControlActionListener and
 * serializes the listener's reply as the response. On the sending side, each send method builds an
 * Action with getAction, attaches one Argument of ArgumentValues, serializes it, posts it through
 * a fresh HiHttpClient, and turns the HTTP result into an Action. One SaxXmlUtil, the remote host
 * IP and the listener are shared by all these paths, so setRemoteHostIp (and setActionListener for
 * receiving) must be called before the matching methods.
 */
package com.selnelor.multiscreen.protocol.server;

import static com.hikvision.multiscreen.protocol.message.AccessControlRequsetMessage.ACTION_ID_ACCESS_CONTROLLER_ACCESS_NOTIFY;
import static com.hikvision.multiscreen.protocol.message.AccessControlRequsetMessage.ACTION_ID_ACCESS_CONTROLLER_BYE_FOR_REAVE;
import static com.hikvision.multiscreen.protocol.message.AccessControlRequsetMessage.ACTION_ID_ACCESS_CONTROLLER_LEAVE_NOTIFY_BY_PHONE;
import static com.hikvision.multiscreen.protocol.message.AccessControlRequsetMessage.ACTION_ID_ACCESS_CONTROLLER_LEAVE_NOTIFY_BY_STB;
import static com.hikvision.multiscreen.protocol.message.AccessControlRequsetMessage.ACTION_ID_ACCESS_CONTROLLER_RET_ACCESS_NOTIFY;
import static com.hikvision.multiscreen.protocol.message.AccessControlRequsetMessage.ACTION_ID_ACCESS_CONTROLLER_RET_BYE_FOR_REAVE;
import static com.hikvision.multiscreen.protocol.message.AccessControlRequsetMessage.ACTION_ID_ACCESS_CONTROLLER_RET_LEAVE_NOTIFY_BY_PHONE;
import static com.hikvision.multiscreen.protocol.message.AccessControlRequsetMessage.ACTION_ID_ACCESS_CONTROLLER_RET_LEAVE_NOTIFY_BY_STB;

import com.hikvision.multiscreen.http.HiHttpClient;
import com.hikvision.multiscreen.http.HiHttpException;
import com.hikvision.multiscreen.http.HiHttpRecvMsgListener;
import com.hikvision.multiscreen.http.HiHttpResponse;
import com.hikvision.multiscreen.http.HiHttpServer;
import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.Action;
import com.hikvision.multiscreen.protocol.message.Argument;
import com.hikvision.multiscreen.protocol.message.ArgumentValue;
import com.hikvision.multiscreen.protocol.remote.AccessControlActionListener;
import com.hikvision.multiscreen.protocol.utils.LogTool;
import com.hikvision.multiscreen.protocol.utils.SaxXmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

/**
 * AccessController will be used by stb and phone to exchange access control messages.
 *
 */
public class AccessController implements HiHttpRecvMsgListener {
    // mobile phone port
    public static final int ACCESS_CONTROL_PHONE_PORT = 8026;

    // stb Access port
    public static final int ACCESS_CONTROL_STB_PORT = 8025;

    // http client timeout (ms)
    public static final int HTTP_CLIENT_DEFAULT_TIME_OUT = 1000;

    //this member will reference itself
    private static AccessController mAccessController = null;

    /**
     * Assigned only by startHttpServer; stopHttpServer calls it without a null check, so
     * startHttpServer must have run first.
     */
    private HiHttpServer mAccessHttpServer = null;

    /**
     * Replaced on every getHiHttpClient call, so it holds only the client of the most recent send.
     */
    private HiHttpClient mHiHttpClient = null;

    /**
     * One parser/serializer used both for incoming request bodies and for building and decoding
     * outgoing messages.
     */
    private SaxXmlUtil mAccessSaxClient = null;

    /**
     * Must be set before the server receives anything; onHttpMsgReceived throws while it is null.
     */
    private AccessControlActionListener mAccessControlActionListener = null;

    /**
     * Destination for sendAccessNotify, sendPhoneByeMessage and sendSTBByeMessage;
     * sendByeForReaveMessage also requires it to be non-null although it posts to its phoneIp
     * argument.
     */
    private String mRemoteHostIp = null;

    private String mLocalHostIp = null;

    /**
     * Fixed reply body used by onHttpMsgReceived whenever a request cannot be parsed or the
     * listener's reply cannot be serialized.
     */
    private static final String DEFAULT_RESPONSE = "<action id=\"0x000\"><name>ParseXMLErrorAction</name></action>";

    /**
     * constructor function.
     */
    public AccessController() {
        mAccessSaxClient = new SaxXmlUtil();
    }

    /**
     * Builds the same state as the no-argument constructor: only the shared SaxXmlUtil is created.
     */
    public AccessController(DeviceInfo infor) {
        mAccessSaxClient = new SaxXmlUtil();
    }

    /**
     * get single instance method.
     *
     * @return single instance.
     */
    public static AccessController getInStance() {
        // The shared instance is created lazily on the first call; every later call returns that
        // same object.
        if (null == mAccessController) {
            mAccessController = new AccessController();
        }

        return mAccessController;
    }

    /**
     * start http server. this method is used by mobile phone device.
     * @param port port
     */
    public void startHttpServer(int port) {
        // Each call builds a new server and replaces the previous reference.
        mAccessHttpServer = new HiHttpServer();
        mAccessHttpServer.setServerPort(port);
        // Routes every received body into onHttpMsgReceived on this instance.
        mAccessHttpServer.setHttpRecvMsgListener(this);
        mAccessHttpServer.startServer();
        mAccessHttpServer.debugOn();
    }

    /**
     * stop the http server. this method is used by mobile phone device.
     *
     */
    public void stopHttpServer() {
        mAccessHttpServer.stopServer();
    }

    /**
     * set remote host ip value.
     * @param ip remote host ip value
     */
    public void setRemoteHostIp(String ip) {
        this.mRemoteHostIp = ip;
    }

    /**
     * get remote host ip value.
     * @return remote host ip value
     */
    public String getRemoteHostIp() {
        return mRemoteHostIp;
    }

    /**
     * set local host ip value. this method is used by phone device.
     * @param ip local host ip
     */
    public void setLocalHostIp(String ip) {
        mLocalHostIp = ip;
    }

    /**
     * get local host ip value. this method is used by phone device.
     * @return local host ip
     */
    public String getLocalHostIp() {
        return mLocalHostIp;
    }

    /**
     * set Access Control ActionListener. this method is used by phone device.
     * requested from stb device
     * @param listener Access Control ActionListener
     */
    public void setActionListener(AccessControlActionListener listener) {
        this.mAccessControlActionListener = listener;
    }

    /**
     * get Access Control ActionListener. this method is used by phone device.
     * @return Access Control ActionListener
     */
    public AccessControlActionListener getActionListener() {
        return mAccessControlActionListener;
    }

    /**
     * create a new http client for sending messages.
     * @param hostIp The destination host ip
     * @param port  port
     * @param timeOut overtime(ms)
     * @return http client instance
     */
    public HiHttpClient getHiHttpClient(String hostIp, int port, int timeOut) {
        // The previous client is dropped rather than reused, so every send gets a client bound to
        // the host, port and timeout it passes in.
        if (null != this.mHiHttpClient) {
            this.mHiHttpClient = null;
        }

        this.mHiHttpClient = new HiHttpClient(hostIp, port, timeOut);
        return mHiHttpClient;
    }

    /**
     * http listener callback function(http server). this method is used by phone device
     * messages come from STB.
     * @param msg received message from stb
     * @param remoteIP remote ip(stb)
     * @return return message
     */
    public String onHttpMsgReceived(byte[] msg, String remoteIP) {
        // Instead of returning an error body, these cases throw HiHttpException out to the server.
        if ((msg == null) || (mAccessControlActionListener == null)) {
            LogTool.d("onHttpMsgReceived is null");
            throw new HiHttpException("mAccessControlActionListener is null or msg is null!");
        }

        // The bytes are decoded with the platform default charset only for logging; parsing uses
        // the raw bytes.
        LogTool.d("======msg=" + new String(msg));
        ByteArrayInputStream inputStream = new ByteArrayInputStream(msg);
        Action requestAction = null;

        try {
            // Any exception while parsing returns DEFAULT_RESPONSE at once, and the listener is
            // never called.
            requestAction = mAccessSaxClient.parse(inputStream);
        } catch (Exception e1) {
            e1.printStackTrace();
            //parse error
            return DEFAULT_RESPONSE;
        }

        LogTool.v("get request action.");
        //Access Control Action listener for Access Action
        Action responseAction = mAccessControlActionListener.onRequestAction(requestAction);

        // get response msg string for access response message
        String resPonseMsg = null;

        // Only the two caught serialization exceptions fall back to DEFAULT_RESPONSE; any other
        // exception propagates to the server.
        try {
            resPonseMsg = mAccessSaxClient.serialize(responseAction);
            LogTool.v("responseMsg=" + resPonseMsg);
        } catch (TransformerConfigurationException e) {
            LogTool.e("SAX Exception");
            e.printStackTrace();
            resPonseMsg = DEFAULT_RESPONSE;
        } catch (SAXException e) {
            LogTool.e("SAX Exception");
            e.printStackTrace();
            resPonseMsg = DEFAULT_RESPONSE;
        }

        return resPonseMsg;
    }

    /**
     * send access request message function. this method is used by stb device.
     * send message to phone
     * @param phoneIp phone IP
     * @return Action
     */
    public Action sendAccessNotify(String phoneIp) {
        String msg = null;

        // Unlike the bye methods, a missing IP here throws instead of returning the default
        // Action.
        if ((phoneIp == null) || (mRemoteHostIp == null)) {
            throw new HiHttpException("phoneIp or mRemoteHostIp is null");
        }

        // Outgoing request: response flag "yes" with the id of the reply expected from the other
        // side.
        Action accessAction = getAction("accessNotify", ACTION_ID_ACCESS_CONTROLLER_ACCESS_NOTIFY,
                "yes", ACTION_ID_ACCESS_CONTROLLER_RET_ACCESS_NOTIFY);

        // The single argument carries phoneIP first, then a reserve value of 0.
        Argument argument = new Argument();
        ArgumentValue argumentValue = new ArgumentValue("phoneIP", "String", phoneIp);
        argument.addArgumentValue(argumentValue);

        ArgumentValue argumentValue1 = new ArgumentValue("reserve", "int", Integer.valueOf(0));
        argument.addArgumentValue(argumentValue1);

        // The count is first taken from countArgumentValueNum and then overwritten with the list
        // size, so the list size (2 here) is what gets serialized.
        argument.setArgumentValueNum(argument.countArgumentValueNum());
        argument.setArgumentValueNum(argument.getArgumentValueList().size());
        accessAction.addArgument(argument);

        try {
            // If serialization fails, no request is sent and the caller gets the default Action.
            msg = mAccessSaxClient.serialize(accessAction);
        } catch (TransformerConfigurationException e) {
            LogTool.d("TransformerConfigurationException");
            e.printStackTrace();
            return getDefaultAction();
        } catch (SAXException e) {
            LogTool.d("SAXException");
            e.printStackTrace();
            return getDefaultAction();
        }

        LogTool.d("==sendAccessNotify=" + msg);
        if (null == msg) {
            LogTool.e("msg is null");
            return getDefaultAction();
        }

        // The request goes to mRemoteHostIp on port 8025 with a 1000 ms timeout; phoneIp travels
        // only inside the message body.
        HiHttpResponse response = this.getHiHttpClient(
                this.mRemoteHostIp, ACCESS_CONTROL_STB_PORT, HTTP_CLIENT_DEFAULT_TIME_OUT).sendRequest(msg);
        LogTool.e("response.getStatusCode()=" + response.getStatusCode());

        Action accessResultAction = null;

        // With status 200 the body is parsed and its first value forced to 200. With any other
        // status, for example 404, a local retAccessNotify Action is built with flag "no",
        // response id 0 and one reserve value of 404, so callers read the status from the same
        // slot either way.
        if (response.getStatusCode() == 200) {
            accessResultAction = getMessage(response.getResponseMessage());
            if (null == accessResultAction) {
                // An empty or unparseable 200 body ends up here as the default Action.
                return getDefaultAction();
            }

            // This assumes the reply has at least one argument containing at least one value; the
            // reply's own first value is replaced by the status.
            accessResultAction.getArgument(0).getArgumentValue(0).setValue(200);
        } else {
            ArgumentValue resultArgumentValue = new ArgumentValue("reserve", "int",
                    Integer.valueOf(response.getStatusCode()));
            accessResultAction = getAction("retAccessNotify", ACTION_ID_ACCESS_CONTROLLER_RET_ACCESS_NOTIFY, "no", 0);

            Argument retArgument = new Argument();
            retArgument.addArgumentValue(resultArgumentValue);
            accessResultAction.addArgument(retArgument);
        }

        return accessResultAction;
    }

    /**
     * send request access message function. this method is used by mobile phone device.
     * phone send bye message for leaving screenMirror mode.
     * @param phoneIp param
     * @return Action
     */
    public Action sendPhoneByeMessage(String phoneIp) {
        String msg = null;

        // Missing IPs are logged and reported as the default Action rather than thrown.
        if ((phoneIp == null) || (getRemoteHostIp() == null)) {
            LogTool.e("sendPhoneByeMessage phoneIp  is null or getRemoteHostIp() is null");
            return getDefaultAction();
        }

        Action accessAction = getAction("leaveNotifyByPhone",
                ACTION_ID_ACCESS_CONTROLLER_LEAVE_NOTIFY_BY_PHONE, "yes", ACTION_ID_ACCESS_CONTROLLER_RET_LEAVE_NOTIFY_BY_PHONE);

        Argument argument = new Argument();
        ArgumentValue argumentValue = new ArgumentValue("phoneIP", "String", phoneIp);
        argument.addArgumentValue(argumentValue);
        ArgumentValue argumentValue1 = new ArgumentValue("reserve", "int", Integer.valueOf(0));
        argument.addArgumentValue(argumentValue1);

        // Here the count comes only from countArgumentValueNum.
        argument.setArgumentValueNum(argument.countArgumentValueNum());
        accessAction.addArgument(argument);

        try {
            // Any exception from serialization, not only the SAX and transformer ones, yields the
            // default Action.
            msg = mAccessSaxClient.serialize(accessAction);
            LogTool.d("==sendPhoneByeMessage=" + msg);
        } catch (Exception e) {
            return getDefaultAction();
        }

        if (null == msg) {
            LogTool.d("msg is null");
            return getDefaultAction();
        }

        // Like sendAccessNotify, this posts to mRemoteHostIp on port 8025.
        HiHttpResponse response = this.getHiHttpClient(this.mRemoteHostIp, ACCESS_CONTROL_STB_PORT,
                HTTP_CLIENT_DEFAULT_TIME_OUT).sendRequest(msg);
        LogTool.d("==sendPhoneByeMessage response.getStatusCode()=" + response.getStatusCode());
        Action returnAction = null;

        ArgumentValue resultArgumentValue = null;
        // Same result mapping as sendAccessNotify: the parsed reply with its first value set to
        // 200, or a local retLeaveNotifyByPhone carrying the non-200 status as its reserve value.
        if (response.getStatusCode() == 200) {
            returnAction = getMessage(response.getResponseMessage());
            if (null == returnAction) {
                return getDefaultAction();
            }

            returnAction.getArgument(0).getArgumentValue(0).setValue(200);
        } else {
            returnAction = getAction("retLeaveNotifyByPhone",
                    ACTION_ID_ACCESS_CONTROLLER_RET_LEAVE_NOTIFY_BY_PHONE, "no", 0);
            resultArgumentValue = new ArgumentValue("reserve", "int",
                    Integer.valueOf(response.getStatusCode()));
            Argument retArgument = new Argument();
            retArgument.addArgumentValue(resultArgumentValue);
            returnAction.addArgument(retArgument);
        }

        return returnAction;
    }

    /**
     * send request access message function. this method is used by stb device.
     * stb send bye message to phone for leaving screenMirror mode.
     * @return Action
     */
    public Action sendSTBByeMessage() {
        String msg = null;

        // Only the remote IP is needed, because the message carries just a reserve value of 0.
        if (null == this.mRemoteHostIp) {
            LogTool.e("mRemoteHostIp is null");
            return getDefaultAction();
        }

        Action accessAction = getAction("leaveNotifyBySTB",
                ACTION_ID_ACCESS_CONTROLLER_LEAVE_NOTIFY_BY_STB, "yes", ACTION_ID_ACCESS_CONTROLLER_RET_LEAVE_NOTIFY_BY_STB);
        Action returnAction = null;
        Argument argument = new Argument();
        ArgumentValue argumentValue1 = new ArgumentValue("reserve", "int", Integer.valueOf(0));
        argument.addArgumentValue(argumentValue1);
        argument.setArgumentValueNum(argument.countArgumentValueNum());
        accessAction.addArgument(argument);

        try {
            msg = mAccessSaxClient.serialize(accessAction);
        } catch (Exception e) {
            LogTool.e("serialize Exception");
            return getDefaultAction();
        }

        if (msg == null) {
            LogTool.e("msg is null");
            return getDefaultAction();
        }

        // The STB addresses the phone, so this request uses port 8026.
        HiHttpResponse response = this.getHiHttpClient(mRemoteHostIp, ACCESS_CONTROL_PHONE_PORT,
                HTTP_CLIENT_DEFAULT_TIME_OUT).sendRequest(msg);
        LogTool.d("sendSTBByeMessage=getRemoteHostIp=" + getRemoteHostIp());
        LogTool.d("sendSTBByeMessage response.getStatusCode()=" + response.getStatusCode());
        ArgumentValue resultArgumentValue = null;

        // On non-200 the caller gets a local retLeaveNotifyBySTB Action whose only value is the
        // HTTP status code.
        if (response.getStatusCode() == 200) {
            returnAction = getMessage(response.getResponseMessage());
            if (null == returnAction) {
                return getDefaultAction();
            }

            returnAction.getArgument(0).getArgumentValue(0).setValue(200);
        } else {
            returnAction = getAction("retLeaveNotifyBySTB",
                    ACTION_ID_ACCESS_CONTROLLER_RET_LEAVE_NOTIFY_BY_STB, "no", 0);
            resultArgumentValue = new ArgumentValue("reserve", "int",
                    Integer.valueOf(response.getStatusCode()));

            Argument retArgument = new Argument();
            retArgument.addArgumentValue(resultArgumentValue);
            returnAction.addArgument(retArgument);
        }
        return returnAction;
    }

    /**
     * send request access message function. this method is used by stb device.
     * stb send bye message to phone for disconnecting
     * @param phoneIp param
     * @return Action
     */
    public Action sendByeForReaveMessage(String phoneIp) {
        String msg = null;
        Action retAction = null;

        // mRemoteHostIp must be set even though the request below is sent to phoneIp; phoneIp
        // itself is not checked here.
        if (mRemoteHostIp == null) {
            LogTool.e("mRemoteHostIp is null");
            return getDefaultAction();
        }

        Action accessAction = getAction("byeForReave", ACTION_ID_ACCESS_CONTROLLER_BYE_FOR_REAVE,
                "yes", ACTION_ID_ACCESS_CONTROLLER_RET_BYE_FOR_REAVE);

        Argument argument = new Argument();

        ArgumentValue argumentValue1 = new ArgumentValue("reserve", "int", Integer.valueOf(0));
        argument.addArgumentValue(argumentValue1);
        argument.setArgumentValueNum(argument.countArgumentValueNum());
        accessAction.addArgument(argument);

        try {
            msg = mAccessSaxClient.serialize(accessAction);
            LogTool.d("==msg=" + msg);
        } catch (Exception e) {
            LogTool.e("serialize  Exception");
            return getDefaultAction();
        }

        if (null == msg) {
            LogTool.e("msg  is null");
            return getDefaultAction();
        }

        // Unlike the other STB send, the destination is the phoneIp argument on port 8026, not
        // mRemoteHostIp.
        HiHttpResponse response = this.getHiHttpClient(phoneIp, ACCESS_CONTROL_PHONE_PORT,
                HTTP_CLIENT_DEFAULT_TIME_OUT).sendRequest(msg);
        LogTool.e("==byeForReave response.getStatusCode()=" + response.getStatusCode());

        // Result mapping matches the other senders; the local fallback is named retByeForReave.
        if (response.getStatusCode() == 200) {
            retAction = getMessage(response.getResponseMessage());
            if (null == retAction) {
                return getDefaultAction();
            }

            retAction.getArgument(0).getArgumentValue(0).setValue(200);
        } else {
            retAction = getAction("retByeForReave", ACTION_ID_ACCESS_CONTROLLER_RET_BYE_FOR_REAVE, "no", 0);
            ArgumentValue retArgumentValue = new ArgumentValue("reserve", "int",
                    Integer.valueOf(response.getStatusCode()));
            Argument retArgument = new Argument();
            retArgument.addArgumentValue(retArgumentValue);
            retAction.addArgument(retArgument);
        }

        return retAction;

    }

    /**
     * Marker returned for local failures: id 1, name "default", flag "no", response id 0 and no
     * arguments, so callers must not read argument 0 from it.
     */
    public Action getDefaultAction() {
        Action retAction = new Action();
        retAction.setId(1);
        retAction.setName("default");
        retAction.setResponseFlag("no");
        retAction.setResponseId(0);
        return retAction;
    }

    //help function for getting Action from the received message
    private Action getMessage(String content) {
        // Returns null when the reply is empty or unparseable; every caller maps null to the
        // default Action.
        Action action = null;

        // A null or zero-length body skips parsing entirely.
        if ((content == null) || (content.length() == 0)) {
            return action;
        }

        // Encoded with the platform default charset before being handed to the SAX parser.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes());

        // Parse failures are only printed, leaving action null.
        try {
            action = mAccessSaxClient.parse(inputStream);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return action;
    }

    //help function for creating Action for sending.
    private Action getAction(String msgName, int msgId, String needResponse, int resonseId) {
        // Builds only the header; callers add their own Argument afterwards.
        Action accessAction = new Action();
        accessAction.setName(msgName);
        accessAction.setId(msgId);
        accessAction.setResponseFlag(needResponse);
        accessAction.setResponseId(resonseId);

        return accessAction;
    }
}
