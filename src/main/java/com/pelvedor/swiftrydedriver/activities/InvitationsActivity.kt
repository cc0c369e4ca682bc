/*
 * Shows the driver's invite code, reward text and incomplete invites, fetched through
 * networkController. The reply arrives in the EventBus subscribers while the screen is resumed.
 * onResponse fills the fields that the share, copy, SMS, call and contact actions read later, so
 * until then those actions use empty defaults. Tapping a row stores that invite and expands a
 * bottom sheet that acts on its phone number. The invite row asks for contacts permission before
 * opening InviteContactActivity.
 */
package com.pelvedor.swiftrydedriver.activities

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.InviteAdapter
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.InviteModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_invitations.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class InvitationsActivity : BaseActivity() {

    private lateinit var inviteAdapter: InviteAdapter
    private lateinit var sheet: BottomSheetBehavior<View>
    /**
     * Holds the invites from the last reply. Row clicks index into it by position, so it must stay
     * the same list that was handed to the adapter.
     */
    private var items = ArrayList<InviteModel>()

    private var promotionalURL = ""
    /**
     * The invite picked in the list, read by the sheet's SMS and call buttons. Only the cancel
     * button resets it to an empty model.
     */
    private var item = InviteModel()
    private var inviteReward = 0
    private var currency = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invitations)

        setupToolbar()
        setupRV()
        initViews()
        initSheet()
    }

    private fun initSheet() {
        sheet = BottomSheetBehavior.from(bottom_layout_invite)
        // A peek height of 0 plus hideable lets the sheet start fully hidden and appear only when
        // a row is tapped.
        sheet.peekHeight = 0
        sheet.isHideable = true
        sheet.state = BottomSheetBehavior.STATE_HIDDEN

        sms_btn.setOnClickListener {
            val smsIntent = Intent(Intent.ACTION_VIEW)
            // The sms: scheme together with the address and sms_body extras opens a message draft
            // to the friend, holding the promotional URL.
            smsIntent.data = Uri.parse("sms:")
            smsIntent.putExtra("address", item.friend_phone)
            smsIntent.putExtra("sms_body", promotionalURL)
            startActivity(smsIntent)
            sheet.state = BottomSheetBehavior.STATE_HIDDEN
        }

        call_btn.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            val i = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", item.friend_phone, null))
            startActivity(i)
            sheet.state = BottomSheetBehavior.STATE_HIDDEN
        }

        cancel_btn.setOnClickListener {
            sheet.state = BottomSheetBehavior.STATE_HIDDEN
            item = InviteModel()
        }
    }

    private fun initViews() {
        // The request goes out only when the device is online. Otherwise an info dialog is shown
        // and the loading bar is never made visible.
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        } else {
            loading_bar.visibility = View.VISIBLE
            // onResponse and onError below are the handlers that hide the loading bar again.
            networkController.getInvites(sessionController().driverModel.id!!, Utils.getAuthToken(this))
        }

        share_ll.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            // Until onResponse runs, promotionalURL is still empty, so sharing before then sends
            // empty text.
            sendIntent.putExtra(Intent.EXTRA_TEXT, promotionalURL)
            sendIntent.type = "text/plain"
            val shareIntent = Intent.createChooser(sendIntent, resources.getText(R.string.share_to_social_networks))
            startActivity(shareIntent)

        }

        copy_tv.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("text", invite_code_tv.text)
            clipboard.primaryClip = clip
            Toast.makeText(this, getString(R.string.code_copied), Toast.LENGTH_SHORT).show()
        }

        invite_ll.setOnClickListener { checkSelfPermission() }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // A touch down outside the expanded sheet collapses it, and with peek height 0 a collapsed
        // sheet has no visible height. The event is still passed on afterwards, so the touched
        // view receives it too.
        if (ev!!.action == MotionEvent.ACTION_DOWN) {
            if (sheet.state == BottomSheetBehavior.STATE_EXPANDED) {
                val outRect = Rect()
                bottom_layout_invite.getGlobalVisibleRect(outRect)

                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    sheet.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun checkSelfPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), 200)
        } else {
            startContactActivity()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Each requested permission is checked in turn. Only READ_CONTACTS is requested here,
            // so a grant opens the contact screen and a denial shows an explanation dialog.
            200 -> for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                    Utils.infoDialog(this, "", getString(R.string.contacts_required), false, false)
                else
                    startContactActivity()
            }
        }
    }

    private fun startContactActivity(){
        val intent = Intent(this, InviteContactActivity::class.java)
        intent.putExtra("code", invite_code_tv.text.toString())
        intent.putExtra("currency", currency)
        intent.putExtra("promotionalURL", promotionalURL)
        intent.putExtra("invite_reward", inviteReward)
        startActivity(intent)
    }

    private fun setupRV() {
        invite_rv.layoutManager = LinearLayoutManager(this)
        invite_rv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        inviteAdapter = InviteAdapter(this, object : InviteAdapter.ClickListener {
            override fun onRootClick(position: Int) {
                // Remembers the tapped invite and expands the sheet. For example, if a reply holds
                // three invites, row positions 0 to 2 map straight onto items.
                item = items[position]
                sheet.state = BottomSheetBehavior.STATE_EXPANDED
            }
        })
        invite_rv.adapter = inviteAdapter
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.invites)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering on pause pairs with registering on resume, so events posted while the
        // screen is not in the foreground are not delivered here.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, true)
    }

    @Subscribe
    fun onResponse(jsonObject: JSONObject) {
        invite_code_tv.text = jsonObject.optString("invite_code")
        invite_msg_tv.text = jsonObject.getString("invite_reward_text")
        inviteReward = jsonObject.getInt("invite_reward")
        currency = jsonObject.optString("currency")
        promotionalURL = jsonObject.optString("promotional_url")

        // A new list replaces the old one instead of being appended to, so repeated replies do not
        // duplicate rows.
        items = ArrayList()
        val array = jsonObject.getJSONArray("incomplete_invites")
        val len = array.length()
        for (i in 0 until len) {
            items.add(Gson().fromJson(array.getJSONObject(i).toString(), InviteModel::class.java))
        }

        inviteAdapter.setData(items)
        loading_bar.visibility = View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Back first collapses an expanded sheet without clearing item. Only when the sheet is not
        // expanded does back finish the activity.
        if (sheet.state == BottomSheetBehavior.STATE_EXPANDED) {
            sheet.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            finish()
        }
    }
}
