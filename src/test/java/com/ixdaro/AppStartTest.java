package com.ixdaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.common.PassHelper;
import com.torsavo.pass.order.MYOrderActivity;
import com.torsavo.pass.order.MYOrderInfo;
import com.torsavo.pass.order.PayOrderManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends GameTestBase {

    // J1: Robolectric starts MainApplication from the manifest; MYPass.initPass has run for real
    @Test
    public void appStartInitialisesPass() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        assertFalse(app.getSharedPreferences("MYPass_Data", 0).getString("MY_Account_DeviceID", "").isEmpty());
        assertSame(game, PassHelper.getCurrentActivity());
        assertEquals("000000", AccountManager.getInstance().getChannel());

        // PayOrderManager has the app id: an order opens the cashier instead of failing
        List<MYOrderInfo.MYOrderResultType> results = new ArrayList<>();
        PayOrderManager.getInstance().startOrder(new MYOrderInfo(), (result, dialog, info) -> results.add(result));
        assertTrue(results.isEmpty());
        assertTrue(openStarted(MYOrderActivity.class) != null);
    }
}
