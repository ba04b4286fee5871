/*
 * Runs both sides of an XML-over-HTTP access-control exchange. As a server, startHttpServer
 * registers this object as the receive listener, so each incoming body is parsed into an Action by
 * the shared SaxXmlUtil, handed to the AccessControlActionListener, and the listener's Action is
 * serialized back as the reply. As a client, each send method builds an Action through getAction,
 * serializes it, posts it with a fresh HiHttpClient, and turns the reply or the HTTP status into a
 * result Action. The remote host address and the listener are fields set by callers, and the send
 * and receive paths read them.
 */
package com.hikvision.multiscreen.protocol.server;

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
 * One SaxXmlUtil serves both the server callback and the send methods, and the object keeps only
 * the most recent server and client references.
 */
public class AccessController implements HiHttpRecvMsgListener {
    
    /**
     * Port of the peer that receives accessNotify and leaveNotifyByPhone; sendAccessNotify and
     * sendPhoneByeMessage post to mRemoteHostIp on it.
     */
    public static final int ACCESS_CONTROL_STB_PORT   = 8025;
    /**
     * Used for leaveNotifyBySTB, posted to mRemoteHostIp, and for byeForReave, posted to the phone
     * address passed in.
     */
    public static final int ACCESS_CONTROL_PHONE_PORT = 8026;
    /**
     * Every sender passes this as the client timeout.
     */
    public static final int HTTP_CLIENT_DEFAULT_TIME_OUT = 1000;
    
    /**
     * Reply body for an incoming request whose body cannot be parsed or whose listener Action
     * cannot be serialized; in the parse case the listener is never called.
     */
    private static final String DEFAULT_RESPONSE = "<action id=\"0x000\"><name>ParseXMLErrorAction</name></action>";
    
    /**
     * Created lazily by the first getInStance call; the public constructors still allow separate
     * instances, each with its own parser and fields.
     */
    private static AccessController mAccessController = null;
    
    private HiHttpServer mAccessHttpServer = null;
    private HiHttpClient mHiHttpClient = null;
    private SaxXmlUtil mAccessSaxClient = null;
    private AccessControlActionListener mAccessControlActionListener = null;
    
    private String mRemoteHostIp = null;
    private String mLocalHostIp = null;

    public AccessController() {
        mAccessSaxClient = new SaxXmlUtil();
    }
    
    public AccessController(DeviceInfo infor) {
        mAccessSaxClient = new SaxXmlUtil();
    }
    
    public static AccessController getInStance() {
        
        if (mAccessController == null) {
            mAccessController = new AccessController();
        }
        
        return mAccessController;
    }

    /**
     * Each call builds a new server on the given port and replaces the field, so stopHttpServer
     * reaches only the most recently started server. Requests reach onHttpMsgReceived only after
     * setActionListener has been called, otherwise that method throws.
     */
    public void startHttpServer(int port) {
        mAccessHttpServer = new HiHttpServer();
        mAccessHttpServer.setServerPort(port);
        mAccessHttpServer.setHttpRecvMsgListener(this);
        mAccessHttpServer.startServer();
        mAccessHttpServer.debugOn();
    }
    
    /**
     * Needs a prior startHttpServer call; before it the field is null and this call fails with a
     * NullPointerException.
     */
    public void stopHttpServer() {
        mAccessHttpServer.stopServer();
    }
    
    /**
     * Destination for sendAccessNotify, sendPhoneByeMessage and sendSTBByeMessage; all four send
     * methods stop before sending while it is null.
     */
    public void setRemoteHostIp(String ip) {
        this.mRemoteHostIp = ip;
    }

    public String getRemoteHostIp() {
        return this.mRemoteHostIp;
    }

    public void setLocalHostIp(String ip) {
        this.mLocalHostIp = ip;
    }

    public String getLocalHostIp() {
        return this.mLocalHostIp;
    }
    
    /**
     * Answers every parsed incoming request; while it is null, onHttpMsgReceived throws
     * HiHttpException instead of replying.
     */
    public void setActionListener(AccessControlActionListener actionListener) {
        this.mAccessControlActionListener = actionListener;
    }
    
    public AccessControlActionListener getActionListener() {
        return this.mAccessControlActionListener;
    }
    
    // 每次调用都新建一个HTTP客户端
    public HiHttpClient getHiHttpClient(String hostIP , int port , int timeout) {
        
        // The field holds only the client made by the latest call; each send method uses the
        // returned reference directly.
        if (this.mHiHttpClient != null) {
            this.mHiHttpClient = null;
        }
        
        this.mHiHttpClient = new HiHttpClient(hostIP , port , timeout);
        
        return this.mHiHttpClient;
    }
    
    /**
     * 收到sax消息处理函数，在这里反序列请求的action类，交给监听器处理，并序列化其响应
     */
    @Override
    public String onHttpMsgReceived(byte[] msg , String remoteIP) {
        String resPonseMsg = null;
        
        // A null body or a missing listener is reported by throwing rather than by
        // DEFAULT_RESPONSE, so no reply string is produced in that case.
        if(msg == null || mAccessControlActionListener == null) {
            

            LogTool.d("onHttpMsgReceived is null");
            throw new HiHttpException("mAccessControlActionListener is null or msg is null!");
            
        }    
        
        ByteArrayInputStream is = new ByteArrayInputStream(msg);
        
        // Decodes the bytes with the platform default charset only for this log line; the parser
        // reads the raw bytes from the stream.
        LogTool.d("======msg="+new String(msg));
        
     // 先解析msg
        Action requestAction = null;
        try {
            
            // Any exception from parsing, not only XML errors, ends the request here with
            // DEFAULT_RESPONSE.
            requestAction = mAccessSaxClient.parse(is);
            
        } catch (Exception e1) {
            e1.printStackTrace();
            // xml解析失败，返回pc无法解析的action
            resPonseMsg = DEFAULT_RESPONSE;
             
            return resPonseMsg;
        }
    LogTool.v("get request action.");    
    // 根据不同命令做相应处理
        Action responseAction = mAccessControlActionListener.onRequestAction(requestAction);     
    // 序列化返回响应的Action
        try {
       
            // Only the two checked XML exceptions are caught and mapped to DEFAULT_RESPONSE, so
            // the peer gets either the listener's serialized reply or that fixed body.
            resPonseMsg = mAccessSaxClient.serialize(responseAction);
            LogTool.v("responseMsg=" + resPonseMsg);
        } catch (TransformerConfigurationException e) {
                LogTool.e("SAX Exception");
                e.printStackTrace();
            // 返回pc无法解析的action
                resPonseMsg = DEFAULT_RESPONSE;
     
        } catch (SAXException e) {
            
                LogTool.e("SAX Exception");
                e.printStackTrace();
                // 返回pc无法解析的action
                resPonseMsg = DEFAULT_RESPONSE;
        }
        
        return resPonseMsg;
    }

    
    
    /**
     * Unlike the three bye senders, throws HiHttpException when phoneIp or the remote host is
     * missing instead of returning getDefaultAction(). Sends accessNotify, expecting
     * retAccessNotify, with phoneIP and a reserve value of 0 to the remote host on the STB port.
     */
    public Action sendAccessNotify(String phoneIp) {
        
        if(phoneIp == null || mRemoteHostIp == null) {
            throw new HiHttpException("phoneIp or mRemoteHostIp is null");
        }
        
        String msg = "";
        Action accessAction = getAction("accessNotify", ACTION_ID_ACCESS_CONTROLLER_ACCESS_NOTIFY, "yes", ACTION_ID_ACCESS_CONTROLLER_RET_ACCESS_NOTIFY);
        Action retAction;
        Argument argument = new Argument();
        
        ArgumentValue argumentValue = new ArgumentValue("phoneIP", "String", phoneIp);
        argument.addArgumentValue(argumentValue);
        
        ArgumentValue argumentValue1 = new ArgumentValue("reserve", "int", 0);
        argument.addArgumentValue(argumentValue1);
        
        // Records the value count, here 2; the next call stores the list size, which is also 2.
        argument.setArgumentValueNum(argument.countArgumentValueNum());
        
        argument.setArgumentValueNum(argument.getArgumentValueList().size());
        accessAction.addArgument(argument);
        
        try {
            
            msg = this.mAccessSaxClient.serialize(accessAction);
            
        } catch (TransformerConfigurationException e) {
            LogTool.d("TransformerConfigurationException");
            e.printStackTrace();
            // Serialization failures return the default action without any network traffic.
            retAction = getDefaultAction();
            
            return retAction;      
            
        } catch (SAXException e) {
            LogTool.d("SAXException");
            e.printStackTrace();
            retAction = getDefaultAction();
            
            return retAction;
            
        }
        LogTool.d("=="+"sendAccessNotify" + "="+msg);
        
        if (msg == null) {
            LogTool.e("msg is null");
            retAction = getDefaultAction();
            
            return retAction;
            
        }
        
        HiHttpClient hiHttpClient = this.getHiHttpClient(this.mRemoteHostIp, AccessController.ACCESS_CONTROL_STB_PORT, HTTP_CLIENT_DEFAULT_TIME_OUT);
        HiHttpResponse hihttpResponse = hiHttpClient.sendRequest(msg);
        
        LogTool.e("response.getStatusCode()=" + hihttpResponse.getStatusCode());
        
        // On 200 the reply body is parsed, and an empty or unparsable body yields the default
        // action. Otherwise the result is a locally built retAccessNotify whose only value is the
        // status; for example, a 404 gives one argument with reserve=404 and responseFlag "no".
        if (hihttpResponse.getStatusCode() == 200) {
            
            retAction = getMessage(hihttpResponse.getResponseMessage());
            
            if (retAction == null) {
                
                retAction = getDefaultAction();
                
            } else {
                
                // Puts 200 in the first value of the first argument, the same slot that holds the
                // status on failure; the reply must contain at least one argument with one value
                // or this call fails.
                retAction.getArgument(0).getArgumentValue(0).setValue(200);
                
            }
        } else {
            
            ArgumentValue argumentValue2 = new ArgumentValue("reserve", "int", hihttpResponse.getStatusCode());
            retAction = getAction("retAccessNotify", ACTION_ID_ACCESS_CONTROLLER_RET_ACCESS_NOTIFY, "no", 0);
            Argument argument2 = new Argument();
            argument2.addArgumentValue(argumentValue2);
            retAction.addArgument(argument2);
        }
        
        return retAction;
    }
    
    
    /**
     * Returns the default action rather than throwing when phoneIp or the remote host is missing.
     * Sends leaveNotifyByPhone with phoneIP and reserve 0 to the remote host on the STB port, and
     * maps the reply as sendAccessNotify does, with retLeaveNotifyByPhone as the non-200 result.
     */
    public Action sendPhoneByeMessage(String phoneIp) {
        Action retAction;
       
        if (phoneIp == null || this.getRemoteHostIp() == null) {          
            LogTool.e("sendPhoneByeMessage phoneIp  is null" + " or getRemoteHostIp() is null");
            retAction = getDefaultAction();
            
            return retAction;
        }
        String msg = "";
        Action accessAction = getAction("leaveNotifyByPhone", ACTION_ID_ACCESS_CONTROLLER_LEAVE_NOTIFY_BY_PHONE, "yes", ACTION_ID_ACCESS_CONTROLLER_RET_LEAVE_NOTIFY_BY_PHONE);
        Argument argument = new Argument();
        
        //设置PhoneIP IP地址
        ArgumentValue argumentValue = new ArgumentValue("phoneIP", "String", phoneIp);
        argument.addArgumentValue(argumentValue);
        
        ArgumentValue argumentValue1 = new ArgumentValue("reserve", "int", 0);
        argument.addArgumentValue(argumentValue1);
        
        argument.setArgumentValueNum(argument.countArgumentValueNum());
        accessAction.addArgument(argument);
        
        //序列化
        try {
            msg = this.mAccessSaxClient.serialize(accessAction);
            LogTool.d("==" + "sendPhoneByeMessage" + "="+msg);
        } catch (Exception e) {
            // Any exception from serialize, checked or unchecked, maps to the default action here.
            retAction = getDefaultAction();
            
            return retAction;
            
        }
        if (msg == null) {

        	 LogTool.d("msg is null");
            retAction = getDefaultAction();
            
            return retAction;
            
        }
        
        HiHttpClient hiHttpClient = this.getHiHttpClient(this.getRemoteHostIp(), AccessController.ACCESS_CONTROL_STB_PORT, HTTP_CLIENT_DEFAULT_TIME_OUT);
        HiHttpResponse response = hiHttpClient.sendRequest(msg);
       
       LogTool.d("==sendPhoneByeMessage response.getStatusCode()=" + response.getStatusCode());
      
        if (response.getStatusCode() == 200) {          
            retAction = getMessage(response.getResponseMessage());
           
            if (retAction == null) {
                retAction = getDefaultAction();
            } else {
                retAction.getArgument(0).getArgumentValue(0).setValue(200);
            }
        } else {
            
            retAction = getAction("retLeaveNotifyByPhone", ACTION_ID_ACCESS_CONTROLLER_RET_LEAVE_NOTIFY_BY_PHONE, "no", 0);
            ArgumentValue argumentValue2 = new ArgumentValue("reserve", "int", response.getStatusCode());
            Argument argument2 = new Argument();
            argument2.addArgumentValue(argumentValue2);
            retAction.addArgument(argument2);
        }
        
        return retAction;
    }
    
    
    
    /**
     * Sends leaveNotifyBySTB with only a reserve value of 0 to the remote host on the phone port,
     * and maps the reply the same way as the other senders, with retLeaveNotifyBySTB as the
     * non-200 result.
     */
    public Action sendSTBByeMessage() {
    Action retAction;
     
     if (mRemoteHostIp == null) {
         LogTool.e("mRemoteHostIp is null");
         retAction = getDefaultAction();
         
         return retAction;
     }
     
     String msg = "";
     Action accessAction = getAction("leaveNotifyBySTB", ACTION_ID_ACCESS_CONTROLLER_LEAVE_NOTIFY_BY_STB, "yes", ACTION_ID_ACCESS_CONTROLLER_RET_LEAVE_NOTIFY_BY_STB);
     Argument argument = new Argument();
    
     ArgumentValue argumentValue = new ArgumentValue("reserve", "int", 0);
     argument.addArgumentValue(argumentValue);
     argument.setArgumentValueNum(argument.countArgumentValueNum());
     accessAction.addArgument(argument);
     
     //序列化
     try {
         msg = this.mAccessSaxClient.serialize(accessAction);
     } catch (Exception e) {
         LogTool.e("serialize Exception");
         retAction = getDefaultAction();
         
         return retAction;
         
     }
     if (msg == null) {
         LogTool.e("msg is null");
         retAction = getDefaultAction();
         
         return retAction;
     }
     
     HiHttpClient hiHttpClient = this.getHiHttpClient(this.getRemoteHostIp(), AccessController.ACCESS_CONTROL_PHONE_PORT, HTTP_CLIENT_DEFAULT_TIME_OUT);
     HiHttpResponse response = hiHttpClient.sendRequest(msg);
     
     LogTool.d("sendSTBByeMessage=getRemoteHostIp="+this.getRemoteHostIp());
     LogTool.d("sendSTBByeMessage response.getStatusCode()=" + response.getStatusCode());
     if (response.getStatusCode() == 200) {          
         retAction = getMessage(response.getResponseMessage());
         if (retAction == null) {
             retAction = getDefaultAction();
         } else {
             retAction.getArgument(0).getArgumentValue(0).setValue(200);
         }
     } else {
         
         retAction = getAction("retLeaveNotifyBySTB", ACTION_ID_ACCESS_CONTROLLER_RET_LEAVE_NOTIFY_BY_STB, "no", 0);
         ArgumentValue argumentValue2 = new ArgumentValue("reserve", "int", response.getStatusCode());
         Argument argument2 = new Argument();
         argument2.addArgumentValue(argumentValue2);
         retAction.addArgument(argument2);
     }
     
     return retAction;
    }
    
    
    /**
     * The guard checks mRemoteHostIp, while the request goes to the phoneIP argument on the phone
     * port; the body holds only a reserve value of 0.
     */
    public Action sendByeForReaveMessage(String phoneIP) {
    Action retAction;
    
    if (mRemoteHostIp == null) {
        LogTool.e("mRemoteHostIp is null");
        retAction = getDefaultAction();
        
        return retAction;
    }
    
    String msg = "";
    Action accessAction = getAction("byeForReave", ACTION_ID_ACCESS_CONTROLLER_BYE_FOR_REAVE, "yes", ACTION_ID_ACCESS_CONTROLLER_RET_BYE_FOR_REAVE);
    Argument argument = new Argument();
    ArgumentValue argumentValue = new ArgumentValue("reserve", "int", 0);
    argument.addArgumentValue(argumentValue);
    argument.setArgumentValueNum(argument.countArgumentValueNum());
    accessAction.addArgument(argument);
    //序列化
    try {
        msg = this.mAccessSaxClient.serialize(accessAction);
      LogTool.d("=="+"msg" + "="+msg);
    } catch (Exception e) {
        LogTool.e("serialize  Exception");
        retAction = getDefaultAction();
        
        return retAction;
        
    }
    if (msg == null) {
        LogTool.e("msg  is null");
        retAction = getDefaultAction();
        
        return retAction;
    }
    
    HiHttpClient hiHttpClient = this.getHiHttpClient(phoneIP, AccessController.ACCESS_CONTROL_PHONE_PORT, HTTP_CLIENT_DEFAULT_TIME_OUT);
    HiHttpResponse response = hiHttpClient.sendRequest(msg);
    
    LogTool.e("==byeForReave response.getStatusCode()=" + response.getStatusCode());
   
    if (response.getStatusCode() == 200) {          
        retAction = getMessage(response.getResponseMessage());       
        if (retAction == null) {
            retAction = getDefaultAction();
        } else {
            retAction.getArgument(0).getArgumentValue(0).setValue(200);
        }
    } else {
        
        retAction = getAction("retByeForReave", ACTION_ID_ACCESS_CONTROLLER_RET_BYE_FOR_REAVE, "no", 0);
        ArgumentValue argumentValue2 = new ArgumentValue("reserve", "int", response.getStatusCode());
        Argument argument2 = new Argument();
        argument2.addArgumentValue(argumentValue2);
        retAction.addArgument(argument2);
    }
    
    return retAction;
    }
    
    
    
    /**
     * Result the send methods return when they cannot produce an Action from a reply: id 1, name
     * "default", no response expected, response id 0. Each call builds a new instance.
     */
    public Action getDefaultAction() {
        
        Action retAction = new Action();
        retAction.setId(1);
        retAction.setName("default");
        retAction.setResponseFlag("no");
        retAction.setResponseId(0);
        
        return retAction;
    }
    
    
    /**
     * Returns null for a null or empty body and for any parse failure, and the send methods turn
     * that null into the default action. The string is encoded with the platform default charset
     * before parsing.
     */
    private Action getMessage(String content) {
        
        Action action = null;
        
        if(null == content || 0 == content.length())
        {
            return action;
        }
        
        ByteArrayInputStream is = new ByteArrayInputStream(content.getBytes());
        try {
            action = mAccessSaxClient.parse(is);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return action;
        
    }
    
    /**
     * Builds only the Action header; callers add the arguments afterwards.
     */
    private  Action getAction(String msgName , int msgId , String needResponse , int responseId) {
        
        Action accessAction = new Action();
        accessAction.setName(msgName);
        accessAction.setId(msgId);
        accessAction.setResponseFlag(needResponse);
        accessAction.setResponseId(responseId);
        
        return accessAction;
    }
    
}
