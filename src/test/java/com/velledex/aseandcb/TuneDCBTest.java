package com.velledex.aseandcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.velledex.aseandcb.example.ExampleGameActivity;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TuneDCBTest {
    ExampleGameActivity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
    }

    @Test
    public void unreachableServerGivesFailedConnect() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            TuneDCB.SERVER_URL = "http://127.0.0.1:" + socket.getLocalPort();
        }
        game.buy("100", "ITEM", "app", "secret");
        assertEquals("Error! | Failed Connect to server!", awaitPopup());
    }

    /** Runs the main looper until an AlertDialog shows; returns its "title | message". */
    String awaitPopup() {
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog popup = ShadowDialog.getLatestDialog();
        TextView title = popup.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = popup.findViewById(android.R.id.message);
        return title.getText() + " | " + message.getText();
    }

    static void await(BooleanSupplier shown) {
        long end = System.currentTimeMillis() + 10000;
        while (!shown.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
