/*
 * Lets the driver pick phone contacts and text them a promotional link. onCreate sets up the
 * toolbar, then the list, which also loads every contact that has a phone number. It then reads
 * the code, currency, link and per-invite reward from the launching intent, and finally builds the
 * bottom sheet, which starts hidden. Tapping a contact toggles its selection, updates a selected
 * count and a reward total, and shows the sheet while anything is selected. The sheet's button
 * opens an SMS app addressed to each selected number, then reloads the contacts, which clears
 * every selection.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.InviteContactAdapter
import com.pelvedor.swiftrydedriver.models.PhoneContactModel
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_invite_contact.*

class InviteContactActivity : BaseActivity() {

    private var items: ArrayList<PhoneContactModel> = ArrayList()
    private lateinit var sheet: BottomSheetBehavior<View>
    private lateinit var inviteContactAdapter: InviteContactAdapter
    private var promotionalURL = ""
    private var inviteReward = 0
    private var currency = ""
    // Number of selected contacts, kept by adding or subtracting one per tap; loadContacts resets
    // it to zero.
    private var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_contact)
        setupToolbar()
        setupRV()
        initViews()
        initSheet()
    }

    private fun initSheet() {
        sheet = BottomSheetBehavior.from(bottom_layout_invite_contact)
        // A peek height of zero on a hideable sheet means nothing of it shows until a selection
        // sets it to expanded.
        sheet.peekHeight = 0
        sheet.isHideable = true
        sheet.state = BottomSheetBehavior.STATE_HIDDEN
        send_invites_btn.setOnClickListener {

            val smsPhones = StringBuilder()
            val smsIntent = Intent(Intent.ACTION_VIEW)
            smsIntent.data = Uri.parse("sms:")
            // Selected numbers are joined with ";" separators, for example "111;222;".
            for (i in items.indices)
                if (items[i].isSelected)
                    smsPhones.append(items[i].number).append(";")

            // Cuts the trailing separator, so "111;222;" becomes "111;222".
            smsIntent.putExtra("address", smsPhones.substring(0, smsPhones.length - 1))
            smsIntent.putExtra("sms_body", promotionalURL)
            startActivity(smsIntent)
            sheet.state = BottomSheetBehavior.STATE_HIDDEN
            // Reloading builds fresh unselected models, so the list and count match the hidden
            // sheet again.
            loadContacts()
        }
    }

    private fun initViews() {

        code_tv.text = intent.getStringExtra("code")
        currency = intent.getStringExtra("currency")
        promotionalURL = intent.getStringExtra("promotionalURL")
        inviteReward = intent.getIntExtra("invite_reward", 0)
        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each keystroke narrows the adapter's shown list, so later tap positions refer to
                // the filtered rows.
                inviteContactAdapter.setFilter(newText)
                return true
            }
        })
    }

    private fun setupRV() {
        contact_rv.setHasFixedSize(true)
        contact_rv.layoutManager = LinearLayoutManager(this)
        contact_rv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        inviteContactAdapter = InviteContactAdapter(this, object : InviteContactAdapter.ClickListener {
            override fun onRootClick(position: Int) {
                // The position is in the list shown, which a search may have filtered.
                val contact = inviteContactAdapter.list[position]
                if (contact.isSelected)
                    contact.isSelected = false
                else
                    contact.isSelected = true

                // Hands the full list back to the adapter so the changed row is redrawn.
                inviteContactAdapter.setData(items)
                if (contact.isSelected)
                    count++
                else
                    count--
                if (count > 0) {
                    // The total is recounted from items, not from count: for example, three
                    // selected with a reward of 5 and currency "$" shows "$15".
                    var s = 0
                    for (item in items)
                    {
                        if (item.isSelected)
                        {
                            s += inviteReward
                        }
                    }
                    money_tv.text=currency+ s
                    sheet.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    money_tv.text=currency+"0"
                    sheet.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }
        })
        contact_rv.adapter = inviteContactAdapter
        // Must run after the adapter is attached, because loadContacts passes its results to the
        // adapter.
        loadContacts()


    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.invite)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

    override fun onBackPressed() {
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    private fun loadContacts() {
        // A new list replaces the old one, so earlier selections do not carry over.
        items = ArrayList()
        // the reloaded list has nothing selected
        count = 0
        val CONTENT_URI = ContactsContract.Contacts.CONTENT_URI
        val Phone_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
        val _ID = ContactsContract.Contacts._ID
        val DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME
        val HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER
        val contentResolver = contentResolver

        val cursor = contentResolver.query(CONTENT_URI, null, null, null, null)
        if (cursor!!.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val contact_id = cursor.getString(cursor.getColumnIndex(_ID))
                val name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME))
                // The has-phone flag is read as text and parsed, and only contacts with a value
                // above zero are kept.
                val hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER)))

                if (hasPhoneNumber > 0) {

                    val model = PhoneContactModel()
                    model.name = name


                    // Fetches the phone rows belonging to this one contact by its id.
                    val phoneCursor = contentResolver.query(Phone_CONTENT_URI, null, "$Phone_CONTACT_ID = ?", arrayOf(contact_id), null)
                    while (phoneCursor!!.moveToNext()) {
                        val phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        // Each row overwrites the number, so a contact with several numbers keeps
                        // the last one returned.
                        model.number = phoneNumber
                    }
                    model.isSelected = false
                    items.add(model)
                    phoneCursor.close()
                }
                cursor.moveToNext()

            }
            cursor.close()
            inviteContactAdapter.setData(items)

        }
        else
        {
            cursor.close()
            // With no contacts at all, the list is left as it was and a dialog is shown instead.
            Utils.infoDialog(this,"",getString(R.string.contacts_not_found),false,true)
        }
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
    }
}
