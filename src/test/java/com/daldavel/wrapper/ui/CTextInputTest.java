/*
 * Exercises the text-input controls that native code manages through MainActivity's Uic* methods,
 * each control addressed by an integer id. After a setter, a test idles the main looper before it
 * looks at the EditText the control puts inside the TextInputLayout frame. Getters are read
 * straight after typing, with no idle. The tests cover create and destroy with a duplicate and an
 * unknown id, text, focus, the done action, a maximum length, and masking for secure input.
 */
package com.daldavel.wrapper.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.R;
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.MainActivity;
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.server.HiveStandInServer;

/** The native game's text-input controls (WrapperActivity's Uic* calls) over CTextInputLayout. */
@RunWith(RobolectricTestRunner.class)
public class CTextInputTest {

    @Test
    public void controlTakesTextAndReportsFocusTypingAndReturn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ids must be unique. Creating id 3 returns 0, and a second create with the same id
        // returns -1 while the first control exists.
        assertEquals(0, activity.UicCreateTextInput(3, 10, 20, 200, 40, 1));
        assertEquals(-1, activity.UicCreateTextInput(3, 10, 20, 200, 40, 1));
        activity.UicSetTextInputProperty_TEXT(3, "name");
        shadowOf(Looper.getMainLooper()).idle();

        // Each control is a FrameLayout that wraps its EditText. With one control, the field is
        // child 0 of the layer's child 0.
        FrameLayout layer = activity.findViewById(R.id.TextInputLayout);
        EditText field = (EditText) ((FrameLayout) layer.getChildAt(0)).getChildAt(0);
        assertEquals("name", field.getText().toString());
        // The second create argument, 10, becomes the field's left margin.
        assertEquals(10, ((FrameLayout.LayoutParams) field.getLayoutParams()).leftMargin);

        activity.UicSetTextInputProperty_FOCUS(3, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(field.hasFocus());

        // The user types: the control takes the text, as bytes in the game's encoding.
        field.setText("name2");
        // Text typed into the EditText is read back as UTF-8 bytes. TEXT_LENGTH gives 5 for
        // "name2".
        assertArrayEquals("name2".getBytes(StandardCharsets.UTF_8), (byte[]) activity.UicGetTextInputProperty_TEXT(3));
        assertEquals(5, activity.UicGetTextInputProperty_TEXT_LENGTH(3));

        // The return key ends the editing: the control gives up its focus.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        // FOCUS reads 0 once the done action has cleared focus. An id with no control reads -1, as
        // checked after destroy below.
        assertEquals(0, activity.UicGetTextInputProperty_FOCUS(3));
        assertTrue(!field.hasFocus());

        assertEquals(0, activity.UicDestroyTextInput(3));
        shadowOf(Looper.getMainLooper()).idle();
        // Destroy removes the control's frame, leaving the layer with no children.
        assertEquals(0, layer.getChildCount());
        assertEquals(-1, activity.UicGetTextInputProperty_FOCUS(3));
    }

    @Test
    public void textOverTheMaxLengthIsCut() throws Exception {
        MainActivity activity = StartApp.launch(HiveStandInServer.start());
        activity.UicCreateTextInput(3, 10, 20, 200, 40, 1);
        // The maximum, set before the text, cuts "TowerKing99" (11 characters) to its first 6,
        // "TowerK".
        activity.UicSetTextInputProperty_MAX_TEXT_LENGTH(3, 6);
        activity.UicSetTextInputProperty_TEXT(3, "TowerKing99");
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("TowerK".getBytes(StandardCharsets.UTF_8), (byte[]) activity.UicGetTextInputProperty_TEXT(3));
    }

    @Test
    public void secureInputStaysMaskedWhenCapitalizationIsSet() throws Exception {
        MainActivity activity = StartApp.launch(HiveStandInServer.start());
        activity.UicCreateTextInput(3, 10, 20, 200, 40, 1);
        activity.UicSetTextInputProperty_SECURE(3, true);
        // Capitalization is set after SECURE. The variation bits of the input type must still
        // equal TYPE_TEXT_VARIATION_PASSWORD.
        activity.UicSetTextInputProperty_KEYBOARD_CAPITALIZATION(3, 0);
        shadowOf(Looper.getMainLooper()).idle();

        FrameLayout layer = activity.findViewById(R.id.TextInputLayout);
        EditText field = (EditText) ((FrameLayout) layer.getChildAt(0)).getChildAt(0);
        int variation = field.getInputType() & InputType.TYPE_MASK_VARIATION;
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, variation);
    }
}
