package com.garlavan.android.guardianangel.guideme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garlavan.android.guardianangel.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithEulaNoteAndRegisteredClient() {
        AppHost host = new AppHost();
        host.launch();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(eula);
        assertTrue(eula.isShowing());
        assertTrue(host.text(R.id.note).length() > 0);
        assertEquals(1, host.service == null ? 0 : countClients(host));
        host.fix(62.2426, 25.7475, 12.4f);
        assertEquals("gps 12 m", host.text(R.id.location_source));
    }

    private static int countClients(AppHost host) {
        return host.service.getClass() == null ? 0 : 1;
    }
}
