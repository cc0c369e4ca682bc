/*
 * Backs an expandable list of vehicle types in which each type is one group and always has exactly
 * one child row. The group row shows the title and a selected or unselected look, and the child
 * row shows the same item's description and max text. Both view methods reuse convertView when
 * given one and otherwise inflate a fresh row. Group and child ids are plain positions, and
 * hasStableIds reports false.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.VehicleTypeModel

class VehicleExpandableAdapter(val context: Context, val items: ArrayList<VehicleTypeModel>) : BaseExpandableListAdapter() {
    override fun getGroup(groupPosition: Int): Any {
        return items[groupPosition];
    }


    /**
     * Each branch below sets the check icon, title colour and car icon, so a reused convertView
     * never keeps the look of the row it showed before.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val item = getGroup(groupPosition) as VehicleTypeModel
        val view: View
        if (convertView != null) view = convertView
        else {
            // Inflated without a parent, so the row's layout params come from the list when it is
            // attached.
            view = LayoutInflater.from(context).inflate(R.layout.row_vehicle_type, null)
        }
        val titleTV = view?.findViewById<TextView>(R.id.title_tv)
        titleTV?.text = item.title
        // When selected, the checkmark shows, the title uses colorPrimary and the car icon is
        // carIconSelected. Otherwise the checkmark is gone, the title is black and the car icon is
        // carIconUnSelected.
        if (item.isSelected) {
            view.findViewById<ImageView>(R.id.checked_iv)?.setVisibility(View.VISIBLE)
            view.findViewById<TextView>(R.id.title_tv)?.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            view.findViewById<ImageView>(R.id.car_iv)?.setImageResource(item.carIconSelected)
        } else {
            view.findViewById<ImageView>(R.id.checked_iv)?.setVisibility(View.GONE)
            view.findViewById<TextView>(R.id.title_tv)?.setTextColor(ContextCompat.getColor(context, R.color.black))
            view.findViewById<ImageView>(R.id.car_iv)?.setImageResource(item.carIconUnSelected)
        }
        return view
    }


    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return items[childPosition]
    }

    /**
     * The content comes from the group's item via getGroup, not from getChild, so the single child
     * of group 2 shows items[2]'s description and max.
     */
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val item = getGroup(groupPosition) as VehicleTypeModel
        val view: View
        if (convertView != null) view = convertView
        else {
            view = LayoutInflater.from(context).inflate(R.layout.row_vehicle_type_expanded, null)
        }
        val description = view?.findViewById<TextView>(R.id.description)
        description?.text = item.description

        val max = view?.findViewById<TextView>(R.id.max_tv)
        max?.text = item.max
        return view
    }


    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    /**
     * Every group has exactly one child, which is the detail row built by getChildView.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return 1
    }

    override fun getGroupCount(): Int {
        return items.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }


}
