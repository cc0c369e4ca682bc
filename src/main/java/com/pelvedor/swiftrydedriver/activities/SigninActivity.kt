/*
 * Signs a driver in by email and password, and also wires Facebook, Google and Twitter sign-in
 * buttons. onCreate sets the layout, then the toolbar, the email form listeners and the social
 * clients, in that order, because each of these touches views from the layout. The email path
 * shows a loading bar and calls networkController.driverSignIn. The answer comes back over
 * EventBus as an ErrorModel or a SignInResponse, which this activity receives only while it is
 * registered, between onResume and onPause. On success, onGetData stores the driver and languages
 * in the database and the id and auth token in preferences, then opens MainActivity through
 * TaskStackBuilder and finishes; social flows come back through onActivityResult.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.TaskStackBuilder
import android.util.Log
import android.view.View
import android.widget.Toast

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.SignInResponse
import com.pelvedor.swiftrydedriver.preferences.MyPreference
import com.pelvedor.swiftrydedriver.utils.Utils
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient

import kotlinx.android.synthetic.main.activity_signin.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.json.JSONObject

class SigninActivity : BaseActivity() {

    /**
     * Created in setUpFacebookLogin; in onActivityResult it gets only results that are neither for
     * Google nor taken by the Twitter client.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Assigned in setGooglePlusLogin during onCreate; googleClick reads it, so it must be
     * initialised before any icon can be tapped.
     */
    lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Request code for the Google sign-in intent; onActivityResult compares incoming codes against
     * it first.
     */
    val GoogleInt = 1
    /**
     * Null until the Twitter icon is first tapped, and replaced by a new client on each tap; once
     * non-null, it receives every activity result that is not GoogleInt.
     */
    private var mTwitterAuthClient: TwitterAuthClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)
        setupToolbar()
        initViews()
        init()
    }

    private fun initViews(){
        signin_btn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Both fields are trimmed, so input that is only spaces counts as empty.
                val email = email_et.text.toString().trim()
                val password = password_et.text.toString().trim()

                Utils.hideKeyBoard(this@SigninActivity)

                // All checks run before the early return, so every bad field shows its error
                // together; for example, email "abc" with an empty password marks the email as
                // malformed and the password as required.
                if (email.isEmpty())
                    email_et.error = getString(R.string.email_is_required)
                if (password.isEmpty())
                    password_et.error = getString(R.string.password_is_required)
                // Only checks the format of a non-empty email, so the "required" message set above
                // is not overwritten.
                if (!Utils.isValidEmail(email) && email.isNotEmpty())
                    email_et.error = getString(R.string.enter_correct_email)

                if (email.isEmpty() || password.isEmpty() || !Utils.isValidEmail(email))
                    return

                // Connectivity is checked only after the fields pass, so a form with errors never
                // shows the network dialog.
                if (!Utils.isInternetConnected(this@SigninActivity)){

                    Utils.infoDialog(this@SigninActivity,"",getString(R.string.internet_connection_error),false,false)
                    return
                }

                // Hidden again by onError or onGetData once the result is posted over EventBus.
                loading_bar.visibility = android.view.View.VISIBLE
                networkController.driverSignIn(email,password)
            }
        })

        forgot_btn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                startActivity(Intent(this@SigninActivity,ForgotPasswordActivity::class.java))
            }
        })
    }

    private fun setupToolbar(){

        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.sign_in)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()

        // registering eventbus
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()

        // unregistering eventbus
        EventBus.getDefault().unregister(this)
    }


    /**
     * Any posted ErrorModel hides the loading bar and shows its message in a non-cancelable
     * dialog.
     */
    @Subscribe
    fun onError(model: ErrorModel){
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this,"",model.message,false,false)
    }

    @Subscribe
    fun onGetData(model: SignInResponse){

        loading_bar.visibility = View.GONE
        AppDatabase.getDatabase(this).driverDao().insertOrReplaceUser(model.driverModel)

        // SplashActivity later checks this in-memory driver id as well as the stored preference
        // id.
        sessionController().driverModel = model.driverModel

        val myPreference = MyPreference(this)
        // Saved under the same key that SplashActivity reads; a missing id or a stored 0 sends the
        // next launch to StartActivity. The !! throws if the response carries no id.
        myPreference.saveIntegerLongPrefrence(getString(R.string.userId),model.driverModel.id!!)

        myPreference.saveStringInPrefrence("authToken",model.authToken)

        // save languages
        val languageDao = AppDatabase.getDatabase(this).languageDao()

        // Every language in the response is marked selected before it is inserted, so all of them
        // are stored as selected.
        for (i in 0 until model.languages.size) {
            model.languages[i].setSelected(true);
            languageDao.insert(model.languages[i])
        }

        // go to mainActivity
        TaskStackBuilder.create(this)
                .addNextIntent(Intent(this,MainActivity::class.java))
                .startActivities()

        // Finishing keeps this screen off the back stack under MainActivity.
        finish()
    }

    /**
     * The toolbar's up arrow behaves exactly like Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Sets up the Facebook and Google clients before their icons get listeners, so a tap always
     * finds an initialised client.
     */
    private fun init() {

        setUpFacebookLogin()
        setGooglePlusLogin()


        facebook_iv.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                // The visible icon forwards the tap to the Facebook login button, whose callback
                // was registered in setUpFacebookLogin.
                fb_login_btn.performClick()
            }
        })

        google_iv.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                googleClick()
            }

        })

        twitter_iv.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                // Each tap builds a new TwitterAuthClient; its result comes back through
                // onActivityResult.
                setupTwitter()
            }
        })
    }

    private fun setupTwitter(){

        mTwitterAuthClient = TwitterAuthClient()
        mTwitterAuthClient?.authorize(this, object : Callback<TwitterSession>(){
            override fun success(result: Result<TwitterSession>?) {

                val userId = result?.data?.userId
                val userName = result?.data?.userName
                val token = result?.data?.authToken
            }

            override fun failure(exception: TwitterException?) {

            }
        })
    }

    private fun setUpFacebookLogin(){

        // setup login button with permissions to read
        fb_login_btn.setReadPermissions("email","public_profile")

        // callback manger to get login result
        callbackManager = CallbackManager.Factory.create()

        // These callbacks fire only after onActivityResult hands the login result to
        // callbackManager.
        fb_login_btn.registerCallback(callbackManager,object : FacebookCallback<LoginResult>{

            override fun onSuccess(loginResult: LoginResult) {

                // get token / expiry date
                val token = loginResult.accessToken.token
                val expiryDate = loginResult.accessToken.expires.toString()

                // A successful login triggers a separate asynchronous Graph request for the
                // profile fields.
                getFacebookData(loginResult)
            }

            override fun onCancel() {
                Toast.makeText(this@SigninActivity,getString(R.string.fb_login_cancel),Toast.LENGTH_SHORT).show()
            }

            override fun onError(exception: FacebookException) {
                Log.e("Facebook Ex",exception.message)
                Toast.makeText(this@SigninActivity,getString(R.string.fb_login_ex),Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun getFacebookData(loginResult: LoginResult){

        // Profile fields are requested separately after login; the callback runs asynchronously
        // and gets a null response, or one with no JSON body, on failure.
        val request = GraphRequest.newMeRequest(loginResult.accessToken, object : GraphRequest.GraphJSONObjectCallback{
            override fun onCompleted(`object`: JSONObject?, response: GraphResponse?) {

                if (response == null || response.jsonObject == null) {
                    Toast.makeText(this@SigninActivity,getString(R.string.fb_login_ex),Toast.LENGTH_SHORT).show()
                    return
                }
                try {
                    var fname = ""
                    var lname = ""
                    var email = ""
                    var fbId = ""
                    var picture = ""

                    // Each key is read only if present, so a missing field stays an empty string.
                    if (response.jsonObject.has("first_name"))
                        fname = response.jsonObject.getString("first_name")
                    if (response.jsonObject.has("last_name"))
                        lname = response.jsonObject.getString("last_name")
                    if (response.jsonObject.has("email"))
                        email = response.jsonObject.getString("email")
                    if (response.jsonObject.has("id"))
                        fbId = response.jsonObject.getString("id")
                    if (response.jsonObject.has("picture"))
                        // The picture URL is nested as picture.data.url; if an inner key is
                        // missing, a JSONException is thrown and logged below.
                        picture = response.jsonObject.getJSONObject("picture").getJSONObject("data").getString("url")

                }catch (ex : JSONException){
                    Log.e("Graph Ex",ex.message)
                }
            }
        })

        val parameters = Bundle()
        // Lists the profile fields returned by the request; picture.type(large) asks for the large
        // picture variant.
        parameters.putString("fields","id,first_name,last_name,email,gender,birthday,link,cover,picture.type(large)")
        request.parameters = parameters
        request.executeAsync() // execute async

    }

    private fun setGooglePlusLogin(){

        // config sign in
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        // build client
        mGoogleSignInClient = GoogleSignIn.getClient(this,gso)
    }

    private fun googleClick(){

        val signIntent = mGoogleSignInClient.signInIntent
        // The chosen account returns through onActivityResult with requestCode equal to GoogleInt.
        startActivityForResult(signIntent,GoogleInt)
    }

    /**
     * Routes results by request code. GoogleInt goes to the Google handler. Any other code goes to
     * the Twitter client once one has been created, and to the Facebook callback manager
     * otherwise.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GoogleInt){
            // A failed or cancelled sign-in is not reported here; it shows up as an ApiException
            // when googleLoginResult reads the task.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            googleLoginResult(task)
        }
        else if (mTwitterAuthClient != null)
            mTwitterAuthClient?.onActivityResult(requestCode, resultCode, data);
        else
            callbackManager?.onActivityResult(requestCode,resultCode,data)
    }

    private fun googleLoginResult(completedTask: Task<GoogleSignInAccount>){

        try {
            // getResult throws ApiException when sign-in failed, and the catch logs its status
            // code.
            val account = completedTask.getResult(ApiException::class.java)
            Log.e("account",account!!.email)
        } catch (e: ApiException) {
            Log.e("Google Ex","signInResult:failed code=" + e.statusCode);
        }
    }
}
