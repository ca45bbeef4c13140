/*
 * Runs a carrier-billing purchase as a chain of asynchronous HTTP GET steps, where each step
 * passes its server reply to the next one from onPostExecute on the UI thread. TuneDCBPay stores
 * the purchase details and starts the app lookup, which fills APP_NAME. The SIM and the saved
 * preferences then choose between the registration dialog and the PIN dialog. Registration
 * validates the phone number, name and IC, saves them, and leads to the PIN dialog. That dialog
 * requests a PIN and compares the typed value with the one the server returned. A matching PIN
 * triggers the charge, whose status and reference go back to the caller's context as an
 * AseandcbResult, and every step reads instance fields written by the steps before it.
 */
package com.velledex.aseandcb;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Although this class extends Activity, every dialog, preference, toast and system service here
 * goes through CONTEXT, the context passed to TuneDCBPay or CheckSim. That context must be able to
 * host dialogs, and for charging it must also implement AseandcbResult.
 */
public class TuneDCB extends Activity{
    private Context CONTEXT; 
    private String IMSI;
    /**
     * Purchase state shared by all steps: AMOUNT, ITEM, APP_ID and APP_SECRET come from
     * TuneDCBPay, APP_NAME from the app lookup, PIN and VERIFICATION_STATUS from the verification
     * reply, and CHARGING_STATUS_CODE and REFERENCE_CODE from the charge reply.
     */
    private String AMOUNT, ITEM, APP_ID, APP_SECRET, APP_NAME, RESULT, REFERENCE_CODE, CHARGING_STATUS_CODE, VERIFICATION_STATUS, PIN;
    private String CHECK_REGISTERED_USER_STATUS, CHECK_USER_PIN, VERIFICATION_TAG;
    /**
     * Filled from the registration form only after all three inputs are non-empty; USER_MSISDN is
     * also the fallback number when no msisdn has been saved in preferences.
     */
    private String USER_IC, USER_MSISDN, USER_NAME;
    /**
     * Base for every endpoint built below; since it is public and static, changing it redirects
     * all later requests from every instance.
     */
    public static String SERVER_URL = "http://203.0.113.10";
    /**
     * Points at the image view of the most recently built dialog, so a LoadImage that finishes
     * late draws into whichever dialog was built last.
     */
    ImageView img;
    /**
     * Written by LoadImage on a background thread; if a later download fails, the bitmap from an
     * earlier successful download is returned again.
     */
    Bitmap bitmap;
    
    /**
     * Entry point of the flow: keeps the caller's context and purchase values in fields and starts
     * the app lookup, returning before any network work finishes. AMOUNT is expected as a whole
     * number of sen in text, such as "150" for RM 1.50.
     */
    public void TuneDCBPay(Context context, String amount, String item, String appID, String appSecret)
    {
    	CONTEXT = context;
        AMOUNT = amount;
        ITEM = item;
        APP_ID = appID;
        APP_SECRET = appSecret;
        GetAppName();
    }
    
    public void GetAppName()
    {   
        // applicationContext must be assigned before execute, because execute runs onPreExecute at
        // once, and onPreExecute shows the progress dialog with that context.
        GetAppNameTask task = new GetAppNameTask();
        task.applicationContext = CONTEXT;
        String URLloc = null;
		try {
			// Both credentials are URL-encoded so characters such as & or = inside them cannot
			// split the query string.
			URLloc = SERVER_URL + "/Game/API/TuneDCB/GetInfo.aspx?appsid="
			 + URLEncoder.encode(APP_ID, "UTF-8") + "&appssecret=" + URLEncoder.encode(APP_SECRET, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			e.printStackTrace();
		}
        // The flow continues in GetAppNameTask.onPostExecute, which passes the reply to AppName.
        task.execute(new String[]{URLloc}); 
    }
    
    /**
     * Interprets the app lookup reply. The first two checks match the texts that getRequest and
     * request return on failure, but any server body containing "Error" is also treated as a
     * failure. Otherwise the body is split on semicolons and field 1 becomes APP_NAME, so "OK;My
     * Game;x" gives "My Game". With no semicolon, APP_NAME keeps its earlier value.
     */
    public void AppName(String app)
    {
        String[] splited = app.split(";");
        
        if(app.contains("Failed Connect"))
        {
        	popup("Error!", app);
        }
        else if(app.contains("Error"))
        {
        	popup("Error!", app);
        }
        else if(app.contains("Game not Exist"))
        {
        	popup("Service Unavailable", "Invalid ForestID and ForestKey");
        }
        else
        {
        	// The loop acts only when i is 1, so it amounts to reading splited[1] when that field
        	// exists.
        	for(int i=0;i<splited.length;i++)
        	{
        		if(i!=0)
	           	{
        			if(i==1)
        			{
        				APP_NAME = splited[i].trim();
        			}
        		}
        	}
        	// Reached only on a successful lookup; every branch above ends with a popup and the
        	// flow stops there.
        	TuneDCBPayProceed(); 
        }
    }
    
    /**
     * Chooses the next dialog from the SIM check and from the preferences saved by
     * ProcessCheckRegisteredUser. With an accepted SIM, the PIN dialog appears only when the saved
     * imsi equals the current subscriber ID and registered is "1". A different SIM leads to
     * registration again, so swapping SIMs forces re-registration. The "0" defaults make a first
     * run look unregistered, and a registered value other than "0" or "1" shows nothing.
     */
    public void TuneDCBPayProceed()
    {
    	SharedPreferences sharedPreferences = CONTEXT.getSharedPreferences
        		("TunetalkData", Activity.MODE_PRIVATE);
    	String registered = sharedPreferences.getString("registered", "0");
    	String imsi = sharedPreferences.getString("imsi", "0");
    	String sim = CheckSim(CONTEXT);
    	if(sim.equals("1"))
    	{
    		if(imsi.equals(getIMSI(CONTEXT)))
        	{
    			if(registered.equals("0"))
            	{
            		RegisterUser();
            	}
            	else if(registered.equals("1"))
            	{
            		CheckPin();
            	}
        	}
    		else
        	{
        		RegisterUser();
        	}
    	}
    	else if(sim.equals("0"))
    	{
    		popup("Service not Available", "This service is for TuneTalk user only.");
    	}
    	else if(sim.equals("2"))
    	{
    		popup("No SIM detected", "Please insert SIM Card.");
    	}
    }

    /**
     * Reads the subscriber ID from TelephonyManager, which needs the phone-state permission. The
     * ID can be null, for example with no SIM, and CheckSim reports that case as "2".
     */
    public String getIMSI(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSubscriberId();
    }
    
    /**
     * Returns a status code as text. "2" means no subscriber ID is available. "1" means the ID,
     * read as a number, lies in the inclusive range from start to end, and "0" covers everything
     * else. It also overwrites CONTEXT and the IMSI field. For example, an ID equal to end gives
     * "1", while end + 1 gives "0".
     */
    public String CheckSim(Context context)
    {
    	CONTEXT = context;
    	long start = 502195500000000l;
		long end = 502195599999999l;
		String result;
		IMSI = getIMSI(CONTEXT);
	    if ((IMSI==null)||(IMSI.equals(null))||(IMSI.equals("")))
	    {
	    	result="2";
	    }
	    else{
	    	if((Long.parseLong(IMSI)>=start) && (Long.parseLong(IMSI)<=end) )
	    	{
	    		result="1";
	    	}
	    	else
	    	{
	    		result="0";
	    	}
	    }
	    return result;
    }
    
    /**
     * Shows the registration form built by DialogLayout and finds its views by the IDs that
     * DialogLayout assigns. Here the instruction line is hidden and the secondary line carries the
     * prompt. Continue passes the inputs on to CheckRegisteredUser; cancelling the dialog has no
     * listener, so the flow simply ends.
     */
    public void RegisterUser()
    {
    	final Dialog dialog = new Dialog(CONTEXT, android.R.style.Theme_Holo_Light_Dialog);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(DialogLayout());
        
        WindowManager mWindowManager = (WindowManager) CONTEXT.
		getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = mWindowManager.getDefaultDisplay();
		// Only rotations 0, 90 and 270 are handled; at 180 the dialog keeps its default window
		// size.
		int orientation = mDisplay.getRotation();
		
		// 0 is Portrait
		if (orientation == Surface.ROTATION_0) 
		{
		    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    Window window = dialog.getWindow();
		    lp.copyFrom(window.getAttributes());
		    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		    window.setAttributes(lp);
		} 
		else if ((orientation == Surface.ROTATION_90) || 
		(orientation == Surface.ROTATION_270)) 
		{ // 90 & 270 is Landscape
		    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    Window window = dialog.getWindow();
		    lp.copyFrom(window.getAttributes());
     
     	// Setting 2/3 Dialog Measure Width When Landscape
    	int twoThirdsScreenWidth = this.CONTEXT.getResources().
    	getDisplayMetrics().widthPixels * 2 / 3;
     
		    // Integer arithmetic multiplies before dividing, so a 1920-pixel-wide screen gives
		    // 1280 and a 1000-pixel one gives 666.
		    lp.width = twoThirdsScreenWidth;
		    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		    window.setAttributes(lp);
		}
		
		// findViewById can use these small IDs because the dialog's content is exactly the tree
		// DialogLayout returned.
		img = (ImageView)dialog.findViewById(7);
		img.setScaleType(ScaleType.FIT_START);
		// The logo loads asynchronously and appears only if the download succeeds; the dialog is
		// shown without waiting for it.
		new LoadImage().execute("http://images.example/wp-content/uploads/2015/07/tunedcblogo.png");
		
		TextView gamePrice = (TextView)dialog.findViewById(2);
    	TextView gameTitle = (TextView)dialog.findViewById(1);
    	
    	TextView txt_instruction = (TextView)dialog.findViewById(3);
    	TextView txt_resetpin = (TextView)dialog.findViewById(33);
    	
    	LinearLayout btn_continue = (LinearLayout)dialog.findViewById(8);
    	final EditText msisdn = (EditText)dialog.findViewById(4);
    	final EditText userIC = (EditText)dialog.findViewById(5);
    	final EditText userName = (EditText)dialog.findViewById(6);
    	txt_instruction.setVisibility(View.GONE);
    	txt_resetpin.setText("Please Input Your Details Below");
    	
    	// Maps AMOUNT in sen to a ringgit label, so "250" becomes "RM 2.50". Only the listed
    	// values are matched; any other amount leaves the "RM 2" placeholder from DialogLayout.
    	if(AMOUNT.equals("10"))
        {
            gamePrice.setText("RM 0.10");
        }
        else if(AMOUNT.equals("20"))
        {
            gamePrice.setText("RM 0.20");
        }
        else if(AMOUNT.equals("30"))
        {
            gamePrice.setText("RM 0.30");
        }
        else if(AMOUNT.equals("40"))
        {
            gamePrice.setText("RM 0.40");
        }
        else if(AMOUNT.equals("50"))
        {
            gamePrice.setText("RM 0.50");
        }
        else if(AMOUNT.equals("60"))
        {
            gamePrice.setText("RM 0.60");
        }
        else if(AMOUNT.equals("70"))
        {
            gamePrice.setText("RM 0.70");
        }
        else if(AMOUNT.equals("80"))
        {
            gamePrice.setText("RM 0.80");
        }
        else if(AMOUNT.equals("90"))
        {
            gamePrice.setText("RM 0.90");
        }
    	else if(AMOUNT.equals("100"))
        {
            gamePrice.setText("RM 1.00");
        }
        else if(AMOUNT.equals("150"))
        {
            gamePrice.setText("RM 1.50");
        }
        else if(AMOUNT.equals("200"))
        {
            gamePrice.setText("RM 2.00");
        }
        else if(AMOUNT.equals("250"))
        {
            gamePrice.setText("RM 2.50");
        }
        else if(AMOUNT.equals("300"))
        {
            gamePrice.setText("RM 3.00");
        }
        else if(AMOUNT.equals("350"))
        {
            gamePrice.setText("RM 3.50");
        }
        else if(AMOUNT.equals("400"))
        {
            gamePrice.setText("RM 4.00");
        }
        else if(AMOUNT.equals("450"))
        {
            gamePrice.setText("RM 4.50");
        }
        else if(AMOUNT.equals("500"))
        {
            gamePrice.setText("RM 5.00");
        }
        else if(AMOUNT.equals("550"))
        {
            gamePrice.setText("RM 5.50");
        }
        else if(AMOUNT.equals("600"))
        {
            gamePrice.setText("RM 6.00");
        }
        else if(AMOUNT.equals("650"))
        {
            gamePrice.setText("RM 6.50");
        }
        else if(AMOUNT.equals("700"))
        {
            gamePrice.setText("RM 7.00");
        }
        else if(AMOUNT.equals("750"))
        {
            gamePrice.setText("RM 7.50");
        }
        else if(AMOUNT.equals("800"))
        {
            gamePrice.setText("RM 8.00");
        }
        else if(AMOUNT.equals("850"))
        {
            gamePrice.setText("RM 8.50");
        }
        else if(AMOUNT.equals("900"))
        {
            gamePrice.setText("RM 9.00");
        }
        else if(AMOUNT.equals("950"))
        {
            gamePrice.setText("RM 9.50");
        }
        else if(AMOUNT.equals("1000"))
        {
            gamePrice.setText("RM 10.00");
        }
    	gameTitle.setText(ITEM+" ("+APP_NAME+")    ");
    	btn_continue.setOnClickListener
        (new View.OnClickListener()
            {  
                public void onClick(View arg) 
                {
                	// All three fields must be non-empty; input made only of spaces still passes
                	// this check.
                	if((msisdn.getText().toString().equals(""))||(userIC.getText().toString().equals(""))||(userName.getText().toString().equals("")))
                	{
                		Toast.makeText(CONTEXT, "Please fill all the form", Toast.LENGTH_SHORT).show();
                	}
                	else
                	{
                		USER_IC = userIC.getText().toString();
                		USER_MSISDN = msisdn.getText().toString();
                		USER_NAME = userName.getText().toString();
                        // The form is dismissed before validation, so if the server rejects the
                        // user only a popup follows and the purchase must be restarted with
                        // TuneDCBPay.
                        dialog.dismiss();
                        CheckRegisteredUser();
                	}
                }
            } 
        );  
        dialog.setCancelable(true);
        dialog.show();
    }
    
    /**
     * Sends the phone number, name and IC for validation; CheckRegisteredUserTask hands the reply
     * to ProcessCheckRegisteredUser.
     */
    public void CheckRegisteredUser()
    {
    	CheckRegisteredUserTask task = new CheckRegisteredUserTask();
        task.applicationContext = CONTEXT;
        String URLloc = null;
		try {
			URLloc = SERVER_URL + "/TuneDCBAPI/TuneDCB/ValidateMSISDN.aspx?msisdn="
					+URLEncoder.encode(USER_MSISDN, "UTF-8")+"&fullname="
					+URLEncoder.encode(USER_NAME, "UTF-8")+"&icnumber="
					+URLEncoder.encode(USER_IC, "UTF-8"); 
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        task.execute(new String[]{URLloc});
    }
    
    /**
     * Only "valid" counts as success, compared ignoring case and the trailing newline that request
     * adds. "invalid" and any other text, including the connection-failure text, show the same
     * error popup.
     */
    public void ProcessCheckRegisteredUser (String result)
    {
    	if(result.trim().equalsIgnoreCase("valid"))
    	{
    		SharedPreferences sharedPreferences = CONTEXT.getSharedPreferences
            		("TunetalkData", Activity.MODE_PRIVATE);
            // Stores what TuneDCBPayProceed checks next time: registered "1" plus the current
            // subscriber ID let later purchases skip registration. msisdn is the number used for
            // the PIN and charging requests. commit writes synchronously, so the values are saved
            // before CheckPin runs.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("registered", "1");
            editor.putString("msisdn", USER_MSISDN);
            editor.putString("imsi", getIMSI(CONTEXT));
            editor.commit();
            
            CheckPin();
    	}
    	else if (result.trim().equalsIgnoreCase("invalid"))
    	{
    		popup("Error", "Sorry, you are not a valid user. Please try again.");
    	}
    	else
    	{
    		popup("Error", "Sorry, you are not a valid user. Please try again.");
    	}
    }
    
    /**
     * Shows the PIN dialog from the same layout as registration, with the phone and IC fields
     * hidden and the name field reused as the PIN box. A PIN request is sent while the dialog is
     * built, and Continue compares the typed text with PIN, the value taken from the verification
     * reply.
     */
    public void CheckPin ()
    {
    	final Dialog dialog = new Dialog(CONTEXT, android.R.style.Theme_Holo_Light_Dialog);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(DialogLayout());
        
        WindowManager mWindowManager = (WindowManager) CONTEXT.
        getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        // Same window sizing as in RegisterUser; the two copies need to stay in step.
        int orientation = mDisplay.getRotation();
        
        // 0 is Portrait
        if (orientation == Surface.ROTATION_0) 
        {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        } 
        else if ((orientation == Surface.ROTATION_90) || 
        (orientation == Surface.ROTATION_270)) 
        { // 90 & 270 is Landscape
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
     
            // Setting 2/3 Dialog Measure Width When Landscape
            int twoThirdsScreenWidth = this.CONTEXT.getResources().
            getDisplayMetrics().widthPixels * 2 / 3;
     
            lp.width = twoThirdsScreenWidth;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        img = (ImageView)dialog.findViewById(7);
        img.setScaleType(ScaleType.FIT_START);
        new LoadImage().execute("http://images.example/wp-content/uploads/2015/07/tunedcblogo.png");
        
        TextView gamePrice = (TextView)dialog.findViewById(2);
        TextView gameTitle = (TextView)dialog.findViewById(1);
        LinearLayout btn_continue = (LinearLayout)dialog.findViewById(8);
        final EditText msisdn = (EditText)dialog.findViewById(4);
        final EditText userIC = (EditText)dialog.findViewById(5);
        final EditText userName = (EditText)dialog.findViewById(6);
        
        TextView txt_instruction = (TextView)dialog.findViewById(3);
        TextView txt_resetpin = (TextView)dialog.findViewById(33);
        txt_instruction.setText("Please input your PIN below");
        txt_resetpin.setText("Resend PIN?");
        txt_resetpin.setTextColor(Color.parseColor("#3F51B5"));
        txt_resetpin.setTypeface(null, Typeface.ITALIC);
        
        // Uses the "request" tag, which sets PIN but shows no popup; the reply may arrive after
        // this dialog is already visible.
        SendVerificationCode("request");
        
        // The secondary line acts as a resend link. After confirmation it sends a "reset" request,
        // whose reply replaces PIN and shows a popup saying whether the PIN was sent.
        txt_resetpin.setOnClickListener
        (new View.OnClickListener()
            {  
                public void onClick(View arg) 
                {
                	AlertDialog.Builder alert = new AlertDialog.Builder(CONTEXT)
					.setTitle("Resend PIN?")
					.setMessage("Are you sure want to resend PIN?")
					.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							SendVerificationCode("reset");
						}
					})
					
					.setNegativeButton("No",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							// "No" only closes the confirmation; the PIN dialog stays open.
							return;
						}
					});
					alert.show();
                }
            } 
        ); 
        
    	
        msisdn.setVisibility(View.GONE);
        userIC.setVisibility(View.GONE);
        // The name field (ID 6) is the PIN box, so the Continue handler below reads the PIN from
        // userName.
        userName.setHint("PIN");
        
        // Same amount-to-label mapping as in RegisterUser; both copies must be changed together.
        if(AMOUNT.equals("10"))
        {
            gamePrice.setText("RM 0.10");
        }
        else if(AMOUNT.equals("20"))
        {
            gamePrice.setText("RM 0.20");
        }
        else if(AMOUNT.equals("30"))
        {
            gamePrice.setText("RM 0.30");
        }
        else if(AMOUNT.equals("40"))
        {
            gamePrice.setText("RM 0.40");
        }
        else if(AMOUNT.equals("50"))
        {
            gamePrice.setText("RM 0.50");
        }
        else if(AMOUNT.equals("60"))
        {
            gamePrice.setText("RM 0.60");
        }
        else if(AMOUNT.equals("70"))
        {
            gamePrice.setText("RM 0.70");
        }
        else if(AMOUNT.equals("80"))
        {
            gamePrice.setText("RM 0.80");
        }
        else if(AMOUNT.equals("90"))
        {
            gamePrice.setText("RM 0.90");
        }
        else if(AMOUNT.equals("100"))
        {
            gamePrice.setText("RM 1.00");
        }
        else if(AMOUNT.equals("150"))
        {
            gamePrice.setText("RM 1.50");
        }
        else if(AMOUNT.equals("200"))
        {
            gamePrice.setText("RM 2.00");
        }
        else if(AMOUNT.equals("250"))
        {
            gamePrice.setText("RM 2.50");
        }
        else if(AMOUNT.equals("300"))
        {
            gamePrice.setText("RM 3.00");
        }
        else if(AMOUNT.equals("350"))
        {
            gamePrice.setText("RM 3.50");
        }
        else if(AMOUNT.equals("400"))
        {
            gamePrice.setText("RM 4.00");
        }
        else if(AMOUNT.equals("450"))
        {
            gamePrice.setText("RM 4.50");
        }
        else if(AMOUNT.equals("500"))
        {
            gamePrice.setText("RM 5.00");
        }
        else if(AMOUNT.equals("550"))
        {
            gamePrice.setText("RM 5.50");
        }
        else if(AMOUNT.equals("600"))
        {
            gamePrice.setText("RM 6.00");
        }
        else if(AMOUNT.equals("650"))
        {
            gamePrice.setText("RM 6.50");
        }
        else if(AMOUNT.equals("700"))
        {
            gamePrice.setText("RM 7.00");
        }
        else if(AMOUNT.equals("750"))
        {
            gamePrice.setText("RM 7.50");
        }
        else if(AMOUNT.equals("800"))
        {
            gamePrice.setText("RM 8.00");
        }
        else if(AMOUNT.equals("850"))
        {
            gamePrice.setText("RM 8.50");
        }
        else if(AMOUNT.equals("900"))
        {
            gamePrice.setText("RM 9.00");
        }
        else if(AMOUNT.equals("950"))
        {
            gamePrice.setText("RM 9.50");
        }
        else if(AMOUNT.equals("1000"))
        {
            gamePrice.setText("RM 10.00");
        }
        gameTitle.setText(ITEM+" ("+APP_NAME+")    ");
        btn_continue.setOnClickListener
        (new View.OnClickListener()
            {  
                public void onClick(View arg) 
                {
                	
                	if(userName.getText().toString().equals(""))
                	{
                		Toast.makeText(CONTEXT, "Please input the PIN", Toast.LENGTH_SHORT).show();
                	}
                	else
                	{
                		// The dialog closes before the comparison, so a wrong PIN ends in a popup
                		// without reopening this dialog.
                		dialog.dismiss();
                		// PIN stays null until a verification reply with at least three
                		// comma-separated fields has been processed, so this comparison depends on
                		// that reply having arrived.
                		if(PIN.equals(userName.getText().toString()))
                		{
                			DoCharging();
                		}
                		else
                		{
                			popup("Error", " Sorry, PIN Not Match. Please try again.");
                		}
                	}
                	
                }
            } 
        );  
        dialog.setCancelable(true);
        dialog.show();
    }
    
    /**
     * VERIFICATION_TAG is one shared field, so if a "request" and a "reset" are pending together,
     * both replies are handled with whichever tag was set last.
     */
    public void SendVerificationCode(String tag)
    {
    	VERIFICATION_TAG = tag;
    	SharedPreferences sharedPreferences = CONTEXT.getSharedPreferences
        		("TunetalkData", Activity.MODE_PRIVATE);
    	// Prefers the number saved at registration and falls back to USER_MSISDN from the current
    	// form when none is stored.
    	String msisdn = sharedPreferences.getString("msisdn", USER_MSISDN);
    	SendVerificationCodeTask task = new SendVerificationCodeTask();
        task.applicationContext = CONTEXT;
        String URLloc = null;
		try {
			// Only the phone number varies between calls; the status and PIN come back in the
			// reply parsed by SendVerificationCodeTask.
			URLloc = SERVER_URL + "/TuneDCBAPI/TuneDCB/Notification.aspx?username=YOUR_USERNAME&password=YOUR_PASSWORD"
					+"&msisdn="+URLEncoder.encode(msisdn, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        task.execute(new String[]{URLloc});
    }
    
    /**
     * Maps a PIN check reply, compared ignoring case and surrounding whitespace. "valid" starts
     * charging, while "invalid", "expired" and "notdeliver" each show their own message. Any other
     * reply does nothing.
     */
    public void ProcessCheckPINUser (String result)
    {
    	if(result.trim().equalsIgnoreCase("valid"))
    	{
    		DoCharging();
    	}
    	else if (result.trim().equalsIgnoreCase("invalid"))
    	{
    		popup("Error", " Sorry, PIN Not Match. Please try again.");
    	}
    	else if (result.trim().equalsIgnoreCase("expired"))
    	{
    		popup("Error", " Sorry, PIN is expired. Please try again.");
    	}
    	else if (result.trim().equalsIgnoreCase("notdeliver"))
    	{
    		popup("Error", " Sorry, PIN could Not deliver. Please try again.");
    	}
    }
    
    /**
     * Starts the charge with the app credentials, the saved number and AMOUNT.
     */
    public void DoCharging()
    {
    	SharedPreferences sharedPreferences = CONTEXT.getSharedPreferences
        		("TunetalkData", Activity.MODE_PRIVATE);
    	String msisdn = sharedPreferences.getString("msisdn", USER_MSISDN);
    	// If CONTEXT does not implement AseandcbResult, this cast throws ClassCastException before
    	// any request is sent.
    	DoChargingTask task = new DoChargingTask((AseandcbResult)CONTEXT);
        task.applicationContext = CONTEXT;
        String URLloc = null;
		
		try {
			URLloc = SERVER_URL + "/TuneDCBAPI/TuneDCB/Payment.aspx?forestid="
					+URLEncoder.encode(APP_ID, "UTF-8")+"&forestkey="+URLEncoder.encode(APP_SECRET, "UTF-8")
					+"&msisdn="
					+URLEncoder.encode(msisdn, "UTF-8")+"&amount="+URLEncoder.encode(AMOUNT, "UTF-8")+"&username=YOUR_USERNAME&password=YOUR_PASSWORD&description=charged";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        task.execute(new String[]{URLloc});
    }
    
    /**
     * Splits the charge reply on commas: field 0 becomes CHARGING_STATUS_CODE and field 1 becomes
     * REFERENCE_CODE, both trimmed so the newline from request is dropped. For example, "S1,R9\n"
     * gives "S1" and "R9". A one-field reply leaves REFERENCE_CODE at its previous value, which
     * starts as null. On a failed connection, the whole failure text becomes the status code.
     */
    public void ProcessDoCharging (String result)
    {
    	 String[] splited = result.split(",");
    	 
    	 for(int i=0;i<splited.length;i++)
         {
            if(i==0)
            {
            	CHARGING_STATUS_CODE = splited[i].trim();
            }
            else if(i==1)
            {
            	REFERENCE_CODE = splited[i].trim();
            }
         }
    }
    
    /**
     * Builds the dialog's view tree in code and gives fixed IDs to the views the dialogs look up:
     * 1 title, 2 price, 3 instruction, 33 secondary line, 4 phone, 5 IC, 6 name, 7 logo and 8 the
     * Continue button. From top to bottom, the layout is title and price side by side, then the
     * instruction, the secondary line and the three inputs, then logo and Continue in one row.
     */
    public LinearLayout DialogLayout ()
    {
    	TextView appTitle = new TextView(CONTEXT);
        appTitle.setId(1);
        LinearLayout.LayoutParams lparams = new 
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        appTitle.setLayoutParams(lparams);
        // Text sizes use scaled pixels so they follow the user's font scale.
        appTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP ,22);
        appTitle.setText("Apps Name");
        appTitle.setTextColor(Color.BLACK);
        
        LinearLayout layout1 = new LinearLayout(CONTEXT);
        layout1.setOrientation(LinearLayout.VERTICAL);  
        LinearLayout.LayoutParams lparams1 = new 
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        // setMargins takes raw pixels, unlike the text sizes, so spacing does not scale with
        // screen density.
        lparams1.setMargins(30,20,0,0);
        layout1.setLayoutParams(lparams1);
        layout1.addView(appTitle);
        
        TextView itemPrice = new TextView(CONTEXT);
        itemPrice.setId(2);
        LinearLayout.LayoutParams lparams2 = new
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lparams2.setMargins(5,20, 30, 0);
        itemPrice.setLayoutParams(lparams2);
        itemPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP ,24);
        // Placeholder text that the dialogs replace only for amounts they recognise.
        itemPrice.setText("RM 2");
        itemPrice.setTextColor(Color.parseColor("#47ae33"));
        
        LinearLayout layout2 = new LinearLayout(CONTEXT);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lparams3 = new 
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams3.setMargins(0, 0, 0, 10);
        layout2.setLayoutParams(lparams3);
        layout2.addView(layout1);
        layout2.addView(itemPrice);
        
        TextView txtinfo = new TextView(CONTEXT);
        txtinfo.setId(3);
        LinearLayout.LayoutParams txtParam = new 
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtParam.setMargins(30,0,0,10);
        txtinfo.setLayoutParams(txtParam);
        txtinfo.setTextSize(TypedValue.COMPLEX_UNIT_SP ,16);
        txtinfo.setText("Please Input Your Details Below");
        txtinfo.setTextColor(Color.GRAY);
        
        TextView txt_reset_pin = new TextView(CONTEXT);
        txt_reset_pin.setId(33);
        LinearLayout.LayoutParams txtParamPin = new
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtParamPin.setMargins(30,0,0,70);
        txt_reset_pin.setLayoutParams(txtParamPin);
        txt_reset_pin.setTextSize(TypedValue.COMPLEX_UNIT_SP ,16);
        txt_reset_pin.setText("Resend PIN?");
        txt_reset_pin.setTextColor(Color.GRAY);
        
        EditText phoneNum = new EditText(CONTEXT);
        phoneNum.setId(4);
        LinearLayout.LayoutParams etParam = new
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        etParam.setMargins(30,0,30,10);
        phoneNum.setLayoutParams(etParam);
        phoneNum.setHint("60xxx");
        phoneNum.setGravity(Gravity.CENTER);
        
        EditText icNum = new EditText(CONTEXT);
        icNum.setId(5);
        // icNum shares etParam with phoneNum, so changing those margins affects both fields.
        icNum.setLayoutParams(etParam);
        icNum.setHint("IC / Passport");
        icNum.setGravity(Gravity.CENTER);
        
        EditText userName = new EditText(CONTEXT);
        userName.setId(6);
        LinearLayout.LayoutParams etUserParam = new
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        etUserParam.setMargins(30,0,30,30);
        userName.setLayoutParams(etUserParam);
        userName.setHint("Registered Name");
        userName.setGravity(Gravity.CENTER);
        
        ImageView imgAsean = new ImageView(CONTEXT);
        imgAsean.setId(7);
        // Converts dp to pixels with rounding. At density 2.0 the logo width is 63 * 2 + 0.5 =
        // 126.5, cast to 126 pixels. The height is 20 * 2 + 0.5 = 40.5, cast to 40 pixels.
        final float scale = CONTEXT.getResources().getDisplayMetrics().density;
        int widthpix = (int) (63 * scale + 0.5f);
        int heightpix = (int) (20 * scale + 0.5f);
        LinearLayout.LayoutParams imgAseanParam = new
        LinearLayout.LayoutParams(widthpix, heightpix,1.0f);
        imgAseanParam.setMargins(30,0,0,0);
        imgAsean.setLayoutParams(imgAseanParam);
        
        // This label has no ID; clicks are handled on its parent btn_continue, ID 8.
        TextView btContinue = new TextView(CONTEXT);
        LinearLayout.LayoutParams btConParam = new
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        btConParam.setMargins(0,10,0,10);
        btContinue.setLayoutParams(btConParam);
        btContinue.setTextSize(TypedValue.COMPLEX_UNIT_SP ,16);
        btContinue.setText("CONTINUE");
        btContinue.setTextColor(Color.WHITE);
        
        LinearLayout btn_continue = new LinearLayout(CONTEXT);
        btn_continue.setId(8);
        btn_continue.setOrientation(LinearLayout.VERTICAL);
        btn_continue.setBackgroundColor(Color.parseColor("#47ae33"));
        LinearLayout.LayoutParams btnParams = new
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        btnParams.setMargins(5, 0, 30, 0);
        btn_continue.setLayoutParams(btnParams);
        btn_continue.setGravity(Gravity.CENTER);
        btn_continue.addView(btContinue);
        
        LinearLayout layoutBot = new LinearLayout(CONTEXT);
        layoutBot.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lparamz = new 
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparamz.setMargins(0,0,0,30);
        layoutBot.setLayoutParams(lparamz);
        layoutBot.setGravity(Gravity.CENTER);
        
        
        layoutBot.addView(imgAsean);
        layoutBot.addView(btn_continue);
        
        LinearLayout layout4 = new LinearLayout(CONTEXT);
        layout4.setOrientation(LinearLayout.VERTICAL);  
        LinearLayout.LayoutParams lparams7 = new 
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout4.setLayoutParams(lparams7);
        
        // The order of addView calls sets the top-to-bottom order inside the dialog.
        layout4.addView(layout2);
        layout4.addView(txtinfo);
        layout4.addView(txt_reset_pin);
        layout4.addView(phoneNum);
        layout4.addView(icNum);
        layout4.addView(userName);
        layout4.addView(layoutBot);
        
        return layout4;
    }
    
    /**
     * Performs a blocking GET and returns the body text, or "Failed Connect to server!" if
     * executing or reading throws; AppName tests for that exact text. Blocking network calls must
     * stay off the UI thread, and here getRequest is called only from the tasks' doInBackground.
     * Because the catch swallows the exception, the connection manager is shut down on every path.
     */
    public String getRequest(String Url)
	{
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(Url);
		HttpResponse response;
		String sret = "Failed Connect to server!";
		try
		{
			response = client.execute(request);
			sret = request(response);
		}
		catch (Exception e) {}
		client.getConnectionManager().shutdown();
		return sret;
	}
	
	
	/**
	 * Reads the whole entity line by line and appends "\n" after each line, so every non-empty
	 * result ends with a newline and callers trim before comparing. Any failure while reading
	 * returns "Error" instead of partial text, and try-with-resources closes the stream either
	 * way.
	 */
	public static String request(HttpResponse response) 
	  {
	      String result = "Error";
	      try (InputStream in = response.getEntity().getContent())
	      {
	          BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	          
	          StringBuilder str = new StringBuilder();
	          String line = null;
	          while((line = reader.readLine()) != null)
	          {
	              str.append(line + "\n");
	          }
	          result = str.toString();
	      } 
	      catch (Exception e) {  }
	      return result;
	  }
    
	/**
	 * Runs the registration check. A progress dialog is shown with applicationContext while
	 * getRequest runs in the background. The dialog is then closed and the reply handed to
	 * ProcessCheckRegisteredUser on the UI thread.
	 */
	private class CheckRegisteredUserTask extends AsyncTask <String, Void, String>{
    	protected Context applicationContext;
    	private ProgressDialog dialog;
    	
    	protected void onPreExecute() 
    	{
    		dialog = ProgressDialog.show(applicationContext,"Initializing", "Please Wait...", true);
    	}

		@Override
		protected String doInBackground(String... urls) {
			return getRequest(urls[0]);
		}
		protected void onPostExecute(String Result) 
		{
			dialog.cancel();
			ProcessCheckRegisteredUser(Result);
		}
    	
    }
    
    
    
    /**
     * Same pattern for the charge, plus the callback target given at construction; the result is
     * reported even when the request failed.
     */
    private class DoChargingTask extends AsyncTask <String, Void, String>{
    	AseandcbResult tuneResult;
    	protected Context applicationContext;
    	private ProgressDialog dialog;
    	
    	DoChargingTask (AseandcbResult result)
    	{
    		tuneResult = result;
    	}
    	
    	protected void onPreExecute() 
    	{
    		dialog = ProgressDialog.show(applicationContext,"Initializing", "Please Wait...", true);
    	}

		@Override
		protected String doInBackground(String... urls) {
			return getRequest(urls[0]);
		}
		protected void onPostExecute(String Result) 
		{
			dialog.cancel();
			ProcessDoCharging(Result);
			// Parsing must come first because it fills REFERENCE_CODE and CHARGING_STATUS_CODE,
			// which are read here; the last argument is a fixed label string.
			tuneResult.AseandcbChargingResult(REFERENCE_CODE, CHARGING_STATUS_CODE, AMOUNT, "TuneTalk");
		}
    	
    }
    /**
     * Runs the app lookup and passes the reply to AppName, which starts the rest of the flow.
     */
    private class GetAppNameTask extends AsyncTask <String, Void, String>{
    	protected Context applicationContext;
    	private ProgressDialog dialog;
    	
    	protected void onPreExecute() 
    	{
    		dialog = ProgressDialog.show(applicationContext,"Initializing", "Please Wait...", true);
    	}

		@Override
		protected String doInBackground(String... urls) {
			return getRequest(urls[0]);
		}
		protected void onPostExecute(String Result) 
		{
			dialog.cancel();
			AppName(Result);
		}
    	
    }
    
    /**
     * Runs a PIN request or resend and parses the reply as comma-separated fields: field 0 is the
     * status, field 1 is skipped and field 2 is the PIN, each trimmed. For example, "ok,x,1234\n"
     * sets VERIFICATION_STATUS to "ok" and PIN to "1234". Missing fields keep their previous
     * values, so a short reply after a resend leaves the earlier PIN in place.
     */
    private class SendVerificationCodeTask extends AsyncTask <String, Void, String>{
    	protected Context applicationContext;
    	private ProgressDialog dialog;
    	
    	protected void onPreExecute() 
    	{
    		dialog = ProgressDialog.show(applicationContext,"Initializing", "Please Wait...", true);
    	}

		@Override
		protected String doInBackground(String... urls) {
			return getRequest(urls[0]);
		}
		protected void onPostExecute(String Result) 
		{
			dialog.cancel();
			String[] splited = Result.split(",");
			
			for(int i=0;i<splited.length;i++)
			{
				if(i==0)
				{
					VERIFICATION_STATUS = splited[i].trim();
				}
				else if(i==1)
				{
					// second field is not used
				}
				else if(i==2)
				{
					PIN = splited[i].trim();
				}
			}
			// Only resends report their outcome; an initial "request" stays silent whatever the
			// status.
			if(VERIFICATION_TAG.equals("reset"))
			{
				// A failed connection arrives as failure text without a comma, becomes the status,
				// and therefore shows the not-sent popup.
				if(VERIFICATION_STATUS.equalsIgnoreCase("ok"))
				{
					popup("PIN Sent", "You will receive your PIN via SMS shortly.");
				}
				else
				{
					popup("PIN not Send", "Sorry, PIN is unable to send.");
				}
			}
		}
    	
    }
    
    /**
     * Shows an alert with a single Ok button that only dismisses it; it is used for every error
     * and notice in the flow.
     */
    public void popup(String title, String message)
	{
    	AlertDialog.Builder alert = new AlertDialog.Builder(CONTEXT)
		.setTitle(title)
		.setMessage(message)
		.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				return;
			}
		});
		alert.show();
	}
    
    /**
     * Downloads the logo off the UI thread and sets it on img when done.
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... args) {
            // Any failure while opening, casting or decoding the content is caught here, and
            // bitmap keeps whatever it held before.
            try (InputStream in = (InputStream)new URL(args[0]).getContent()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }
        
        protected void onPostExecute(Bitmap image) {

            // A null image means no bitmap has been decoded yet, so the logo view simply stays
            // empty.
            if(image != null){
            	img.setImageBitmap(image);
            }
        }
    }
    
}
