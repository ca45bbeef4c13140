/*
 * Hosts a purchase for the tests. onCreate makes one TextView the whole content, buy starts a
 * TuneDCB charge with this activity as the callback, and the callback writes the outcome into that
 * TextView.
 */
package com.velledex.aseandcb.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.velledex.aseandcb.AseandcbResult;
import com.velledex.aseandcb.TuneDCB;

/** The example host: a game's Activity that sells an item through TuneDCB and shows the outcome. */
public class ExampleGameActivity extends Activity implements AseandcbResult {
    TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The AppCompat theme is set before super.onCreate, because support AlertDialogs fail
        // without one.
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
        result = new TextView(this);
        setContentView(result);
    }

    /** The player buys an item; amount is in sen ("100" is RM 1.00). */
    public TuneDCB buy(String amount, String item, String appID, String appSecret) {
        // A new TuneDCB is made for each purchase and returned, so a caller can drive it further.
        TuneDCB dcb = new TuneDCB();
        dcb.TuneDCBPay(this, amount, item, appID, appSecret);
        return dcb;
    }

    @Override
    public void AseandcbChargingResult(String referenceCode, String chargingStatusCode, String amount, String operator) {
        // The fields are joined with spaces as operator, status, reference and amount, the format
        // the tests compare against.
        result.setText(operator + " " + chargingStatusCode + " " + referenceCode + " " + amount);
    }
}
