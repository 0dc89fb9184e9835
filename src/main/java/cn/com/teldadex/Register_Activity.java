/*
 * Runs a sign-up form in two network steps. A click validates the fields locally, a worker thread
 * asks the server whether the username is free, and on a yes the handler starts a second thread
 * that submits the full registration with a device-derived identifier. Both threads report back
 * only through Message codes sent to handler, which runs on the main thread and owns the toasts,
 * the progress dialog and closing the activity. The shared pDialog is created before each network
 * step and dismissed by the handler, except on the hand-off between the two steps.
 */
package cn.com.teldadex;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.User;

import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;

import java.util.UUID;

public class Register_Activity extends BaseActivity {

	/**
	 * Created during activity construction on the main thread, so messages posted from the worker
	 * threads are handled there. Codes used below are 2 for a free username, 3 for a taken one, 0
	 * for a completed registration and 1 for a failure.
	 */
	public Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // The dialog is kept open for code 2 because regRequest follows at once, and
            // createProgressDialog only builds a new dialog when pDialog is null, so one spinner
            // spans both requests.
            if(pDialog != null && msg.what != 2)
            	{
	            	pDialog.cancel();
	            	pDialog = null;
            	}

            switch (msg.what) {
            case 2:
            	mIsCanReg = true;
             	// The username check passed, so the registration request is started straight away.
             	regRequest();
            	break;
            case 3:
            	mIsCanReg = false;
                Toast.makeText(getApplicationContext(), "用户名不可用", Toast.LENGTH_SHORT)
                .show();
                break;
            case 0:

                Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT)
                .show();
                // Closes the form after a successful registration.
                finish();
                break;
            case 1:

                Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT)
                .show();
                break;
            case 4:
            	mIsCanReg = true;
            	break;

            default:
                break;
            }
        }
    };
    
	@Override
	protected void onStart(){
	    super.onStart();
	    // Analytics tracking is started and stopped with the visible lifetime of the activity.
	    EasyTracker.getInstance().activityStart(this);
	  }
	@Override
	  protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	  }
	
    private boolean mIsCanReg;
    private ProgressDialog pDialog;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        
        mIsCanReg = false;
        
        EditText nEditText = (EditText) findViewById(R.id.usernameedit);
		nEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
			}});
		
		Button nRegButton = (Button)findViewById(R.id.btn_reg);
		nRegButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				canReg();
			}});
    }

    /**
     * Checks the fields in a fixed order and stops at the first problem with a toast: empty
     * username, empty password, mismatched confirmation, empty email. Only when all four pass does
     * it show the dialog and start the availability check. Address and phone are not checked and
     * may be submitted empty.
     */
    private void canReg()
    {
    	EditText nEditText = (EditText) findViewById(R.id.usernameedit);
		if (nEditText.getText().toString().length() <= 0) {
			Toast.makeText(getApplicationContext(), "用户名不能为空", Toast.LENGTH_SHORT).show();
		}else {
			nEditText = (EditText)findViewById(R.id.passwordedit);
			if(nEditText.getText().toString().length() <= 0)
			{
				Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
			}
			else
			{
				//复核密码
				String pwd;
				pwd = nEditText.getText().toString();
				nEditText = (EditText)findViewById(R.id.password2edit);
				// The comparison is exact and case-sensitive, with no trimming.
				if(!pwd.equals( nEditText.getText().toString()))
				{
					Toast.makeText(getApplicationContext(), "两次密码输入不相同", Toast.LENGTH_SHORT).show();
				}
				else
				{
					nEditText = (EditText)findViewById(R.id.emailedit);
					if(nEditText.getText().toString().length() <= 0)
					{
						Toast.makeText(getApplicationContext(), "邮箱地址不能为空", Toast.LENGTH_SHORT).show();
					}
					else
					{
						createProgressDialog();
				        Thread canRegThread=new Thread(){
				            public void run()
				            {
				            	Message msg = Message.obtain();
				            	msg.what = 2;
				            	
				        		EditText nEditText = (EditText) findViewById(R.id.usernameedit);
				        		String username = nEditText.getText().toString();	
			        			try {
			        				msg.obj = HttpApi.canReg(username);
			        				// A null result counts the same as false and marks the name as
			        				// taken with code 3. An exception, including a failed Boolean
			        				// cast, yields code 1 instead.
			        				if(msg.obj == null || !((Boolean)msg.obj))
			        				{
			        					msg.what = 3;
			        				}
			        			} catch (Exception e) {
			        				msg.what = 1;
			        				e.printStackTrace();
			        			}

				            	// The message is sent on every path, so the handler gets one
				            	// result per check.
				            	handler.sendMessage(msg);
				            }
				        };

				        canRegThread.start();  
					}
				}
			}
		}    	
    }    
    
    /**
     * Reuses an existing dialog, so calling this twice in a row, as canReg and then regRequest do,
     * shows a single spinner.
     */
    private void createProgressDialog()
    {
        if(pDialog == null)
        {
	        pDialog = new ProgressDialog(this);
	        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        pDialog.setMessage("正在注册，请等待...");
	        pDialog.show();
        }    	
    }
    
    /**
     * Submits the username, password, email, phone, address and a device id on a worker thread.
     * Code 0 stays only when the server returns a User with IsValid set; a null result, an invalid
     * user or any exception changes it to 1.
     */
    private void regRequest()
    {
    	createProgressDialog();
        Thread regThread=new Thread(){
            public void run()
            {
            	
        		Message msg = Message.obtain();
            	msg.what = 0;
            	
        		EditText nEditText = (EditText) findViewById(R.id.usernameedit);
        		String username = nEditText.getText().toString();
        		nEditText = (EditText)findViewById(R.id.passwordedit);
        		String pwd = nEditText.getText().toString();
        		nEditText = (EditText)findViewById(R.id.emailedit);
        		String email = nEditText.getText().toString();
        		nEditText = (EditText)findViewById(R.id.addressedit);
        		String address = nEditText.getText().toString();
        		nEditText = (EditText)findViewById(R.id.phoneedit);
        		String phoneNumber = nEditText.getText().toString();

        		TelephonyManager telephonyManager = (TelephonyManager) Register_Activity.this.getSystemService(Context.TELEPHONY_SERVICE);
        		// The device id falls back in order: first the telephony device id, then the Wi-Fi
        		// MAC address, then an empty string, so the hashing below never sees null.
        		String imei = telephonyManager.getDeviceId();
        		if(imei == null)
        		{
        			WifiManager wifi = (WifiManager)  Register_Activity.this.getSystemService(Context.WIFI_SERVICE);
        			WifiInfo info = wifi.getConnectionInfo();
        			imei = info.getMacAddress();
        		}
        		if(imei == null)
        		{
        			imei = "";
        		}
        		
            	// Each hashCode is an int that widens with sign extension into a long UUID half.
            	// For example, a hash of -2 becomes 0xFFFFFFFFFFFFFFFE as the high half, so the
            	// same input string always gives the same high half.
            	UUID deviceUuid = new UUID(imei.hashCode(), HttpApi.md5(imei).hashCode());
            	
                String uniqueId = deviceUuid.toString();
        			try {
        				msg.obj = HttpApi.regUser(username, pwd, email,phoneNumber,address,uniqueId);
        				if(msg.obj == null || !((User)msg.obj).IsValid)
        				{
        					msg.what = 1;
        				}
        			} catch (Exception e) {
        				msg.what = 1;
        				e.printStackTrace();
        			}

            	handler.sendMessage(msg);
            }
        };

        regThread.start();     	
    }
}
