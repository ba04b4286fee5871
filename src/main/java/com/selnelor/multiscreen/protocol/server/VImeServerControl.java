/*
 * Builds the serialized XML reply actions for VIME enable, disable and status-check requests, plus
 * a generic default reply. Each public method creates an Action with a fixed id and name and sets
 * the response flag to no. Except for the default reply, each also attaches one Argument holding
 * int values. The Action then goes to actionSerialize, so callers get either the XML string or
 * null when serialization fails.
 */
package com.selnelor.multiscreen.protocol.server;

import com.hikvision.multiscreen.protocol.message.Action;
import com.hikvision.multiscreen.protocol.message.Argument;
import com.hikvision.multiscreen.protocol.message.ArgumentValue;
import com.hikvision.multiscreen.protocol.utils.LogTool;
import com.hikvision.multiscreen.protocol.utils.SaxXmlUtil;

/**
 * parse info for server control.
 */
public class VImeServerControl {
    /**
     * construct function for new action.
     */
    public String retEnableIME(boolean changeFlag) {
        // Every reply built here sets response flag no; all except the default reply also set
        // response id 0.
        Action retAction = new Action(4354, "retEnableVirtualIME");
        retAction.setResponseFlag("no");
        retAction.setResponseId(0);
        Argument argument = new Argument();
        ArgumentValue argValue;

        // The boolean becomes the int result argument: true gives 1 and false gives 0, so
        // retEnableIME(true) serializes result=1.
        if (changeFlag == true) {
            argValue = new ArgumentValue("result", "int", Integer.valueOf(1));
        } else {
            argValue = new ArgumentValue("result", "int", Integer.valueOf(0));
        }
        argument.addArgumentValue(argValue);
        retAction.addArgument(argument);
        return actionSerialize(retAction);
    }

    /**
     * construct function for new action.
     */
    public String retDisableIME(Boolean disableFlag) {
        Action retAction = new Action(4370, "retDisableVirtualIME");
        retAction.setResponseFlag("no");
        retAction.setResponseId(0);
        Argument argument = new Argument();
        ArgumentValue argValue;

        if (disableFlag == true) {
            argValue = new ArgumentValue("result", "int", Integer.valueOf(1));
        } else {
            argValue = new ArgumentValue("result", "int", Integer.valueOf(0));
        }
        argument.addArgumentValue(argValue);
        retAction.addArgument(argument);
        return actionSerialize(retAction);
    }

    /**
     * construct function for retCheckStatus.
     */
    public String retCheckStatus(int netWorkStat, int vimeStatus) {
        // Both status codes pass through unchanged as two int values in one Argument, netstatus
        // before vimestatus, so (1, 0) serializes netstatus 1 and vimestatus 0.
        Action retAction = new Action(4386, "retCheckStatus");
        retAction.setResponseFlag("no");
        retAction.setResponseId(0);
        Argument argument = new Argument();

        ArgumentValue netStatArg = new ArgumentValue("netstatus", "int", Integer.valueOf(netWorkStat));
        ArgumentValue vimeStatArg = new ArgumentValue("vimestatus", "int", Integer.valueOf(vimeStatus));
        argument.addArgumentValue(netStatArg);
        argument.addArgumentValue(vimeStatArg);
        retAction.addArgument(argument);
        return actionSerialize(retAction);
    }

    /**
     * need response.
     */
    public String retDefaultMsgResponse() {
        // Carries no argument and, unlike the other replies, does not set a response id.
        Action retAction = new Action(0, "retDefaultMsgResponse");
        retAction.setResponseFlag("no");
        return actionSerialize(retAction);
    }

    /**
     * serialize.
     */
    private String actionSerialize(Action action) {
        SaxXmlUtil saxTool = new SaxXmlUtil();
        String s;
        // Any exception from serialize, checked or runtime, is caught, logged and reported as a
        // null result.
        try {
            s = saxTool.serialize(action);
        } catch (Exception e) {
            LogTool.e("serialize is error");
            s = null;
        }
        return s;
    }
}
