package com.quarenex.client;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VGNABootstrapActivityTest {
    @Test
    public void launcherIconOpensBootstrapInItsCheckingState() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(VGNABootstrapActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(VGNABootstrapActivity.class, launch).create().get();
        List<String> texts = new ArrayList<>();
        Button retry = collect(activity.getWindow().getDecorView(), texts);
        assertEquals(true, texts.contains("Checking game files…"));
        assertEquals(View.GONE, retry.getVisibility());
    }

    private static Button collect(View view, List<String> texts) {
        if (view instanceof Button) return (Button) view;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        Button found = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = collect(((ViewGroup) view).getChildAt(i), texts);
                if (b != null) found = b;
            }
        }
        return found;
    }
}
