/*
 * Text entry screen that mirrors what the user types to a remote device through the shared
 * ControlFragment. On each start it reads the input type and starting text from the intent, fills
 * the box and toggles the soft keyboard. 100 ms later it attaches a watcher that sends the whole
 * text after each edit. Confirm sends the text once more and then an end notice, cancel sends
 * nothing, and an ACTION_FINISH_INPUT broadcast closes the screen from outside; all three paths
 * hide the keyboard before finishing.
 */
package com.hikvision.videoboxtools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.hikvision.multiscreen.protocol.message.NotifyInputRequestMessage;
import com.hikvision.videoboxtools.fragment.ControlFragment;
import com.hikvision.videoboxtools.util.Constants;
import com.hikvision.videoboxtools.util.MLogTool;

public class InputTextActivity extends Activity implements View.OnClickListener {
    private EditText input;

    private InputMethodManager imm = null;

    public static final String ACTION_FINISH_INPUT = "com.hikvision.ACTION_FINISH_INPUT";

    public static final String STB_INPUT_TYPE = "stbInputType";

    public static final String STB_INPUT_INITIAL_CONTEXT = "stbInputInitialContext";

    private ControlFragment ctrlFragment;

    /**
     * Any broadcast matching the filter set up in onCreate closes the screen.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onFinish();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Message 10 is posted by notifyInput. Attaching the watcher here, after the box was
        // filled, keeps that fill from being sent as a user edit, and clearing other queued 10s
        // leaves only this one.
        public void handleMessage(Message message) {
            handler.removeMessages(10);
            input.addTextChangedListener(inputTextWatcher);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_text);
        input = (EditText)findViewById(R.id.input);
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FINISH_INPUT);
        registerReceiver(receiver, filter);
        findViewById(R.id.comfirmInput).setOnClickListener(this);
        findViewById(R.id.cancelInput).setOnClickListener(this);
    }

    private void onFinish() {
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        finish();
    }

    @Override
    public void onClick(View view) {
        // Only confirm sends anything: the final text, then the end notice, in that order; both
        // buttons then close the screen.
        if (view.getId() == R.id.comfirmInput) {
            MLogTool.e("notifyInput", "finish send input " + input.getText().toString());
            this.endInput(NotifyInputRequestMessage.INPUT_PHONE_TEXT, input.getText().toString(),
                    true);
            this.endInput(NotifyInputRequestMessage.INPUT_PHONE_END, null, true);
        }
        onFinish();
    }

    private void notifyInput() {
        Intent intent = InputTextActivity.this.getIntent();
        // -2 is the fallback when the intent carries no input type, and it is passed to
        // setInputType unchanged.
        int stbInputType = intent.getIntExtra(STB_INPUT_TYPE, -2);
        String stbInputInitialContext = intent.getStringExtra(STB_INPUT_INITIAL_CONTEXT);
        this.input.setInputType(stbInputType);
        this.input.requestFocus();
        if (stbInputInitialContext != null) {
            this.input.setText(stbInputInitialContext);
            // Puts the cursor after the starting text.
            this.input.setSelection(stbInputInitialContext.length());
        }
        else {
            this.input.setText("");
            this.input.setSelection(0);
        }
        // Toggles the soft keyboard for the box that has just taken focus.
        this.imm.toggleSoftInputFromWindow(this.input.getWindowToken(), 0, 0);
        handler.sendEmptyMessageDelayed(10, 100);
    }

    /**
     * Builds one notification and hands it to the control fragment. Text notices carry the text,
     * with null sent as an empty string, while end notices get no text set here. With no fragment,
     * the notice is only logged.
     */
    private void endInput(int notifyType, String text, boolean isHideInput) {
        NotifyInputRequestMessage msInputRequestMessage = new NotifyInputRequestMessage();
        msInputRequestMessage.notifyType = notifyType;
        if (notifyType == NotifyInputRequestMessage.INPUT_PHONE_TEXT) {
            if (text != null) {
                msInputRequestMessage.phoneInputChangedContext = text;
            }
            else {
                msInputRequestMessage.phoneInputChangedContext = "";
            }
            MLogTool.e("notifyInput", "send input: " + msInputRequestMessage.phoneInputChangedContext);
        }
        if (notifyType == NotifyInputRequestMessage.INPUT_PHONE_END) {
            MLogTool.e("notifyInput",
                    "send input end : " + msInputRequestMessage.phoneInputChangedContext);
        }
        // Calls from the watcher pass false, so the keyboard stays up while typing.
        if (isHideInput) {
            this.imm.hideSoftInputFromWindow(this.input.getWindowToken(), 0);
        }

        if (ctrlFragment != null) {
            ctrlFragment.onActAction(Constants.INPUT_NOTIFY, msInputRequestMessage);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (input != null) {
            // The watcher from an earlier start comes off, so neither the clearing and refill
            // nor later edits reach the box twice; notifyInput's handler attaches it again.
            input.removeTextChangedListener(inputTextWatcher);
            // 打开页面时输入框默认无内容
            input.setText("");
        }
        // Fetched again on each start, so notices go to whatever instance getInstance currently
        // returns.
        ctrlFragment = ControlFragment.getInstance();
        notifyInput();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
    }

    private TextWatcher inputTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.i("PushServer", "afterTextChanged send input: " + input.getText());
            // Sends the full current text rather than just the change, and keeps the keyboard
            // open.
            endInput(NotifyInputRequestMessage.INPUT_PHONE_TEXT, input.getText().toString(), false);
        }
    };
}
