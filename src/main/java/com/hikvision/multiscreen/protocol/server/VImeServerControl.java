package com.hikvision.multiscreen.protocol.server;

import com.hikvision.multiscreen.protocol.message.Action;
import com.hikvision.multiscreen.protocol.message.Argument;
import com.hikvision.multiscreen.protocol.message.ArgumentValue;
import com.hikvision.multiscreen.protocol.utils.LogTool;
import com.hikvision.multiscreen.protocol.utils.SaxXmlUtil;

/**
 * STB VIME Server control logic class.
 */
public class VImeServerControl {

    /**
     * Get return message object of enabling VIME
     * 
     * @param change,if there is a status change of using IME
     * @return XML message of return.
     */
    public String retEnableIME(boolean change) {
        Action retEnable = new Action(4354, "retEnableVirtualIME");
        retEnable.setResponseFlag("no");
        retEnable.setResponseId(0);

        Argument retArg = new Argument();
        ArgumentValue resultArg;
        if (change) {
            resultArg = new ArgumentValue("result", "int", 1);
        } else {
            resultArg = new ArgumentValue("result", "int", 0);
        }
        retArg.addArgumentValue(resultArg);
        retEnable.addArgument(retArg);

        return actionSerialize(retEnable);
    }

    /**
     * Get return message object of disabling VIME
     * 
     * @param change,if there is a status change of using IME
     * @return XML message of return.
     */
    public String retDisableIME(Boolean change) {
        Action retDisable = new Action(4370, "retDisableVirtualIME");
        retDisable.setResponseFlag("no");
        retDisable.setResponseId(0);

        Argument retArg = new Argument();
        ArgumentValue resultArg;
        if (change) {
            resultArg = new ArgumentValue("result", "int", 1);
        } else {
            resultArg = new ArgumentValue("result", "int", 0);
        }
        retArg.addArgumentValue(resultArg);
        retDisable.addArgument(retArg);

        return actionSerialize(retDisable);
    }

    /**
     * Get return message object of check status
     * 
     * @param net_stat,network status
     * @param vime_stat,VIME state
     * @return XML message of return
     */
    public String retCheckStatus(int net_stat, int vime_stat) {
        Action retCheckS = new Action(4386, "retCheckStatus");
        retCheckS.setResponseFlag("no");
        retCheckS.setResponseId(0);

        Argument retArg = new Argument();
        ArgumentValue netStatArg = new ArgumentValue("netstatus", "int", net_stat);
        ArgumentValue vimeStatArg = new ArgumentValue("vimestatus", "int", vime_stat);
        retArg.addArgumentValue(netStatArg);
        retArg.addArgumentValue(vimeStatArg);
        retCheckS.addArgument(retArg);

        return actionSerialize(retCheckS);
    }

    /**
     * Get the default message response
     * 
     * @return XML string of the message.
     */
    public String retDefaultMsgResponse() {
        Action action = new Action(0, "retDefaultMsgResponse");
        action.setResponseFlag("no");
        return actionSerialize(action);
    }

    /**
     * Serialize Action object to XML string,and return it.
     * 
     * @param action Action
     * @return XML string of the message.
     */
    private String actionSerialize(Action action) {
        SaxXmlUtil ser = new SaxXmlUtil();
        String enAction = null;
        try {
            enAction = ser.serialize(action);
        } catch (Exception e) {
            LogTool.e("serialize is error");
        }
        return enAction;
    }
}
