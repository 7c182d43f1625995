package com.velmeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.TextView;

import com.velmeto.app.activities.IndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

    @Test
    public void launcherShowsAQuoteAndItsAuthor() throws Exception {
        Activity activity = Start.launch();

        assertTrue(activity instanceof IndexActivity);
        Resources res = activity.getResources();
        String quote = ((TextView) activity.findViewById(R.id.tvLogoText)).getText().toString();
        String author = ((TextView) activity.findViewById(R.id.tvLogoAuthor)).getText().toString();
        int n = 1;
        while (n <= 12 && !quote.equals(res.getString(res.getIdentifier("text_" + n, "string", activity.getPackageName())))) {
            n++;
        }
        assertTrue(quote, n <= 12);
        assertEquals(res.getString(res.getIdentifier("author_" + n, "string", activity.getPackageName())), author);
    }
}
