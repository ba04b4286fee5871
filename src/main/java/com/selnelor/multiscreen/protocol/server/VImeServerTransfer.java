/*
 * Builds the serialized XML actions exchanged during a virtual-input session: the request that
 * opens an input module, replies carrying edited text and cursor, and messages that end input from
 * either side. Construction first runs an environment check through VImeManager and throws a
 * RuntimeException if it fails, so no instance is created when the check fails. Each builder fills
 * one Argument with named, typed values in a fixed order, sets the response flag and id, and hands
 * the Action to actionSerialize. The VImeTextInfo overloads read the same values from a text-info
 * object instead of from separate parameters.
 */
package com.selnelor.multiscreen.protocol.server;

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
 * parse info for server transfer.
 */
public class VImeServerTransfer {
    /**
     * construct function for new action.
     */
    public VImeServerTransfer() {

        // Runs before the object is usable; the RuntimeException thrown on a failed check
        // propagates out of this constructor.
        initVImeEnvCheck();
    }

    public String callInputModule(int inputType, int imeOptions, int text, int cursor) {
        Action action = new Action(20481, "callInputModule");

        Argument argument = new Argument();

        // Values are added in a fixed order of input type, IME options, text and cursor; the
        // VImeTextInfo overload uses the same names and order.
        ArgumentValue inputTypeArg = new ArgumentValue(
                "editorInfo.inputType", "int", Integer.valueOf(inputType));
        ArgumentValue imeOptArg = new ArgumentValue(
                "editorInfo.imeOptions", "int", Integer.valueOf(imeOptions));
        ArgumentValue textArg = new ArgumentValue(
                "Text", "String", Integer.valueOf(text));

        ArgumentValue curArg = new ArgumentValue(
                "cursor", "int", Integer.valueOf(cursor));

        argument.addArgumentValue(inputTypeArg);
        argument.addArgumentValue(imeOptArg);
        argument.addArgumentValue(textArg);
        argument.addArgumentValue(curArg);

        action.addArgument(argument);
        // Requests that expect an answer set flag yes and name the reply id, here 20482; the ret
        // replies below use flag no and id 0.
        action.setResponseFlag("yes");
        action.setResponseId(20482);

        return actionSerialize(action);
    }

    /* STB Contruct function for callInputModule */
    public String callInputModule(VImeTextInfo textInfo) {
        Action action = new Action(20481, "callInputModule");
        Argument argument = new Argument();

        ArgumentValue inputTypeArg = new ArgumentValue(
                "editorInfo.inputType", "int", Integer.valueOf(textInfo.getInputType()));
        ArgumentValue imeOptArg = new ArgumentValue(
                "editorInfo.imeOptions", "int", Integer.valueOf(textInfo.getImeOption()));
        // Takes the real text and real cursor from textInfo, not the source values, as the text
        // and cursor sent with the request.
        ArgumentValue textArg = new ArgumentValue(
                "Text", "String", textInfo.getRealText());
        ArgumentValue curArg = new ArgumentValue(
                "cursor", "int", Integer.valueOf(textInfo.getRealCursor()));

        argument.addArgumentValue(inputTypeArg);
        argument.addArgumentValue(imeOptArg);
        argument.addArgumentValue(textArg);
        argument.addArgumentValue(curArg);

        action.addArgument(argument);
        action.setResponseFlag("yes");
        action.setResponseId(20482);

        return actionSerialize(action);
    }

    /* STB Contruct function for retSendText */
    public String retSendText(String srcText, int srcCursor, String realText, int realCursor) {
        // Id and name are set through setters here instead of the two-argument constructor; as a
        // reply it expects no answer, so flag no and response id 0.
        Action sendTextMsg = new Action();

        sendTextMsg.setId(20498);
        sendTextMsg.setName("retSendText");
        sendTextMsg.setResponseFlag("no");
        sendTextMsg.setResponseId(0);

        Argument argument = new Argument();

        // Pairs the original text and cursor with the resulting text and cursor; the key
        // spellings, such as SrcText next to srcCursor, are part of the message and are kept as
        // written.
        ArgumentValue srcTextArg = new ArgumentValue(
                "SrcText", "String", srcText);
        ArgumentValue srcCursorArg = new ArgumentValue(
                "srcCursor", "int", Integer.valueOf(srcCursor));
        ArgumentValue realTextArg = new ArgumentValue(
                "realText", "String", realText);
        ArgumentValue realCursorArg = new ArgumentValue(
                "realCursor", "int", Integer.valueOf(realCursor));

        argument.addArgumentValue(srcTextArg);
        argument.addArgumentValue(srcCursorArg);
        argument.addArgumentValue(realTextArg);
        argument.addArgumentValue(realCursorArg);

        sendTextMsg.addArgument(argument);

        return actionSerialize(sendTextMsg);
    }

    /* STB Contruct function for retSendText */
    public String retSendText(VImeTextInfo textInfo) {
        // Produces the same message as the four-parameter overload, with values taken from
        // textInfo's source and real text and cursor.
        Action sendTextMsg = new Action();
        sendTextMsg.setId(20498);
        sendTextMsg.setName("retSendText");
        sendTextMsg.setResponseFlag("no");
        sendTextMsg.setResponseId(0);

        Argument argument = new Argument();

        ArgumentValue srcTextArg = new ArgumentValue(
                "SrcText", "String", textInfo.getSrcText());
        ArgumentValue srcCursorArg = new ArgumentValue(
                "srcCursor", "int", Integer.valueOf(textInfo.getSrcCursor()));
        ArgumentValue realTextArg = new ArgumentValue(
                "realText", "String", textInfo.getRealText());
        ArgumentValue realCursorArg = new ArgumentValue(
                "realCursor", "int", Integer.valueOf(textInfo.getRealCursor()));

        argument.addArgumentValue(srcTextArg);
        argument.addArgumentValue(srcCursorArg);
        argument.addArgumentValue(realTextArg);
        argument.addArgumentValue(realCursorArg);

        sendTextMsg.addArgument(argument);

        return actionSerialize(sendTextMsg);
    }

    /* STB Contruct function for retEndInputFromPhone */
    public String retEndInputFromPhone(int imeOptions) {
        // Reply for input ended from the phone: carries only the IME options value and expects no
        // answer.
        Action retEndInputMsg = new Action();

        retEndInputMsg.setId(20514);
        retEndInputMsg.setName("retEndInputFromPhone");
        retEndInputMsg.setResponseFlag("no");
        retEndInputMsg.setResponseId(0);

        Argument argument = new Argument();

        ArgumentValue imeOptArg = new ArgumentValue(
                "editorInfo.imeOptions", "int", Integer.valueOf(imeOptions));

        argument.addArgumentValue(imeOptArg);

        retEndInputMsg.addArgument(argument);

        return actionSerialize(retEndInputMsg);
    }

    /* STB Contruct function for endInputFromSTB */
    public String endInputFromSTB(int imeOptions) {
        Action endInputMsg = new Action();
        endInputMsg.setId(20529);
        endInputMsg.setName("endInputFromSTB");
        // Unlike the ret replies, input ended from this side is a request, so it sets flag yes
        // with reply id 20530.
        endInputMsg.setResponseFlag("yes");
        endInputMsg.setResponseId(20530);

        Argument argument = new Argument();

        ArgumentValue imeOptArg = new ArgumentValue(
                "editorInfo.imeOptions", "int", Integer.valueOf(imeOptions));

        argument.addArgumentValue(imeOptArg);

        endInputMsg.addArgument(argument);

        return actionSerialize(endInputMsg);
    }

    /* need response. */
    public String retDefaultMsgResponse() {
        // Same content as the default reply in the control class: no arguments and response flag
        // no.
        Action retAction = new Action(0, "retDefaultMsgResponse");
        retAction.setResponseFlag("no");
        return actionSerialize(retAction);
    }

    /* serialize. */
    private String actionSerialize(Action action) {
        SaxXmlUtil saxTool = new SaxXmlUtil();
        // Starts as null, so a TransformerConfigurationException or SAXException leaves null as
        // the result; other exceptions are not caught and reach the caller.
        String actionStr = null;
        try {
            actionStr = saxTool.serialize(action);
        } catch (TransformerConfigurationException e) {
            LogTool.e("TransformerConfigurationException");
        } catch (SAXException e) {
            LogTool.e("SAXException");
        }
        return actionStr;
    }

    private void initVImeEnvCheck() {
        VImeManager vimeManager = new VImeManager();

        // Any non-zero return from HI_RegCheck counts as a failed environment; only zero lets
        // construction finish.
        if (vimeManager.HI_RegCheck() != 0) {
            LogTool.e("environment not ok");
            RuntimeException runtimeExp = new RuntimeException("VIME start fail");
            throw runtimeExp;
        } else {
            LogTool.v("environment ok");
        }
    }
}
