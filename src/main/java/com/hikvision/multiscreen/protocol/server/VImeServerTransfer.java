package com.hikvision.multiscreen.protocol.server;

import com.hikvision.multiscreen.protocol.message.Action;
import com.hikvision.multiscreen.protocol.message.Argument;
import com.hikvision.multiscreen.protocol.message.ArgumentValue;
import com.hikvision.multiscreen.protocol.message.VImeTextInfo;
import com.hikvision.multiscreen.protocol.utils.LogTool;
import com.hikvision.multiscreen.protocol.utils.SaxXmlUtil;
import com.hikvision.multiscreen.protocol.utils.VImeManager;

import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

/**
 * STB VIME Server transfer object class.
 */
public class VImeServerTransfer {

    /**
     * Constructor of VImeServerTransfer Construct object.
     */
    public VImeServerTransfer() {
        // VIME environment check.
        initVImeEnvCheck();
    }

    /**
     * Get Action object for calling local InputModule
     * 
     * @param inputT,parameter passed to an edittext as you a inputType
     * @param inputOp,parameter passed to an edittext as you a imeOptions
     * @param text,text value.
     * @param curP,string cursor position value,entire string start from 0,didout limitation
     * @return XML string of the message.
     */
    public String callInputModule(int inputT, int inputOp, int text, int curP) {
        Action callInput = new Action(20481, "callInputModule");

        Argument callArg = new Argument();
        ArgumentValue inputTypeArg = new ArgumentValue("editorInfo.inputType", "int", inputT);
        ArgumentValue imeOptArg = new ArgumentValue("editorInfo.imeOptions", "int", inputOp);
        ArgumentValue textArg = new ArgumentValue("Text", "String", text);
        ArgumentValue curArg = new ArgumentValue("cursor", "int", curP);
        callArg.addArgumentValue(inputTypeArg);
        callArg.addArgumentValue(imeOptArg);
        callArg.addArgumentValue(textArg);
        callArg.addArgumentValue(curArg);
        callInput.addArgument(callArg);

        // for response.
        callInput.setResponseFlag("yes");
        callInput.setResponseId(20482);
        return actionSerialize(callInput);

    }

    /**
     * Get Action object for calling local InputModule
     * 
     * @param textInfo :object member
     * @return XML string of the message.
     */
    public String callInputModule(VImeTextInfo textInfo) {
        Action callInput = new Action(20481, "callInputModule");

        Argument callArg = new Argument();
        ArgumentValue inputTypeArg = new ArgumentValue("editorInfo.inputType", "int", textInfo.getInputType());
        ArgumentValue imeOptArg = new ArgumentValue("editorInfo.imeOptions", "int", textInfo.getImeOption());
        ArgumentValue textArg = new ArgumentValue("Text", "String", textInfo.getRealText());
        ArgumentValue curArg = new ArgumentValue("cursor", "int", textInfo.getRealCursor());
        callArg.addArgumentValue(inputTypeArg);
        callArg.addArgumentValue(imeOptArg);
        callArg.addArgumentValue(textArg);
        callArg.addArgumentValue(curArg);
        callInput.addArgument(callArg);

        // for response.
        callInput.setResponseFlag("yes");
        callInput.setResponseId(20482);

        return actionSerialize(callInput);
    }

    /**
     * Get Action object which send text info from phone to stb
     * 
     * @param srcText,source text.
     * @param srcCurP,source cursor position.
     * @param rlText,Text sended from phone to stb.
     * @param rlCurP,The cursor position in the entire string,starting from 0,no limitation.
     * @return XML string of the message.
     */
    public String retSendText(String srcText, int srcCurP, String rlText, int rlCurP) {
        Action retSendTxt = new Action();
        retSendTxt.setId(20498);
        retSendTxt.setName("retSendText");
        retSendTxt.setResponseFlag("no");
        retSendTxt.setResponseId(0);

        Argument RSTArg = new Argument();
        ArgumentValue srcTextArg = new ArgumentValue("SrcText", "String", srcText);
        ArgumentValue srcCursorArg = new ArgumentValue("srcCursor", "int", srcCurP);
        ArgumentValue realTextArg = new ArgumentValue("realText", "String", rlText);
        ArgumentValue realCursorArg = new ArgumentValue("realCursor", "int", rlCurP);
        RSTArg.addArgumentValue(srcTextArg);
        RSTArg.addArgumentValue(srcCursorArg);
        RSTArg.addArgumentValue(realTextArg);
        RSTArg.addArgumentValue(realCursorArg);
        retSendTxt.addArgument(RSTArg);
        return actionSerialize(retSendTxt);
    }

    /**
     * Get Action object which send text info from phone to stb
     * 
     * @param textInfo :object member
     * @return XML string of the message.
     */
    public String retSendText(VImeTextInfo textInfo) {
        Action retSendTxt = new Action();
        retSendTxt.setId(20498);
        retSendTxt.setName("retSendText");
        retSendTxt.setResponseFlag("no");
        retSendTxt.setResponseId(0);

        Argument RSTArg = new Argument();
        ArgumentValue srcTextArg = new ArgumentValue("SrcText", "String", textInfo.getSrcText());
        ArgumentValue srcCursorArg = new ArgumentValue("srcCursor", "int", textInfo.getSrcCursor());
        ArgumentValue realTextArg = new ArgumentValue("realText", "String", textInfo.getRealText());
        ArgumentValue realCursorArg = new ArgumentValue("realCursor", "int", textInfo.getRealCursor());
        RSTArg.addArgumentValue(srcTextArg);
        RSTArg.addArgumentValue(srcCursorArg);
        RSTArg.addArgumentValue(realTextArg);
        RSTArg.addArgumentValue(realCursorArg);
        retSendTxt.addArgument(RSTArg);
        return actionSerialize(retSendTxt);
    }

    /**
     * Get Action object which end input from phone to stb
     * 
     * @param InputOption,imeOptions value to tell stb if need to do any operation.
     * @return XML string of the message.
     */
    public String retEndInputFromPhone(int InputOption) {
        Action retEndInput = new Action();
        retEndInput.setId(20514);
        retEndInput.setName("retEndInputFromPhone");
        retEndInput.setResponseFlag("no");
        retEndInput.setResponseId(0);

        // action argument
        Argument retEndArg = new Argument();

        // editorInfo imeOptions Value,to tell stb if it need to do any operation.
        ArgumentValue imeOptArg = new ArgumentValue("editorInfo.imeOptions", "int", InputOption);
        retEndArg.addArgumentValue(imeOptArg);

        retEndInput.addArgument(retEndArg);

        return actionSerialize(retEndInput);
    }

    /**
     * Get Action object which end input from STB to phone
     * 
     * @param InputOption,imeOptions value to tell phone if need to do any operation.
     * @return XML string of the message.
     */
    public String endInputFromSTB(int InputOption) {
        Action endInput = new Action();
        endInput.setId(20529);
        endInput.setName("endInputFromSTB");
        endInput.setResponseFlag("yes");
        endInput.setResponseId(20530);

        // action argument
        Argument endInputArg = new Argument();

        // editorInfo imeOptions Value,to tell phone if it need to do any operation.
        ArgumentValue imeOptArg = new ArgumentValue("editorInfo.imeOptions", "int", InputOption);

        endInputArg.addArgumentValue(imeOptArg);
        endInput.addArgument(endInputArg);

        return actionSerialize(endInput);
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
     * @param action
     * @return XML string of the message.
     */
    private String actionSerialize(Action action) {
        SaxXmlUtil ser = new SaxXmlUtil();
        String enAction = null;
        try {
            enAction = ser.serialize(action);
        } catch (TransformerConfigurationException e) {
            LogTool.e("TransformerConfigurationException");
        } catch (SAXException e) {
            LogTool.e("SAXException");
        }

        return enAction;
    }

    /**
     * Checks the VIME environment; throws if it is not usable.
     */
    private void initVImeEnvCheck() {

        VImeManager cre = new VImeManager();

        int iRet = cre.HI_RegCheck();
        if (iRet != 0) {
            LogTool.e("environment not ok");
            throw new RuntimeException("VIME start fail");
        } else {
            LogTool.v("environment ok");
        }
    }

}
