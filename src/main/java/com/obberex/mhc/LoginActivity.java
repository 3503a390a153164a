/*
 * Runs the sign-in screen. onCreate reads stored flags and tokens, handles any deep-link intent,
 * then shows either a client selector (when Config.usesClientSelector() is true) or the standard
 * username/password form. UserLoginTask does the sign-in in the background: it tries an existing
 * session, then a pending external auth code, then credentials with the stored access token; on
 * success it opens the app or the EULA dialog. ClientSelectionTask fetches a client's
 * configuration and then shows either the standard form or an external login page. UI handlers and
 * both tasks share fields such as mUsername, mPassword, fromSessionTimeout and okToDisplayDialog.
 * Stored values (session, access_token, auth_code, cguid) carry state between launches.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.helpers.AcknowledgeEULATask;
import com.obberex.mhc.helpers.Config;
import com.obberex.mhc.helpers.FetchUserMenuTask;
import com.obberex.mhc.helpers.FingerprintHandler;
import com.obberex.mhc.helpers.LoginUtil;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.RootCheckUtil;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity which displays a login screen to the user.
 */
public class LoginActivity extends FragmentActivity {

    private static final String TAG = "LoginActivity";
	
	/**
	 * Assigned in onCreateOptionsMenu, so it stays null until the menu exists;
	 * displayClientSelector and displayStandardLogin check for null before toggling it.
	 */
	MenuItem infoContentMenuItem;
	
    // Values for username and pwd at the time of the login attempt.
    private String mUsername;
    /**
     * Written by attemptLogin and processIntent on the UI thread and read by
     * UserLoginTask.doInBackground on its worker thread.
     */
    private String mPassword;

    // last logged in user name
    private String lastUsername;

    /**
     * Each login attempt assigns a new task here, and any earlier task keeps running; failed
     * attempts read loginStatus and message from their own task.
     */
    private UserLoginTask mAuthTask = null;
    
    /**
     * Set to true by attemptLogin when a previously stored, non-empty username differs from the
     * one typed now.
     */
    private boolean newUserOnDevice = false;
    private boolean passwordResetRequired = false;

    /**
     * Set when the incoming intent has a session_timeout extra. While true, enableBioAuthLink does
     * not auto-start the biometric prompt and displayStandardLogin shows the timeout dialog.
     * loadExternalAuthURL forwards it once and then clears it.
     */
    boolean fromSessionTimeout = false;
    /**
     * Becomes true in enableBioAuthLink when every biometric condition holds; the session-timeout
     * dialog uses it to start the prompt once the user dismisses the dialog.
     */
    boolean bioAuthEligible = false;
    /**
     * Set to false in onCreate when the current orientation differs from the one this activity
     * requests (landscape on tablets, portrait elsewhere). It suppresses the first login's
     * progress dialog, the biometric prompt and the session-timeout dialog.
     */
    boolean okToDisplayDialog = true;
    /**
     * These hold stored strings and are only ever compared with "true", so any other value,
     * including an empty one, counts as off.
     */
    String obscureAppDetails = "false";
    String prepopUsername = "true";
    String allowAutoLogin = "true";
    String allowBioAuth = "false";
    String use_bioauth = "";
    /**
     * With allowBioAuth "true", this is set to true outright on Android P and above, and comes
     * from FingerprintAuthentication's device check on M through O. It stays false below M or when
     * bio auth is not allowed.
     */
    boolean deviceSupportsFP = false;

    /**
     * Passed to LoginUtil, and checked directly by UserLoginTask when the session data says rooted
     * devices are not allowed.
     */
    RootCheckUtil rootCheckUtil;
    BiometricAuthentication biometricAuthentication;
    FingerprintAuthentication fingerprintAuthentication;
    
    /**
     * Shared by both biometric paths. A successful scan puts the decrypted stored access token
     * into the password field and starts a login that uses the stored token; a failed scan does
     * nothing.
     */
    FingerprintHandler.AuthCallback authCallback = new FingerprintHandler.AuthCallback() {
        @Override
        public void processFinish(boolean bioAuthSuccess) {
            if (bioAuthSuccess) {
                MhcUser.getInstance().setSeenActivityCard(false);
                // The biometric helper is built in onCreate before mPasswordView is looked up, so
                // the field can still be null when the callback arrives.
                if (mPasswordView != null) {
                    mPasswordView.setText(UIHelper.getDecryptedValue(getApplicationContext(), "access_token", ""));
                }
                mAuthTask = new UserLoginTask(LoginActivity.this, true);
                mAuthTask.execute((Void) null);
            }
        }
    };    
    
    // UI references.
    private EditText mUsernameView;
    private EditText mPasswordView;
    private EditText clientNameView;
    private TextView resetPassword;
    private View mLoginFormView;
    private Button signInButton;
    /**
     * Order matters: window security and orientation first, then MhcUser context, then deep-link
     * handling, which can end onCreate before any layout is set. After that come the layout,
     * stored flags and biometric setup, the client selector or standard form, the listeners, and
     * finally an automatic login when a token, session or auth code is stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key holds the disallowGUICaching value that UserLoginTask saved after the last
        // successful session test; only the string "true" turns on FLAG_SECURE, which blocks
        // screenshots of the window.
        obscureAppDetails = UIHelper.getStoredValue(getApplicationContext(), "|no|guich|", "false" );
        if( obscureAppDetails.equals( "true" ) ) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Example: on a phone held in landscape, PORTRAIT is requested and okToDisplayDialog
        // becomes false.
        int deviceOrientation = getResources().getConfiguration().orientation;
    	if(UIHelper.isTablet(this)) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		if( deviceOrientation == Configuration.ORIENTATION_PORTRAIT ) {
    			okToDisplayDialog = false;
    		}
    	}
    	else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	if( deviceOrientation == Configuration.ORIENTATION_LANDSCAPE ) {
        		okToDisplayDialog = false;
    		}
        }
        
        MhcUser.getInstance().setContext(getApplicationContext());
        MhcUser.getInstance().setDeviceDensity(getResources().getDisplayMetrics().density);

        // A true result means processIntent already started FetchUserMenuTask for a deep link;
        // onCreate returns before setContentView, so none of the view fields below get assigned.
        if( processIntent( getIntent() ) )
        {
        	return;
        }

		setContentView(R.layout.new_login_layout);

        rootCheckUtil = new RootCheckUtil(this);
        prepopUsername = UIHelper.getStoredValue(getApplicationContext(), "prepop_username", "true");
        // Read once for the auto-login decisions below; enableBioAuthLink reads the token again on
        // each call, since it may be cleared later.
        String storedToken= UIHelper.getDecryptedValue(getApplicationContext(), "access_token", "");
        String session = UIHelper.getSession(getApplicationContext());

        allowBioAuth = UIHelper.getStoredValue(getApplicationContext(), "allow_bio_auth", "false");
        allowAutoLogin = UIHelper.getStoredValue(getApplicationContext(), "allow_auto_login", "true");
        if( allowBioAuth.equals( "true" ) )
        {
            // use_bioauth stays empty unless bio auth is allowed, which keeps enableBioAuthLink
            // from showing the biometric link.
            use_bioauth = UIHelper.getStoredValue(getApplicationContext(), "use_bioauth");
            // P and above build BiometricAuthentication now; M through O ask
            // FingerprintAuthentication whether the device supports it; below M no helper is
            // created here.
            if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ) {
                deviceSupportsFP = true;
                 biometricAuthentication = new BiometricAuthentication( this,authCallback);
            }
            else if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
            {
                fingerprintAuthentication = new FingerprintAuthentication();
                deviceSupportsFP = fingerprintAuthentication.deviceSupportsFingerprintAuth(this);
            }
        }

        // The username from the previous attempt; copying it into lastUsername lets attemptLogin
        // detect a different user.
        mUsername = UIHelper.getDecryptedValue(getApplicationContext(),"username_key","");
        lastUsername = mUsername;                        
        
        mLoginFormView = findViewById(R.id.login_form);

		// Selector mode: the selector is shown, but its view is hidden again below while an
		// automatic login is tried; if that login fails, UserLoginTask resumes a stored client or
		// shows the selector.
		if( Config.usesClientSelector() ) {
            displayClientSelector();
            final View clientSelectorButton = (View)findViewById(R.id.clientselector_button);
            UIHelper.addTouchFeedback(clientSelectorButton);
			clientNameView = (EditText)findViewById(R.id.client_name);

			clientSelectorButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The soft keyboard is hidden before the lookup, whose result appears in the
					// selector's error text.
					InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(v.getWindowToken(),0);

					String clientNumber = clientNameView.getText().toString();

                        if( clientNumber.startsWith("mhc.newhostname-"))
                        {
                            clientNumber = clientNumber.replace("mhc.newhostname-","");
                            if( !clientNumber.contains( "." ))
                                clientNumber += ".app-vendor.example";

                            // Any value containing "http" anywhere skips the prefix.
                            if(!clientNumber.contains("http"))
                                clientNumber = "https://" + clientNumber;

                            if (!Config.isKnownServer(clientNumber)) {
                                UIHelper.showMessageDialog(LoginActivity.this, "Unknown server " + clientNumber);
                                return;
                            }

                            UIHelper.storeValue(getApplicationContext(),"login_server",clientNumber);
                            String displayMsg = "Server changed to " + clientNumber;

                            // Clearing the client GUID stops a later failed login from re-running
                            // the client lookup against the old server.
                            UIHelper.storeValue(getApplicationContext(), "cguid", "");

                            UIHelper.showMessageDialog(LoginActivity.this, displayMsg);

                            clientNameView.setText("");

                            return;
                        }

					// Clearing the stored token here also hides the biometric link afterwards,
					// because enableBioAuthLink needs a non-empty token.
					UIHelper.storeEncryptedValue(LoginActivity.this, "access_token", "");

					clientNumber = clientNameView.getText().toString();

					ClientSelectionTask clientSelectionTask = LoginActivity.this.new ClientSelectionTask(LoginActivity.this, clientNumber);
					clientSelectionTask.execute((Void) null);
				}
			});

            // keep the selector hidden while an existing login is tried
            findViewById(R.id.clientselector_view).setVisibility(View.INVISIBLE);
            // A token login needs all three conditions. Otherwise the task still runs with
            // useAccessToken false, so it can succeed only through a stored session or auth code.
            boolean useAccessToken = allowAutoLogin.equals( "true" ) && !storedToken.isEmpty() && UIHelper.isUserLoggedIn( this );
            mAuthTask = new UserLoginTask(this, useAccessToken);
            // The progress dialog is skipped when the orientation is about to change.
            mAuthTask.showProgress(okToDisplayDialog);
            mAuthTask.execute((Void) null);
        }
        else {
            displayStandardLogin();
        }
        
        // Set up the login form.
        mUsernameView = (EditText) findViewById(R.id.login_username);
        if( prepopUsername.equals( "true" ) ) {
            mUsernameView.setText(mUsername);
        }
        
        mPasswordView = (EditText) findViewById(R.id.login_password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Handles the keyboard's login action and IME_NULL, the code an Enter key
                // produces.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                	attemptLogin();
                       return true;
                }
                return false;
            }
        });

        signInButton = (Button) findViewById( R.id.sign_in_button );
        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	attemptLogin();
            }
        });
        
        resetPassword = (TextView) findViewById( R.id.forgot_password_textView );
        resetPassword.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				initiatePasswordReset();
			}
        	
        });

		TextView supportText = (TextView) findViewById(R.id.support_textView);
		// The label is set in code here rather than taken from the layout.
		supportText.setText("Support");
		supportText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String urlToShow = "https://www.support-site.example/support.html";
				UIHelper.displayURLPopup(LoginActivity.this, findViewById(R.id.login_form), urlToShow);

			}

		});

		TextView privacyText = (TextView) findViewById(R.id.privacy_textView);
		privacyText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String urlToShow = "https://www.app-vendor.example/privacy.html";
				UIHelper.displayURLPopup(LoginActivity.this, findViewById(R.id.login_form), urlToShow);
			}

		});

		TextView termsofuseText = (TextView) findViewById(R.id.termsofuse_textView);
		termsofuseText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String urlToShow ="https://www.app-vendor.example/tos.html";
				UIHelper.displayURLPopup(LoginActivity.this, findViewById(R.id.login_form), urlToShow);
			}

		});

		TextView usernameRecoveryText = (TextView) findViewById(R.id.forgot_username_textView);
		usernameRecoveryText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initiateUsernameRecovery();										
			}
		});
		
		TextView registrationText = (TextView) findViewById(R.id.register_now_textView);
		registrationText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					
				initiateRegistration();										
			}
		});

		// Automatic attempts go in order of preference: stored token (when auto-login is allowed
		// and the user is marked logged in), then stored session, then a pending external auth
		// code. The biometric link is offered only when neither of the first two applies.
		if( !Config.usesClientSelector() ) {
            // does not use the client selector

            // If the user is already logged in skip the LoginActivity, and go straight to the MHCApp Class
            if( allowAutoLogin.equals( "true" ) && storedToken.isEmpty() == false && UIHelper.isUserLoggedIn( this ))
            {
                // The stored-token path resets the seen-activity-card flag before logging in, as
                // the biometric callback does.
                MhcUser.getInstance().setSeenActivityCard(false);
                mAuthTask = new UserLoginTask(this, true);
                mAuthTask.execute((Void) null);
            }
            else if( session.isEmpty() == false )
            {
                mAuthTask = new UserLoginTask(this, false);
                mAuthTask.execute((Void) null);
            }
            else {
                String externalAuthCode = UIHelper.getDecryptedValue( getApplicationContext(), "auth_code", "");
                // getDecryptedValue defaults to "", and the null check is kept in case it returns
                // null.
                if( externalAuthCode != null )
                {
                    if( !externalAuthCode.isEmpty() )
                    {
                        mAuthTask = new UserLoginTask(this, false);
                        mAuthTask.execute((Void) null);
                    }
                }

                // With autoStart true this can open the biometric prompt at once, even while an
                // auth-code login started just above is running.
                enableBioAuthLink( true );
            }
        }

        // Both modes end with the outer form visible; the selector and standard sub-forms were
        // toggled earlier.
        mLoginFormView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the biometric link only when bio auth is allowed, a stored access token exists, the
     * device supports it and use_bioauth is "true"; in every other case it hides the link. With
     * autoStart true and no pending session timeout, the prompt opens straight away; after a
     * timeout it waits for the timeout dialog to be acknowledged.
     */
    private void enableBioAuthLink( boolean autoStart) {
        final View bioauthLinkView = (View)findViewById(R.id.bioauth_loginView);
        String storedToken= UIHelper.getDecryptedValue(getApplicationContext(), "access_token", "");
        if( allowBioAuth.equals( "true" ) && !storedToken.isEmpty() && deviceSupportsFP && use_bioauth.equals( "true" ) )
        {
            bioAuthEligible = true;
            bioauthLinkView.setVisibility(View.VISIBLE);
            bioauthLinkView.setOnClickListener( new OnClickListener() {

                @Override
                public void onClick(View v) {
                    launchFPAuthentication();
                }});

            if( autoStart && !fromSessionTimeout ) {
                launchFPAuthentication();
            }
        }
        else
        {
            bioauthLinkView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while okToDisplayDialog is false. The helper is created on first use, because
     * onCreate builds one only when bio auth is allowed; P and above use BiometricAuthentication,
     * older versions use FingerprintAuthentication.
     */
    private void launchFPAuthentication()
    {
        if( okToDisplayDialog == false )
            return;
        
        if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ) {
            if( biometricAuthentication == null ) {
                biometricAuthentication = new BiometricAuthentication(this,authCallback);
            }

            biometricAuthentication.authenticate();
        }
        else {
            if( fingerprintAuthentication == null )
                fingerprintAuthentication = new FingerprintAuthentication();

            fingerprintAuthentication.authenticateUsingFingerprint( this, authCallback );
        }
    }

    /**
     * For a URI, builds an in-app link, stores the auth parameter as the encrypted auth_code, and
     * records the link on MhcUser and the activity's intent. It returns true only when
     * UIHelper.isOkToNavigateLink lets FetchUserMenuTask start now, and in that case the extras
     * below are skipped. Otherwise it applies the username_key, login_instr and session_timeout
     * extras and returns false.
     */
    private boolean processIntent( Intent intentToProcess )
    {
        Uri fullUri = intentToProcess.getData();
        if( fullUri != null )
        {
        	String epointAppScheme = fullUri.getScheme();
	        
            String appLink;
            
            // Links that Utils says must be resolved are kept whole as the target.
            if( Utils.linkNeedsToBeResolved( fullUri.toString() ))
            {
	        	appLink = fullUri.toString();
            }
            else if ( epointAppScheme.equals( "com.obberex" ) )
	        {
	        	String apiOrLink = fullUri.getHost();
	        	List<String> pathParts = fullUri.getPathSegments();
	        	appLink = apiOrLink + "/";
	        	StringBuilder pathBuilder = new StringBuilder();
	        	for( String pathPart : pathParts )
	        	{
	        		pathBuilder.append(pathPart);
	        		pathBuilder.append('/');
	        	}
	        	appLink += pathBuilder.toString();
	        	
	            // Picks the success link only when success is "true" and that link is non-empty.
	            // Otherwise a non-empty failure link wins, even after a success, and with neither
	            // link it flags the return from the linking activity tracker and keeps the built
	            // link.
	            if( apiOrLink.equals( "ActivityDevicesApps" ))
	            {
	            	String successValue = fullUri.getQueryParameter("success");
	            	String successinAppLink = fullUri.getQueryParameter("successInAppLink");	            	
	            	String failureinAppLink = fullUri.getQueryParameter("failureInAppLink");
	            	
	                if( "true".equals( successValue ) && successinAppLink != null && !successinAppLink.isEmpty())
	                {
	                	appLink = successinAppLink;
	                }
		            else if( failureinAppLink != null && !failureinAppLink.isEmpty() )
		            {
	                	appLink = failureinAppLink;
		            }
		            else {
		            	MhcUser.getInstance().setBackFromLinkingActivityTracker(true);
		            }
	            }
	        }
	        else
	        {
	            // Any other scheme lands on the home page.
	            appLink = "Home/";
	        }            

            // These URLs carry their query inside the fragment. The part from "?" onward is
            // re-parsed against a placeholder host so getQueryParameter can read it; for example,
            // fragment "page?auth=x" lets "auth" be read as x.
            if( fullUri.toString().contains( "/weba/" ) )
            {
	            String paramString = fullUri.getFragment();
	            if( paramString != null && paramString.contains( "?" ) ) {
                paramString = paramString.substring(paramString.indexOf("?"));	            
	            fullUri = Uri.parse("http://localhost" + paramString);
	            }
            }
            
            // Stored as an extra on the activity's current intent, where later navigation can pick
            // it up.
            String pageParameters = fullUri.getQueryParameter("pageParameters");
            if( pageParameters != null ) {
            	if( !pageParameters.isEmpty() )
                    getIntent().putExtra("pageParameters",pageParameters);
            }       
	        
            // Always stored, as an empty string when the URI has no auth parameter, so opening any
            // such link replaces a previously pending code.
            String externalAuthCode = fullUri.getQueryParameter("auth");
            if( externalAuthCode == null ) {
                externalAuthCode = "";
            }
            UIHelper.storeEncryptedValue(this, "auth_code", externalAuthCode);

            // An explicit appLink parameter overrides the link built from the scheme, host and
            // path.
            String deepLinkAppLink = fullUri.getQueryParameter("appLink");
            if( deepLinkAppLink == null ) {
                deepLinkAppLink = "";
            }

            if( deepLinkAppLink == null || deepLinkAppLink.isEmpty() ) {
                deepLinkAppLink = appLink;
            }
	        
            MhcUser.getInstance().setAppLinkToNavigate(deepLinkAppLink);            
            final String navlinkToPass = deepLinkAppLink;
            getIntent().putExtra("nav_link", navlinkToPass);

            // When navigation is allowed now, the menu fetch takes over without a progress dialog
            // and the caller skips the login screen; otherwise the link waits on MhcUser and the
            // intent until login completes.
            if( UIHelper.isOkToNavigateLink(LoginActivity.this, deepLinkAppLink) ) {
            	FetchUserMenuTask fetchUserMenuTask = new FetchUserMenuTask( LoginActivity.this, true, deepLinkAppLink);
                fetchUserMenuTask.showProgress(false);
	        	fetchUserMenuTask.execute((Void) null);
                return true;
            }        	
        }
        
        // The username extra fills the form and clears the password. It is removed so that
        // handling the same intent again does not overwrite what the user typed.
        Bundle extras = intentToProcess.getExtras();
        if (extras != null && extras.containsKey("username_key")) {
            mUsername = extras.getString("username_key");
            mPassword = "";
            if( mUsernameView != null )
                mUsernameView.setText(mUsername);
            if( mPasswordView != null )
                mPasswordView.setText(mPassword);
            intentToProcess.removeExtra("username_key");
            
            // Before setContentView this lookup returns null, so from onCreate the label is
            // skipped; from onNewIntent, login_instr is shown and the biometric link is
            // re-evaluated without auto-starting.
            final TextView usernamelbl = (TextView)findViewById(R.id.username_status);
            if( usernamelbl != null && extras.containsKey("login_instr" ))
            {
            	usernamelbl.setText(extras.getString("login_instr"));
            	usernamelbl.setVisibility(View.VISIBLE);
            	intentToProcess.removeExtra("login_instr");
                enableBioAuthLink( false );
             }
            else if( usernamelbl != null ) {
            	usernamelbl.setVisibility(View.GONE);
           }
        }

        // Only sets the flag; displayStandardLogin and enableBioAuthLink act on it later.
        if( extras != null && extras.containsKey( "session_timeout" ))
        {
            fromSessionTimeout = true;
        }

        return false;
    }

    @SuppressLint("NewApi")
	@Override
    public void onResume() {
        // Selector mode keeps the action bar title empty; the standard form is titled Login. The
        // page is tracked on every resume.
        super.onResume();
		if( Config.usesClientSelector() ) {
			UIHelper.setActionBarTitle(this, "");
		}
		else
			UIHelper.setActionBarTitle(this, "Login");
   	 	ActionBar actionBar = getActionBar();
   	 	actionBar.show();
  	 	
	 	UIHelper.trackPage(this, "Login");
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actions_bar_menu, menu);
	   	
		// The shared action-bar menu is reused, so items this screen doesn't support are hidden.
		MenuItem editlink = menu.findItem(R.id.action_edit);
        editlink.setVisible(false);
        MenuItem cancellink = menu.findItem(R.id.action_cancel);
        cancellink.setVisible(false);
        MenuItem deletelink = menu.findItem(R.id.action_delete);
        deletelink.setVisible(false);
        MenuItem submitlink = menu.findItem(R.id.action_submit);
        submitlink.setVisible(false);
        
        infoContentMenuItem = menu.findItem(R.id.action_infoContent);    	
		// The info item is hidden while the client selector is visible; if the view isn't found,
		// the item keeps its menu default.
		View view = (View) findViewById(R.id.clientselector_view);
		if( view != null ) {
			if( view.getVisibility() == View.VISIBLE )
			{
	            infoContentMenuItem.setVisible(false);			
			}
			else
			{
	            infoContentMenuItem.setVisible(true);			
			}
		}        
        
	    TextView infoView = (TextView)menu.findItem(R.id.action_infoContent).getActionView();
	    infoView.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The info action loads the Login page's info content from the API into a dialog.
				String urlStr = Utils.getUrlForApi("getInfoContent/Login/");
				UIHelper.showInfoContentDialog(LoginActivity.this,urlStr);
            }        
        });

        // The same action view is reached again as an Icon to set its glyph, color, size and
        // padding.
        Icon infoTextView = (Icon) menu.findItem(R.id.action_infoContent).getActionView();
        if( infoTextView != null ) {
        	infoTextView.setText("\uf05a");
        	int actionIconColor = -10051102;
        	infoTextView.setTextColor(actionIconColor);
        	infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
        	
        	// Converted to pixels by UIHelper.getPadding: 10 dp on three sides and 20 dp on the
        	// right.
        	int padding_in_dp = 10;
            int padding_in_px = UIHelper.getPadding(this, padding_in_dp) ;
            int padding_paddng_r_dp = 20;
            int padding_paddng_r_px = UIHelper.getPadding(this, padding_paddng_r_dp) ;
            infoTextView.setPadding(padding_in_px, padding_in_px, padding_paddng_r_px, padding_in_px);

            UIHelper.addTouchFeedback(infoTextView);
        }
        
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar home button behaves like the back key.
        if( id == android.R.id.home) {
            onBackPressed();
			return true;
        }
        return super.onOptionsItemSelected(item);
    }	

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // When the new intent doesn't hand off to navigation, a pending auth_code, possibly just
        // stored from the new URI, starts a login without the stored token.
        if( processIntent( intent ) == false )
        {
	        String externalAuthCode = UIHelper.getDecryptedValue( getApplicationContext(), "auth_code", "");
	        if( externalAuthCode != null )
	        {
	            if( !externalAuthCode.isEmpty() )
	            {
	                mAuthTask = new UserLoginTask(this, false);
	                mAuthTask.execute((Void) null);
	            }
	        }        	
        }                 
    }
    
	public void startMHCApp() {
		// Opens the main app with an empty string as the second argument.
		Utils.startApp(this, "");
	}    
    
    public void initiateSetNewPassword( String userName, String policy )
    {
        // Clears the rejected password before the set-password screen opens; the username and the
        // server's policy travel as extras.
        if( mPasswordView != null )
            mPasswordView.setText( "" );
    	
	     Intent intent = new Intent(this, SetPasswordActivity.class);
	     intent.putExtra("username_key", userName);
	     intent.putExtra("password_policy", policy);
	     startActivity(intent);
	     overridePendingTransition(R.anim.slide_in_left, 0);
    }
    
    /**
     * Password reset, username recovery and registration each open their own screen with the same
     * slide-in animation and pass no extras.
     */
    public void initiatePasswordReset()
    {
 	     Intent intent = new Intent(this, ResetPasswordActivity.class);
 	     startActivity(intent);
 	     overridePendingTransition(R.anim.slide_in_left, 0);
    }

    public void initiateUsernameRecovery()
    {
 	     Intent intent = new Intent(this, UsernameRecoveryActivity.class);
 	     startActivity(intent);
 	    	 
 	     overridePendingTransition(R.anim.slide_in_left, 0);
    }
    
    public void initiateRegistration()
    {	
	     Intent intent = new Intent(this, RegisterNameActivity.class);
	     startActivity(intent);
	    	 
	     overridePendingTransition(R.anim.slide_in_left, 0);
    }
  
    public void sendSupportEmail()
    {
        // ACTION_SENDTO with a mailto URI limits the targets to email apps, and the chooser lets
        // the user pick one; the subject and body come from string resources.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@app-vendor.example"));

        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.supportSubject));
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.supportBody));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "Send email"));
    }	  
    
    /**
     * Attempts to sign in with the credentials entered in the login form.
     * If a field is empty, the error is shown and no login attempt is made.
     */
    public void attemptLogin() {
    	
        // Clearing the stored session first makes UserLoginTask skip the session test and go
        // straight to the auth code or the typed credentials.
        UIHelper.storeSession(this, "");
       
        // Reset errors.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mUsername = mUsernameView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        // The first login on a device, with no stored name, never sets newUserOnDevice.
        if( lastUsername != null && !lastUsername.isEmpty() ) {
            if( !lastUsername.equals(mUsername)) {
                newUserOnDevice = true;
            }
        }
        
        // The typed username is saved before validation, so an empty entry also replaces the
        // stored one.
        UIHelper.storeEncryptedValue(getApplicationContext(), "username_key", mUsername);
        
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(mUsername)) {
            mUsernameView.setError(getString(R.string.error_field_required));
            focusView = mUsernameView;
            cancel = true;
        }
      
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the user login attempt.
            mAuthTask = new UserLoginTask(this, true);
            mAuthTask.execute((Void) null);
        }
    }

    public void showEULADialog()
    {
    	// Starts the app from the callback once the EULA acknowledgement task finishes.
    	Utils.showEULADialog(this, new AcknowledgeEULATask.AcknowledgeEULAResponse(){
    		@Override
			public void processFinish(boolean success) {
        		startMHCApp();				
			}
    	});
    }

    private void loadExternalAuthURL( String urlToLoad ) {
        // The client's login URL goes along as an extra. A pending session timeout is forwarded
        // once and cleared, so later screens here don't repeat the notice.
        Intent intent = new Intent(this, ExternalAuthenticationFragment.class);
        intent.putExtra("clientAuthURL",urlToLoad);
        if( fromSessionTimeout ) {
            fromSessionTimeout = false;
            intent.putExtra( "session_timeout", "true");
        }

        startActivity(intent);
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends MHCAsyncTask {
        /**
         * loginStatus starts as a failure and message starts empty. onPostExecute uses both to
         * choose between rooted-device handling, password reset, an error dialog, or a quiet
         * failure.
         */
        int loginStatus = LoginUtil.LOGIN_FAILURE;
        String message = "";
        boolean useAccessToken = false;
        LoginUtil loginUtil;

        public UserLoginTask( Context context, boolean useAccessToken ) {
            super( context );
            this.useAccessToken = useAccessToken;
        }

        /**
         * Tries up to three sources in order and stops at the first success: a stored session
         * checked with testSession, a pending external auth code, then, only when useAccessToken
         * is true, the typed credentials with the stored token. A success then fills in the user's
         * name if needed, marks the user logged in and loads the user modules. Any failure returns
         * false with loginStatus and message set.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            // First check if there is a valid session on the device.
            boolean successFulLogin = false;
            // Stays true unless the session data arrives, and is stored only from inside that
            // branch.
            boolean disallowCaching = true;

            String session = UIHelper.getSession( getApplicationContext());
            if( !session.isEmpty() ) {
                try {
                    String apiURL = Utils.getUrlForApi("testSession/");
                    JSONObject result = Utils.getAPIResult(apiURL,null);
                    String status = result.getString("status");
                    // A success status without a data object still counts as logged in, but no
                    // flags are saved.
                    if( status.equals( "success" ) ) {
                        if( result.has("data")) {
                            JSONObject userInfo = result.getJSONObject("data");
                            boolean disallowRootedDevices = false;
                            if( userInfo.has("disallowRootedDevices")) {
                                disallowRootedDevices = userInfo.getBoolean("disallowRootedDevices");
                            }
                            // The root check runs only when the server asks for it; loginStatus
                            // and message are set for onPostExecute.
                            if( disallowRootedDevices && rootCheckUtil.isRooted() ) {
                                loginStatus = LoginUtil.LOGIN_ROOTED;
                                message = "rooted";
                                return false;
                            }
                            disallowCaching = false;
                            if( userInfo.has("disallowGUICaching")) {
                                disallowCaching = userInfo.getBoolean("disallowGUICaching");
                            }
                            // Saved as the string "true" or "false"; the next onCreate reads it to
                            // decide whether to secure the window.
                            UIHelper.storeValue(getApplicationContext(),"|no|guich|",disallowCaching + "");
                            if( userInfo.has("clientGUID")) {
                                UIHelper.storeValue(LoginActivity.this, "cguid", userInfo.getString("clientGUID"));
                            }
                        }
                        successFulLogin = true;
                    }
                }
                catch (Exception e) {
                    Log.e(TAG,"Session Login Exception",e);
                    UIHelper.storeSession(getApplicationContext(),"");
                }
            }

            String authCode = "";
            //  check for incoming authentication code
            authCode = UIHelper.getDecryptedValue( getApplicationContext(), "auth_code","");
            loginUtil = new LoginUtil( LoginActivity.this, rootCheckUtil );
            // The code is used only if the session test failed. It is single-use: cleared once
            // login returns, whatever the status, but left stored if login throws.
            if( !successFulLogin && authCode != null ) {
                if (!authCode.isEmpty()) {
                    try {
                        loginStatus = loginUtil.login(mUsername, mPassword, null, authCode, false );
                        UIHelper.storeEncryptedValue(LoginActivity.this, "auth_code", "");
                        if( loginStatus != LoginUtil.LOGIN_SUCCESS )
                        {
                            message = loginUtil.getErrorMessage();
                            successFulLogin = false;
                        }
                        else {
                            successFulLogin = true;

                        }
                    }
                    catch(Exception e) {
                        Log.e(TAG, "Login Exception!" + e.toString());
                        message = getResources().getString(R.string.err_connecting_server);
                        return false;
                    }
                }
            }

            // Without useAccessToken, nothing else is tried; for example, onCreate's session-only
            // attempt ends here.
            if( !successFulLogin && !useAccessToken ) {
                return false;
            }

            // check if login not succeeded and try with new username and password.
            if( !successFulLogin ) {
                try {

                    // for back door to set mhc server
                    if( mUsername.equals( "mhc.newhostname.user" )) {
                        String tempLoginServer = mPassword;
                        if( !tempLoginServer.contains( "." ))
                            tempLoginServer += ".app-vendor.example";

                        if(!tempLoginServer.contains("http"))
                            tempLoginServer = "https://" + tempLoginServer;

                        if (!Config.isKnownServer(tempLoginServer)) {
                            message = "Unknown server " + tempLoginServer;
                            return false;
                        }

                        UIHelper.storeValue(getApplicationContext(),"login_server",tempLoginServer);
                        message = "Server changed to " + tempLoginServer;
                        UIHelper.storeValue(getApplicationContext(), "cguid", "");
                        return false;
                    }

                    String storedAuthToken = "";
                    if( useAccessToken ) {
                        storedAuthToken = UIHelper.getDecryptedValue(getApplicationContext(), "access_token", "");
                    }
                    loginStatus = loginUtil.login(mUsername, mPassword, storedAuthToken, null, true);
                    if (loginStatus != LoginUtil.LOGIN_SUCCESS) {
                        message = loginUtil.getErrorMessage();
                        successFulLogin = false;
                    }
                    else {
                        successFulLogin = true;
                    }
                }
                catch(Exception e) {
                    Log.e(TAG, "Login Exception!" + e.toString());
                    message = getResources().getString(R.string.err_connecting_server);
                    return false;
                }
            }

            if( !successFulLogin ) {
                return false;
            }

            // Example: a stored fullname "x y z" sets first name x and last name y; a single word
            // sets only the first name.
            if( MhcUser.getInstance().getFullName().contains( "null") ) {
                String nameOfUser = UIHelper.getDecryptedValue( getApplicationContext(), "fullname", "");
                String[] parts = nameOfUser.split(" ");
                if( parts.length > 1 ) {
                    MhcUser.getInstance().setFirstName(parts[0]);
                    MhcUser.getInstance().setLastName(parts[1]);
                }
                else {
                    MhcUser.getInstance().setFirstName(nameOfUser);
                }
            }

            // Saves the logged-in status in shared storage before the modules load.
            UIHelper.saveUserLoginStatus(getApplicationContext(), "logged");

        	Context context = getApplicationContext();

	        float deviceDensity = context.getResources().getDisplayMetrics().density;
	    	MhcUser mhcUser = MhcUser.getInstance();
	    	mhcUser.setDeviceDensity(deviceDensity);
        	
	    	// If loading the user modules fails, an otherwise successful login becomes a failure
	    	// with the connection error message.
	    	try {
	    		UIHelper.getUserModules();
	    	}
	    	catch(Exception e) {
	    		Log.e(TAG, "UserModules Exception", e );
	        	message = getResources().getString(R.string.err_connecting_server);
	        	return false;
	    	}

            loginStatus = LoginUtil.LOGIN_SUCCESS;
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // A new user sees the EULA dialog first, and the app opens after it is acknowledged.
            if (success) {
                if( !MhcUser.getInstance().isEulaAccepted() ) {
                    showEULADialog();
                }
                else {
                    startMHCApp();
                }
            } else {

                // Rooted devices and forced password resets are handled first; both return before
                // the session is cleared or the form is reset.
                if( loginStatus == LoginUtil.LOGIN_ROOTED ) {
                    UIHelper.handleRootedDevice( LoginActivity.this,rootCheckUtil.getErrorCode());
                    return;
                }
                if( loginStatus == LoginUtil.LOGIN_RESET_PASSWORD ) {
                	initiateSetNewPassword(mUsername,loginUtil.getPasswordPolicy());
                	return;
                }
                else {
                    // An empty message means no dialog, which is how automatic attempts with
                    // nothing pending fail quietly.
                    if (message.isEmpty() == false) {
                        UIHelper.showMessageDialog(LoginActivity.this, getResources().getString(R.string.unable_to_login), message, null, null);
                        if( message.contains("Server changed") ) {
                            mUsernameView.setText("");
                            mPasswordView.setText("");
                        }
                    }
                }

                // Every remaining failure clears the stored session, so the next attempt starts
                // from the auth code or credentials.
                UIHelper.storeSession(getApplicationContext(),"");
                if( !Config.usesClientSelector() ) {
                    mUsernameView.setVisibility(View.VISIBLE);

                    mPasswordView.setText("");
                    mPasswordView.setVisibility(View.VISIBLE);

                    resetPassword.setVisibility(View.VISIBLE);
                    signInButton.setVisibility(View.VISIBLE);

                    // The biometric prompt auto-starts only after a quiet failure, not after an
                    // error the user must read first.
                    boolean allowScan = false;
                    if( message != null ) {
                        if( message.isEmpty()) {
                            allowScan = true;
                        }
                    }
                    enableBioAuthLink( allowScan );
                 }

                // In selector mode, a stored client GUID re-runs the lookup to resume that client;
                // without one, the timeout flag is dropped and the selector is shown.
                if( Config.usesClientSelector() ) {
                    String clientGUID = UIHelper.getStoredValue(getApplicationContext(), "cguid");
                    if( clientGUID != null && !clientGUID.isEmpty() ) {
                        ClientSelectionTask clientSelectionTask = LoginActivity.this.new ClientSelectionTask(LoginActivity.this, clientGUID);
                        clientSelectionTask.execute((Void) null);
                    }
                    else {
                        fromSessionTimeout = false;
                        displayClientSelector();
                    }
                }

        	}
        }
    }

    /**
     * Fetches a client's external-auth configuration from the login server by client ID or stored
     * GUID. onPostExecute shows an error in the selector or moves on to the standard form or an
     * external login page.
     */
    public class ClientSelectionTask extends MHCAsyncTask {
        private final static String TAG = "ClientSelectionTask";

        String clientID = "";
        String clientLoginURL = "";
        String clientGUID = "";

        public ClientSelectionTask( Context context, String clientID ) {

            super(context);
            this.clientID = clientID;
        }

        /**
         * Filled only when the server replies with a non-success status.
         */
        protected String errorCode = "";
        protected String errorMessage = "";

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean success = false;

            try {
                String clientExtUrl = Utils.getUrlForLoginServerApi("getClientExternalAuthConfig/");

                List<NameValuePair> formParams = new ArrayList<NameValuePair>();

                formParams.add(new NameValuePair("clientID", clientID));

                JSONObject json = Utils.getAPIResult(clientExtUrl, formParams);

                // A missing status or data key throws, which is caught and leaves errorMessage
                // empty, so the generic not-found text is shown.
                String result = json.getString("status");
                if (!result.equals("success")) {
                    errorCode = json.getString("errorCode");
                    errorMessage = json.getString("errorMessage");
                    return false;
                }

                JSONObject clientDetails = json.getJSONObject("data");

                // Without clientLoginURL the value stays empty, which sends the user to the
                // standard form.
                if (clientDetails.has("clientLoginURL")) {
                    clientLoginURL = clientDetails.getString("clientLoginURL");
                }

                if (clientDetails.has("clientGUID")) {
                    clientGUID = clientDetails.getString("clientGUID");
                }

                // The logout URL and cookie preference go straight to MhcUser as they are read,
                // before success is known.
                if( clientDetails.has("clientLogoutURL")) {
                    MhcUser.getInstance().setExternalLogoutURL(clientDetails.getString("clientLogoutURL") );
                }

                if( clientDetails.has("preserveCookies")) {
                    MhcUser.getInstance().setPreserveCookies(clientDetails.getBoolean("preserveCookies") );
                }

                success = true;

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // The selector is made visible in both outcomes; on success, displayStandardLogin
            // hides it again.
            findViewById(R.id.clientselector_view).setVisibility(View.VISIBLE);
            TextView errorMsgView = (TextView) findViewById(R.id.clientselection_error);
            if( !success )
            {
                if( errorMessage != null && !errorMessage.isEmpty() ) {
                    errorMsgView.setText(errorMessage);
                }
                else {
                    errorMsgView.setText(getResources().getString(R.string.sponsor_notfound));
                }
                errorMsgView.setVisibility(View.VISIBLE);
            }
            else {
                // The GUID is stored so a later failed login can re-run this lookup without asking
                // again.
                UIHelper.storeValue(LoginActivity.this, "cguid", clientGUID );
                errorMsgView.setVisibility(View.GONE);
                if( clientLoginURL == null || clientLoginURL.isEmpty() ) {
                    displayStandardLogin();
                    enableBioAuthLink( true );
                }
                else {
                    loadExternalAuthURL(clientLoginURL);
                }
            }
        }
    }

    /**
     * Skipped while okToDisplayDialog is false. When the user acknowledges, the timeout flag
     * clears and a biometric prompt that enableBioAuthLink held back opens if the user is
     * eligible.
     */
    public void displaySessionTimeout() {
        if( !okToDisplayDialog )
            return;

        final MHCDialog dialog = new MHCDialog( LoginActivity.this, MHCDialog.DialogType.INFO_MESSAGE);

        View.OnClickListener acknowledgeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromSessionTimeout = false;
                dialog.dismiss();
                if (bioAuthEligible) {
                    launchFPAuthentication();
                }
            }
        };

        dialog.setTitle(LoginActivity.this.getResources().getString(R.string.session_timedout));
        dialog.setMessage(LoginActivity.this.getResources().getString(R.string.pl_login));
        dialog.setNegativeButtonLabel(LoginActivity.this.getResources().getString(R.string.ok_lbl));
        dialog.setNegativeListener(acknowledgeListener);
        dialog.show();
    }

    /**
     * Swaps the standard form for the selector and hides the change-client link and info item; the
     * title is emptied to match onResume.
     */
    private void displayClientSelector() {

		findViewById(R.id.login_form).setVisibility(View.VISIBLE);
		findViewById(R.id.stdlogin_form).setVisibility(View.GONE);
		findViewById(R.id.clientselector_view).setVisibility(View.VISIBLE);
        findViewById(R.id.changeclient_view).setVisibility(View.GONE);
        UIHelper.setActionBarTitle( LoginActivity.this, "");
        if( infoContentMenuItem != null )
            infoContentMenuItem.setVisible(false);
    }

    /**
     * Shows the standard form, titled Login, with the info item visible.
     */
    private void displayStandardLogin() {
        findViewById(R.id.login_form).setVisibility(View.VISIBLE);
        findViewById(R.id.stdlogin_form).setVisibility(View.VISIBLE);
        findViewById(R.id.clientselector_view).setVisibility(View.GONE);
        UIHelper.setActionBarTitle( LoginActivity.this, "Login");
        if( infoContentMenuItem != null )
            infoContentMenuItem.setVisible(true);

        // The timeout dialog opens here, before enableBioAuthLink runs below.
        if( fromSessionTimeout ) {
            displaySessionTimeout();
        }

        // In selector mode, a change-client link lets the user go back to the selector.
        if( Config.usesClientSelector() ) {
            //  user came in with a client guid
            final View changeClient = (View) findViewById(R.id.changeclient_view);
            changeClient.setVisibility(View.VISIBLE);

            UIHelper.addTouchFeedback(changeClient);
            changeClient.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayClientSelector();
                }
            });
        }
        // Evaluates the biometric link without auto-starting; callers that want the prompt call
        // enableBioAuthLink(true) afterwards.
        enableBioAuthLink( false );
    }
}
