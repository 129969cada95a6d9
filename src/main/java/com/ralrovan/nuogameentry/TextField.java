/*
 * Drives one EditText, controlled from native code, that overlays the screen to collect keyboard
 * input. Static entry points forward to the single instance created by onCreate, and every view
 * change is posted to the UI thread. open sets the input type, character filter, position and
 * size, shows the soft keyboard and reports event 0. While mIsOpen is true, an editor action
 * reports event 2, back reports event 3, and layout changes report the keyboard height as a
 * fraction of the screen through keyboardHeight. close, which pause also uses, hides and clears
 * the field and silences those reports.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class TextField {

    private static final boolean LOG_ENABLED = false;

    /**
     * Implemented in native code; it receives the keyboard height as a fraction of the root view
     * height, sent only when that fraction changes.
     */
    public static native void keyboardHeight(float height);
    /**
     * Implemented in native code; type is 0 when the field opens, 2 on an editor action and 3 on
     * back, each with the field's current text.
     */
    public static native void keyboardTextEvent(int type, String textField);

    private EditText mTextEditField = null;
    private Activity mActivity = null;
    private InputMethodManager mKeyboard = null;
    private KeyFilter mInputFilter = null;
    /**
     * Gate for the back, editor-action and layout callbacks; it becomes true at the end of an open
     * and false on close.
     */
    private boolean mIsOpen = false;
    /**
     * Last fraction sent to keyboardHeight; it is not reset on close, so a reopen with the same
     * keyboard height sends nothing.
     */
    private float mHomogeneousKeyboardHeight = 0;

    private static TextField mSingleton;

    public static void onCreate(Activity activity) {
        mSingleton = new TextField(activity);
    }

    /**
     * Catches only an NPE from an unset singleton on the calling thread; errors inside the posted
     * runnable surface on the UI thread instead. The wrappers below follow the same pattern.
     */
    public static void open(String text, int x, int y, int minWidth, int minHeight, int keyboardType, boolean isPassword) {
        try {
            mSingleton.internalOpen(text, x, y, minWidth, minHeight, keyboardType, isPassword);
        } catch(NullPointerException e) {
            NuoLog.reportError("Uninitialized singleton member.", e);
        }
    }

    public static void setPosition(int x, int y, int minWidth, int minHeight) {
        try {
            mSingleton.internalSetPosition(x, y, minWidth, minHeight);
        } catch(NullPointerException e) {
            NuoLog.reportError("Uninitialized singleton member.", e);
        }
    }

    public static void setText(String text) {
        try {
            mSingleton.internalSetText(text);
        } catch(NullPointerException e) {
            NuoLog.reportError("Uninitialized singleton member.", e);
        }
    }

    public static void close() {
        try {
            mSingleton.internalClose();
        } catch(NullPointerException e) {
            NuoLog.reportError("Uninitialized singleton member.", e);
        }
    }

    public static void onPause() {
        try {
            mSingleton.internalOnPause();
        } catch(NullPointerException e) {
            NuoLog.reportError("Uninitialized singleton member.", e);
        }
    }

    public static void onResume() {
        try {
            mSingleton.internalOnResume();
        } catch(NullPointerException e) {
            NuoLog.reportError("Uninitialized singleton member.", e);
        }
    }

    private TextField(Activity activity) {
        mActivity = activity;
        // Built with the application context; the field is added to the Activity's content view
        // below.
        mTextEditField = new EditText(mActivity.getApplicationContext()){
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // While the field is open, intercepts back before the IME sees it and consumes it,
                // leaving the native side to decide whether to close. There is no action check, so
                // the down and up events of one press each fire event 3.
                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {   // BACK BUTTON
                    if(mIsOpen) {
                        keyboardTextEvent(3, mTextEditField.getText().toString());
                        return true;
                    }
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };

        mKeyboard = (InputMethodManager)mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        ViewGroup.LayoutParams editLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mActivity.addContentView(mTextEditField, editLayout);
        // Posts a close so the field starts invisible, disabled and empty once the UI thread runs
        // it.
        internalClose();

        //
        // Detect when the mTextEditField box has been changed somehow
        //
        mTextEditField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //
        // Detect when the Done button has been pressed in the action bar, this
        // fires the native event for when we wish to close the virtual keyboard
        //
        TextView.OnEditorActionListener keyboardListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires for any action id, not only Done; returning false keeps the default
                // handling.
                if(mIsOpen) keyboardTextEvent(2, mTextEditField.getText().toString());
                return false;
            }
        };
        mTextEditField.setOnEditorActionListener(keyboardListener);


        //
        // Detect when the keyboard fully appears so we can return the accurate
        // height of the keyboard so the text fields can be open in sync with it
        //
        final View rootView = mActivity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ignored while closed, so layout passes with other causes send nothing.
                if(!mIsOpen) return;
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                float screenHeight = rootView.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                float keypadHeight = screenHeight - (r.bottom - r.top);
                // Example: root height 2000 and visible frame top 60, bottom 1200 give 2000 - 1140
                // = 860, a fraction of 0.43. A frame spanning the full height gives 0.
                float keyboardHeight = keypadHeight/screenHeight;

                // Exact float comparison; only a change is forwarded.
                if(keyboardHeight != mHomogeneousKeyboardHeight) {
                    mHomogeneousKeyboardHeight = keyboardHeight;
                    keyboardHeight(mHomogeneousKeyboardHeight);
                }
            }
        });
    }

    private void internalOpen(final String text, final int x, final int y, final int minWidth, final int minHeight, final int keyboardType, final boolean isPassword) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Maps keyboardType to an input type and a fresh KeyFilter: 0 and unknown values
                // allow any character, 1 allows email characters, 2 allows alphanumerics.
                // isPassword masks only types 0 and 2, and type 2 otherwise shows a
                // visible-password keyboard.
                int mobileInput = 0;
                switch( keyboardType ) {
                    case 0:
                        mobileInput = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                        if( isPassword ) {
                            mobileInput |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                        }
                        // Constructing a KeyFilter installs it as the field's only filter,
                        // replacing the previous one.
                        mInputFilter = new KeyFilter(mTextEditField);
                        break;
                    case 1:
                        mobileInput = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                        mInputFilter = new KeyFilter(mTextEditField);
                        mInputFilter.setMode(1);
                        break;
                    case 2:
                        mobileInput = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                        if( isPassword ) {
                            mobileInput |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                        } else {
                            mobileInput |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                        }
                        mInputFilter = new KeyFilter(mTextEditField);
                        mInputFilter.setMode(2);
                        break;
                    default:
                        // Only the no-suggestions flag is set here, with no input class bits.
                        mobileInput = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                        mInputFilter = new KeyFilter(mTextEditField);
                }

                // The filter is already installed, so both setText calls pass the text through it;
                // in email mode an initial "a b" is shown as "ab".
                mTextEditField.setText(text);
                mTextEditField.setInputType( mobileInput );
                // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from replacing the screen with its own
                // full-screen editor in landscape.
                mTextEditField.setImeOptions(mTextEditField.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                mTextEditField.setText(text);
                mTextEditField.setEnabled(true);
                mTextEditField.setVisibility(View.VISIBLE);
                mTextEditField.setX(x);
                mTextEditField.setY(y);
                mTextEditField.setMinimumWidth(minWidth);
                // The maximum width equals minWidth, so the field is fixed at that width.
                mTextEditField.setMaxWidth(minWidth);
                mTextEditField.setMinimumHeight(minHeight);
                mTextEditField.setTextColor(Color.WHITE);
                mTextEditField.setBackgroundColor(Color.TRANSPARENT);
                try {
                    // Reflectively sets TextView's private mCursorDrawableRes to 0; if the field
                    // is absent or inaccessible, the exception is swallowed and the open
                    // continues.
                    Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                    f.setAccessible(true);
                    f.set(mTextEditField, 0);
                } catch(Exception e) { }
                // The input method shows the keyboard only for the focused view.
                mTextEditField.requestFocus();
                mKeyboard.showSoftInput(mTextEditField, 0);
                // Selects the initial text so the first keystroke replaces it.
                mTextEditField.selectAll();
                // Reports the text argument as given, not the filtered text now in the field.
                keyboardTextEvent(0, text);
                // Set only after setup; layout callbacks run later on the UI thread and see it
                // true then.
                mIsOpen = true;
            }
        });
    }

    /**
     * Unlike open, this resets padding to zero and leaves the maximum width from the last open
     * unchanged.
     */
    private void internalSetPosition(final int x, final int y, final int minWidth, final int minHeight) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextEditField.setPadding(0,0,0,0);
                mTextEditField.setX(x);
                mTextEditField.setY(y);
                mTextEditField.setMinimumWidth(minWidth);
                mTextEditField.setMinimumHeight(minHeight);
            }
        });
    }

    /**
     * Text set here also passes through the current KeyFilter, and no native event is sent.
     */
    private void internalSetText(final String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextEditField.setText(text);
            }
        });
    }

    /**
     * Asynchronous: the field is hidden, disabled and cleared when the UI thread runs this, not by
     * the time the method returns.
     */
    private void internalClose() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mTextEditField != null) {
                    mTextEditField.setVisibility(View.INVISIBLE);
                    mTextEditField.setEnabled(false);
                    mTextEditField.setText("");
                    mIsOpen = false;
                }
            }
        });
    }

    /**
     * Pausing closes the field, which also silences the back, editor-action and layout reports.
     */
    private void internalOnPause() {
        internalClose();
    }

    private void internalOnResume() {
        // Only a field that is still visible gets its keyboard shown again.
        if(mTextEditField.getVisibility() == View.VISIBLE) {
            // Force the keyboard open again after a short delay
            final Timer timer = new Timer(true);
            // Daemon timer with a first run after 500 ms; the 10000 ms period never matters
            // because the first UI-thread run cancels the timer, so the keyboard is shown once.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mKeyboard.showSoftInput(mTextEditField, 0);
                            timer.cancel();
                            timer.purge();
                        }
                    });
                }
            }, 500, 10000);
        }
    }

    /**
     * Character-whitelist filter; an empty whitelist, the default and mode 0, allows everything.
     */
    private class KeyFilter implements InputFilter {
        private String allowedChars = "";
        private int mode = 0;

        KeyFilter(EditText editText) {
            // Sets this filter as the only one on the field, dropping any earlier KeyFilter.
            editText.setFilters(new InputFilter[] {this});
        }

        /**
         * An unknown mode leaves the whitelist as it was but still stores the mode value.
         */
        public void setMode(int mode) {
            switch(mode) {
                case 0: { allowedChars = ""; break; }                                                                                                                   // ANY
                case 1: { allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_.@-+"; break; }                                               // EMAIL
                case 2: { allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"; break; }                                                    // ALPHA NUMERIC
            }
            this.mode = mode;
        }

        /**
         * Linear scan of the whitelist for each character.
         */
        private boolean isAllowed(char c) {
            if(allowedChars.isEmpty()) return true;
            for (int i = 0; i < allowedChars.length(); i++) {
                if (allowedChars.charAt(i) == c) return true;
            }
            return false;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Keeps the allowed characters of the input; null, when none was dropped, keeps its spans.
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (isAllowed(source.charAt(i))) kept.append(source.charAt(i));
            }
            // Example: typing "ab!" in mode 2 keeps "ab" and returns it, dropping "!"; typing "ab"
            // keeps every character and returns null, which accepts the source unchanged.
            return (kept.length() == end - start) ? null : kept;
        }
    }
}
