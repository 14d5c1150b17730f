/*
 * Starts UnitySoftInputActivity with an initialText extra and ends it in each way the user can:
 * the OK button, the keyboard's Done action, or back. Every path finishes the activity with
 * RESULT_OK and the field's text, trimmed, in the "result" extra.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitySoftInputActivityTest {
    /**
     * Builds the activity through setup with the given text, so its field is already filled in.
     */
    private static UnitySoftInputActivity start(String initialText) {
        Intent intent = new Intent().putExtra("initialText", initialText);
        return Robolectric.buildActivity(UnitySoftInputActivity.class, intent).setup().get();
    }

    /**
     * A finished activity must report RESULT_OK with the expected text under "result".
     */
    private static void assertResult(Activity activity, String expected) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(expected, shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void okReturnsTheTrimmedText() {
        UnitySoftInputActivity activity = start("abc");
        EditText field = activity.findViewById(R.id.txtInput);
        assertEquals("abc", field.getText().toString());

        // Leading and trailing spaces are removed; inner spaces are kept.
        field.setText("  hello world  ");
        activity.findViewById(R.id.okButton).performClick();
        assertResult(activity, "hello world");
    }

    @Test
    public void emptyFieldReturnsEmptyText() {
        // An empty field returns an empty string, not a missing extra.
        UnitySoftInputActivity activity = start("");
        activity.findViewById(R.id.okButton).performClick();
        assertResult(activity, "");
    }

    @Test
    public void doneAndBackReturnTheText() {
        // The IME Done action on the field finishes just like OK does.
        UnitySoftInputActivity done = start(" typed ");
        ((EditText) done.findViewById(R.id.txtInput)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertResult(done, "typed");

        UnitySoftInputActivity back = start("back ");
        // Back also returns RESULT_OK with the trimmed text, not a cancellation.
        back.onBackPressed();
        assertResult(back, "back");
    }
}
