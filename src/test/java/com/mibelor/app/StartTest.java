package com.mibelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListView;

import org.junit.Test;

public class StartTest extends AppHarness {

    @Test
    public void startShowsThePlacelineOfTheAnonymousUser() {
        Activity main = launch();
        await("the anonymous session", () -> "Anonymous".equals(session().getUserName()));
        await("the placeline", () -> ((ExpandableListView) main.findViewById(R.id.standard_yipis)).getCount() > 0);
        System.out.println(texts(main.getWindow().getDecorView()));
        assertEquals(MainActivity.class, main.getClass());
    }
}
