/*
 * Shows a list of Device entries as rows, each with a name, a version text and a status icon
 * chosen by comparing the version string. The constructor stores its list in a companion field
 * that getCount reads, while getView takes items from the ArrayAdapter built on the same list.
 * Rows are recycled: a SenstrokeViewHolder kept in each view's tag caches the row's child views,
 * so lookups run only once per inflated view.
 */
package com.norlevik.standalonesenstrokeupdaterandroid.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.norlevik.standalonesenstrokeupdaterandroid.R
import com.norlevik.standalonesenstrokeupdaterandroid.utils.Device

class DeviceAdapter(listDevice: ArrayList<Device>, context: Context) : ArrayAdapter<Device>(context, 0, listDevice) {

    companion object {
        /**
         * Shared by every instance, and each new adapter overwrites it, so getCount follows the
         * list of the most recently constructed adapter.
         */
        var list: ArrayList<Device>? = null
    }

    init {
        list = listDevice
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup):View {
        var convertView = convertView
        val holder: SenstrokeViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_senstroke, parent, false)
        }

        // The tag may hold anything, so the type check builds and attaches a new holder whenever
        // the recycled view does not already carry one.
        var vHolder: Any? = convertView!!.tag
        if (vHolder !is SenstrokeViewHolder) {
            val new = SenstrokeViewHolder()
            new.name = convertView.findViewById<TextView>(R.id.txtName)
            new.version = convertView.findViewById<TextView>(R.id.txtVersion)
            new.status = convertView.findViewById<ImageView>(R.id.imgIconStatus)
            convertView.tag = new
            vHolder = new
        }
        holder = vHolder

        val device: Device? = getItem(position)
        // A null item leaves the recycled row showing whatever it was last bound to.
        device?.let { item ->
            val numVersion = item.numberVersion
            holder.position = position
            holder.name?.let { it.text = item.device?.name }
            holder.version?.let { it.text = item.numberVersion }

            numVersion?.let {
                // Only the exact text "0.1.11" gets the valide icon. Any other version, or a null
                // one in the branch below, gets fleche_courte.
                if (it == "0.1.11")
                    holder.status?.let { it.setImageResource(R.drawable.valide) }
                else
                    holder.status?.let { it.setImageResource(R.drawable.fleche_courte) }
            } ?: run {
                holder.status?.let { it.setImageResource(R.drawable.fleche_courte) }
            }
        }
        return convertView
    }

    override fun getCount(): Int {
        return list!!.size
    }

    class SenstrokeViewHolder {
        var name:TextView? = null
        var version:TextView? = null
        var status: ImageView? = null
        /**
         * Set to the row index on every bind, and -1 until the holder is first bound.
         */
        var position: Int = -1
    }
}
