package com.mivorio.dev341420.app596037;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast21225Test {
    private AppHost host;
    private Podcast21225 list;

    @Before
    public void setUp() throws Exception {
        FeedServer.start();
        host = new AppHost();
        list = Robolectric.buildActivity(Podcast21225.class, new Intent()).setup().get();
        host.settle();
    }

    @Test
    public void explore() {
        ListView lv = list.getListView();
        System.out.println("playlist=" + list.playlist + " count=" + (lv.getAdapter() == null ? -1 : lv.getAdapter().getCount()));
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) System.out.println(((AudioItem) lv.getAdapter().getItem(i)).getTitle());
        System.out.println("svc=" + list.audioService + " cache=" + list.audioCacheService);
    }
}
