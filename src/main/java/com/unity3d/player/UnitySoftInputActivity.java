/*
 * Shows a text field for the user to edit, prefilled from the "initialText" extra, and forces the
 * soft keyboard open. The IME Done action, the OK button and the back key all go through
 * reportResultAndFinish, which returns the trimmed text as the "result" extra with RESULT_OK. The
 * keyboard is hidden whenever the window loses focus.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class UnitySoftInputActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.input);

        EditText et = findViewById(R.id.txtInput);
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.v("usia", "actionId = " + actionId);
                // Only Done ends input; returning false still lets the editor apply its default
                // handling for the action.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    reportResultAndFinish();
                return false;
            }
        });

        Bundle extras = getIntent().getExtras();
        // Without extras the field keeps whatever text the layout gives it.
        if (extras != null)
            et.setText(extras.getString("initialText"));

        // Set up the OK button
        Button button = findViewById(R.id.okButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reportResultAndFinish();
            }
        });

        InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // show virtual keyboard
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // The result is set before super.onBackPressed can finish, as finish sends the result
        // that is set at that moment.
        reportResultAndFinish();
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Hide keyboard
        if (!hasFocus) {
            EditText et = findViewById(R.id.txtInput);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    private void reportResultAndFinish() {
        EditText et = findViewById(R.id.txtInput);

        Bundle result = new Bundle();
        // Leading and trailing whitespace is dropped before the text is returned.
        result.putString("result", et.getText().toString().trim());
        // The launching intent itself is sent back, so the caller receives its original extras,
        // such as "initialText", alongside "result".
        setResult(RESULT_OK, getIntent().putExtras(result));

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        finish();
    }
}
